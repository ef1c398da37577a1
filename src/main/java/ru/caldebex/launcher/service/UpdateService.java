/*
 * Runs a bound background service that handles client messages on its own handler thread and
 * reports the launcher stage and file state back to the client. onCreate starts the thread,
 * configures the downloader library, and builds the handler and the Messenger that onBind hands
 * out, so binding only works after creation. Each incoming message's replyTo becomes the client
 * Messenger, which checkUpdate and setStatus then use to push stage changes. Replies carry the
 * state as an enum name under the "status" key in the message Bundle.
 */
package ru.caldebex.launcher.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import downloader.core.Downloader;
import downloader.core.DownloaderConfig;

import ru.caldebex.launcher.status.LauncherStage;
import ru.caldebex.launcher.status.UpdateStatus;
import ru.caldebex.launcher.util.DebugLog;

public final class UpdateService extends Service {
    public ServiceHandler handler;
    public Messenger serviceMessenger;
    public Messenger clientMessenger;
    public LauncherStage status = LauncherStage.Undefined;
    public UpdateStatus fileState = UpdateStatus.NotExist;

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            // Every message overwrites this, so replies go to whichever client sent last; a
            // message without replyTo sets it to null and later replies are skipped.
            clientMessenger = msg.replyTo;
            new DebugLog().debug("============" + msg.what);
            // Code 0 starts an update check, 4 and 5 are answered with a message of the same code
            // carrying the current stage or file state, and any other code is ignored.
            if (msg.what == 0) {
                checkUpdate();
            } else if (msg.what == 4) {
                    Message callback_message = Message.obtain(handler, 4);
                    Bundle data = callback_message.getData();
                    data.putString("status", status.name());
                    callback_message.replyTo = serviceMessenger;

                    if (clientMessenger == null) return;
                    try {
                        clientMessenger.send(callback_message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
            } else if (msg.what == 5) {
                Message msg2 = Message.obtain(handler, msg.what);
                msg2.getData().putString("status", fileState.name());
                msg2.replyTo = serviceMessenger;

                if (clientMessenger == null) return;
                try {
                    clientMessenger.send(msg2);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public IBinder onBind(Intent intent) {
        // Null only before onCreate has built the Messenger; after that, clients reach the handler
        // through this binder.
        if (serviceMessenger != null) return serviceMessenger.getBinder();
        else return null;
    }

    public boolean onUnbind(Intent intent) {
        // Returning false tells Android not to call onRebind when clients bind again.
        return false;
    }

    public void onRebind(Intent intent) {
    }

    public void onCreate() {

        HandlerThread thread = new HandlerThread(
                "ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND
        );
        thread.start();

        Context context = getApplicationContext();

        DownloaderConfig.Builder configBuilder = DownloaderConfig.newBuilder();
        configBuilder.setDatabaseEnabled(true);
        // 30000 ms gives 30-second read and connect timeouts for the downloader.
        configBuilder.setReadTimeout(30000);
        configBuilder.setConnectTimeout(30000);
        Downloader.initialize(context, configBuilder.build());

        handler = new ServiceHandler(thread.getLooper());
        serviceMessenger = new Messenger(handler);
    }

    public void onDestroy() {
        // quitSafely lets messages that are already due finish before the handler thread's looper
        // stops.
        handler.getLooper().quitSafely();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    /**
     * Moves the stage to CheckUpdate and straight back to Undefined, so a known client receives
     * two code-4 messages, and resets the file state to NotExist in between.
     */
    public final void checkUpdate() {
        new DebugLog().info("checkUpdate()");

        setStatus(LauncherStage.CheckUpdate);

        fileState = UpdateStatus.NotExist;

        setStatus(LauncherStage.Undefined);
    }

    /**
     * Notifies only on a change: from Undefined, setStatus(CheckUpdate) sends code 4 with
     * "CheckUpdate", while a repeat call sends nothing; the new stage is stored even when no
     * client is known.
     */
    public final void setStatus(LauncherStage status) {
        if (status.name().length() != 0 && this.status != status) {
            this.status = status;
            Message callback_message = Message.obtain(handler, 4);
            callback_message.getData().putString("status", this.status.name());
            callback_message.replyTo = serviceMessenger;
            if (clientMessenger != null) try {
                this.clientMessenger.send(callback_message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
