/*
 * Runs a launcher or game update screen by talking to UpdateService through Messengers. onCreate
 * binds the service, the connection callback sends a launcher request (code 6) or a game request
 * (code 7), and UpdateHandler turns the service's replies into progress text, further requests and
 * install steps. Activity results carry the flow on: request 2 returns the build picked in
 * CacheActivity, request 1 follows uninstalling an old client, and request 0 follows the package
 * installer. The gameFile, launcherFile and updateRequested fields carry state between these
 * callbacks.
 */
package ru.caldebex.launcher;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.FileUtils;

public final class UpdateActivity extends AppCompatActivity {
    /**
     * Phases reported by the service. They arrive as constant names in a "status" string extra and
     * are parsed back with valueOf, so renaming a constant breaks that exchange.
     */
    public enum UpdateStatus {
        Undefined,
        CheckUpdate,
        CheckFiles,
        DownloadGame,
        DownloadGameData,
        DownloadLauncherUpdate,
    }

    public enum ClientStatus {
        Unknown,
        NotExist,
        UpdateRequired,
        Updated,
    }
    /**
     * Build choice passed as a name string between CacheActivity, this activity and the service.
     * None in a code-10 reply makes this activity open the build picker.
     */
    public enum GameType {
        None,
        Full,
        Lite,
    }

    /**
     * Set from the "mode" extra of the starting intent. It decides which request goes to the
     * service once it is bound; Undefined sends none.
     */
    public enum UpdateMode {
        Undefined,
        LauncherUpdate,
        GameUpdate,
    }
    /**
     * Passed as replyTo on every request to the service. Its handler takes the looper of the
     * thread that builds the activity, so replies run on the UI thread and may touch views.
     */
    private final Messenger replyMessenger = new Messenger(new UpdateHandler());
    /**
     * Set once message 1 (start the game update) has been sent, so later Undefined status replies
     * do not send it again. It is cleared before the launcher installer starts, or when the
     * downloaded launcher file is missing.
     */
    private boolean updateRequested;
    public UpdateMode updateMode = UpdateMode.Undefined;
    private Messenger serviceMessenger;
    /**
     * Downloaded launcher APK; assigned when reply 8 arrives.
     */
    private File launcherFile;
    /**
     * Downloaded client APK, taken from the apkPath of reply 1 or 2. It is deleted when the
     * installer returns with request code 0.
     */
    private File gameFile;
    /**
     * Keeps the service's Messenger and sends the request that matches updateMode as soon as the
     * binder is available.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            serviceMessenger = new Messenger(iBinder);
            switch (updateMode) {
                case LauncherUpdate: {
                    Message msg = Message.obtain(null, 6);
                    msg.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } break;
                case GameUpdate: {
                    Message msg = Message.obtain(null, 7);
                    msg.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceMessenger = null;
        }
    };

    /**
     * Returns the installed client's version code. It returns 0 when the package is not installed
     * or no PackageManager is available, so 0 also means "not installed". On API 28 and later the
     * long version code is read; below that, the int versionCode field is used.
     */
    private long getGameVersionCode() {
        PackageManager pm = this.getPackageManager();
        PackageInfo packageInfo = null;
        if (pm != null) {
            try {
                packageInfo = pm.getPackageInfo("com.rockstargames.gtasa", 1);
            } catch (PackageManager.NameNotFoundException e) {
                return 0;
            }
        }
        if (Build.VERSION.SDK_INT >= 28) {
            return packageInfo != null ? packageInfo.getLongVersionCode() : 0;
        }
        return packageInfo != null ? packageInfo.versionCode : 0;
    }

    /**
     * Clears the three text labels. With visible false the bar becomes indeterminate; with visible
     * true, max and totalSize become the bar's max and progress after an int cast. Calling it with
     * (true, 100, 100) shows a full bar, as both install branches do.
     */
    private void updateProgress(boolean visible, long max, long totalSize) {
        ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
        TextView progress = (TextView)findViewById(R.id.progress);
        TextView label = (TextView)findViewById(R.id.time_left_label);
        TextView speed = (TextView)findViewById(R.id.speed_update);

        progress.setText("");
        label.setText("");
        speed.setText("");
        progressBar.setIndeterminate(!visible);

        if(visible) {
            progressBar.setMax((int)max);
            progressBar.setProgress((int)totalSize);
        }
    }

    /**
     * Offers to install the downloaded client APK automatically or by hand. The dialog cannot be
     * dismissed by Back or by touching outside it, so one of the two buttons must be chosen.
     */
    void showClientInstallDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateActivity.this);
        alertDialog.setMessage(R.string.install_choose_client);
        alertDialog.setPositiveButton(R.string.auto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(UpdateActivity.this.getApplicationContext(),
                            "ru.caldebex.launcher.contentprovider", gameFile);
                    install.setData(uri);
                } else {
                    Uri uri = Uri.parse("file://" + gameFile.toString());
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                // The intent is broadcast and also started for result with request code 0. When
                // the installer closes, onActivityResult deletes the APK and returns to
                // MainActivity.
                sendBroadcast(install);
                startActivityForResult(install, 0);
            }
        });
        // The manual path only explains where the file lies. After OK it tries to open the
        // Downloads folder, then closes every activity of this task with finishAffinity.
        alertDialog.setNegativeButton(R.string.manually, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateActivity.this);
                alertDialog.setMessage(R.string.client_manual);
                alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The Downloads path plus a trailing separator is parsed as a bare path
                        // URI and paired with a folder MIME type.
                        String currentPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                        Uri selectedUri = Uri.parse(currentPath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(selectedUri, "resource/folder");

                        // The folder is opened only if some app handles that type; otherwise
                        // startActivity is skipped, which avoids an ActivityNotFoundException.
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivity(intent);
                        }
                        finishAffinity();
                    }
                });
                Dialog dl = alertDialog.create();
                dl.setCancelable(false);
                dl.setCanceledOnTouchOutside(false);
                dl.show();
            }
        });
        Dialog al = alertDialog.create();
        al.setCancelable(false);
        al.setCanceledOnTouchOutside(false);
        al.show();
    }

    /**
     * Offers the same automatic-or-manual choice as the client dialog, but for the launcher APK in
     * launcherFile.
     */
    void showLauncherInstallDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateActivity.this);
        alertDialog.setMessage(R.string.install_choose_launcher);
        alertDialog.setPositiveButton(R.string.auto, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri uri = FileProvider.getUriForFile(UpdateActivity.this.getApplicationContext(),
                            "ru.caldebex.launcher.contentprovider", launcherFile);
                    install.setData(uri);
                }
                else {
                    Uri uri = Uri.parse("file://" + launcherFile.toString());
                    install.setDataAndType(uri, "application/vnd.android.package-archive");
                }
                // Unlike the client path, finishAffinity runs right after the installer starts, so
                // this screen does not wait for the request 0 result. updateRequested is cleared
                // first.
                updateRequested = false;
                sendBroadcast(install);
                startActivityForResult(install, 0);
                finishAffinity();
            }
        });

        alertDialog.setNegativeButton(R.string.manually, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateActivity.this);
                alertDialog.setMessage(R.string.launcher_manual);
                alertDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        String currentPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;
                        Uri selectedUri = Uri.parse(currentPath);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(selectedUri, "resource/folder");
                        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
                            startActivity(intent);
                        }
                        finishAffinity();
                    }
                });
                Dialog dl = alertDialog.create();
                dl.setCancelable(false);
                dl.setCanceledOnTouchOutside(false);
                dl.show();
            }
        });

        Dialog al = alertDialog.create();
        al.setCancelable(false);
        al.setCanceledOnTouchOutside(false);
        al.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog logger = new DebugLog();
        logger.debug("onActivityResult -> code quest: " + requestCode + ", resultCode: " + resultCode);
        // Request 0 means the package installer has returned, whatever its result. The downloaded
        // client APK is removed and control goes back to MainActivity.
        if(requestCode == 0){
            if ((gameFile != null) && gameFile.exists())
                gameFile.delete();
            Intent i = new Intent(UpdateActivity.this, MainActivity.class);
            startActivity(i);
            finish();
        }
        if(requestCode == 2){
            // The build chosen in CacheActivity goes to the service, which then checks the files.
            Message msg = Message.obtain(null, 8);
            // data must be non-null here. CacheActivity sets a result intent from both of its
            // buttons and ignores Back.
            msg.getData().putString("gameType", data.getStringExtra("gameType"));
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // Request 1 follows the uninstall prompt. A non-zero version code means the old client is
        // still installed, so a toast is shown and the prompt opens again with the same request
        // code; this branch repeats until the client is removed.
        if(requestCode == 1){
            if(getGameVersionCode() != (long)0){
                Toast.makeText(this, "Для обновления удалите текущую версию игры!", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "com.rockstargames.gtasa", null));
                startActivityForResult(intent, 1);
            } else {
                // The old client is gone: move the saved game data back into place
                File oldData = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.gtasa_temp");
                File oldObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.gtasa_temp");
                // Each _temp folder replaces any live folder that appeared in the meantime. An
                // existing live folder is deleted recursively, then the _temp folder is renamed
                // onto its path.
                if(oldData.exists()){
                    File newData = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.gtasa");
                    if(newData.exists()) FileUtils.deleteRecursive(newData);
                    oldData.renameTo(newData);
                }
                if(oldObb.exists()){
                    File newObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.gtasa");
                    if(newObb.exists()) FileUtils.deleteRecursive(newObb);
                    oldObb.renameTo(newObb);
                }
                // The saved data is back in place, so the new client can now be installed.
                showClientInstallDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_update);
        // Keeps the screen on so the device does not sleep during long downloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent parms = getIntent();
        // The starting intent must carry a "mode" extra naming an UpdateMode constant; valueOf
        // throws for a missing or unknown name.
        updateMode = UpdateMode.valueOf(parms.getStringExtra("mode"));
        // A new activity starts with serviceMessenger null. The service is then bound (and created
        // if needed), and the request is sent from onServiceConnected.
        if (serviceMessenger == null) {
            Intent intent = new Intent(this, UpdateService.class);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } else {
            switch (updateMode) {
                case LauncherUpdate: {
                    Message msg = Message.obtain(null, 6);
                    msg.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } break;

                case GameUpdate: {
                    Message msg = Message.obtain(null, 7);
                    msg.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the binding made in onCreate.
        unbindService(serviceConnection);
    }

    /**
     * Dispatches service replies by msg.what: 4 is status and progress, 6 launcher download
     * progress, 1 game download done, 2 game data done, 10 build check, 9 error, and 8 launcher
     * download done. Code 7 is only logged.
     */
    private final class UpdateHandler extends Handler {
        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {
            DebugLog logger = new DebugLog();
            logger.info("handleMessage -> " + msg.what);
            switch (msg.what) {
                case 4: {
                    logger.info("UpdateService.UPDATE_STATUS");
                    String statusname = msg.getData().getString("status", "");
                    logger.debug("statusname = " + statusname);
                    // A missing status comes back as the empty default. Any name shorter than two
                    // characters is dropped before it can reach valueOf.
                    if (statusname.length() < 2) break;
                    UpdateStatus status = UpdateStatus.valueOf(statusname);
                    switch (status) {
                        case Undefined: {
                            // Undefined means no work is running yet. Message 1 starts the game
                            // update once, and the flag keeps repeated Undefined replies from
                            // sending it again.
                            if (!updateRequested) {
                                Message msgg = Message.obtain(null, 1);
                                msgg.replyTo = replyMessenger;
                                try {
                                    serviceMessenger.send(msgg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                }
                                updateRequested = true;
                            }
                        } break;
                        case DownloadGameData: {
                            TextView statusText = (TextView) findViewById(R.id.update_state);
                            statusText.setText(getString(R.string.update_game_data));
                            // Without withProgress only the status text changes; the bar and
                            // labels keep their previous state.
                            boolean withProgress = msg.getData().getBoolean("withProgress", false);
                            if (withProgress) {
                                long total = msg.getData().getLong("total", 0);
                                long current = msg.getData().getLong("current", 0);
                                String filename = msg.getData().getString("filename", "");
                                // Strips a fixed prefix so the label shows a shorter file name;
                                // names without that prefix are left as they are.
                                filename = filename.replace("8.com.rockstargames.gtasa.","");
                                long totalfiles = msg.getData().getLong("totalfiles", 0);
                                long currentfile = msg.getData().getLong("currentfile", 0);
                                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                                progressBar.setIndeterminate(false);
                                progressBar.setMax((int) total);
                                progressBar.setProgress((int) current);

                                TextView progress = (TextView) findViewById(R.id.progress);
                                // Adding 1 to total avoids dividing by zero and keeps the result
                                // below 100 while current does not exceed total. For example,
                                // current 50 and total 99 give 5000 / 100 = 50%, current 99 and
                                // total 99 give 99%, and total 0 gives 0%.
                                long percent = (current * 100) / (total + 1);
                                progress.setText(String.valueOf(percent) + "%");
                                logger.debug("[" + filename + "] total = " + total + " | current = " + current + " + " + percent + "%");

                                TextView progressLabel = (TextView) findViewById(R.id.time_left_label);

                                progressLabel.setText(filename);

                                String done = getResources().getString(R.string.done);
                                String fileStr = getResources().getString(R.string.files);
                                String separator = getResources().getString(R.string.separator);
                                // Builds the file counter from string resources. For example,
                                // currentfile 3 and totalfiles 10 give "<done> 3<separator>10
                                // <files>".
                                String result = done + " " + currentfile + separator + totalfiles + " " + fileStr;
                                TextView speedText = (TextView) findViewById(R.id.speed_update);
                                speedText.setText(result);
                            }
                        } break;
                        case DownloadGame: {
                            TextView statusText = (TextView) findViewById(R.id.update_state);
                            statusText.setText(getString(R.string.update_game));
                            boolean withProgress = msg.getData().getBoolean("withProgress", false);

                            // Uses the same total + 1 percentage rule. The file-name and counter
                            // labels are cleared because this reply carries no file counts.
                            if (withProgress) {
                                long total = msg.getData().getLong("total", 0);
                                long current = msg.getData().getLong("current", 0);

                                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                                progressBar.setIndeterminate(false);
                                progressBar.setMax((int) total);
                                progressBar.setProgress((int) current);
                                TextView progress = (TextView) findViewById(R.id.progress);
                                long percent = (current * 100) / (total + 1);
                                progress.setText(String.valueOf(percent) + "%");

                                TextView progressLabel = (TextView) findViewById(R.id.time_left_label);

                                progressLabel.setText("");

                                TextView speedText = (TextView) findViewById(R.id.speed_update);
                                speedText.setText("");
                            }
                        } break;
                        // Both checking phases share one display. updateProgress resets the labels
                        // first; then the unpacking flag chooses between unpack progress with the
                        // current file name and a plain "preparing" text.
                        case CheckFiles:
                        case CheckUpdate: {
                            boolean unpacking = msg.getData().getBoolean("unpacking", false);
                            TextView statusText = (TextView) findViewById(R.id.update_state);
                            updateProgress(msg.getData().getBoolean("withProgress", false),
                                    msg.getData().getLong("total", 0),
                                    msg.getData().getLong("current", 0));
                            if (unpacking) {
                                statusText.setText(getString(R.string.unpack_data));
                                long total = msg.getData().getLong("total", 0);
                                long current = msg.getData().getLong("current", 0);
                                String filename = msg.getData().getString("filename", "");
                                filename = filename.replace("8.com.rockstargames.gtasa.","");
                                // With an empty file name the bar stays as updateProgress set it,
                                // and only the unpack text is shown.
                                if (!filename.isEmpty()) {
                                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                                    progressBar.setIndeterminate(false);
                                    progressBar.setMax((int)total);
                                    progressBar.setProgress((int)current);
                                    TextView progressLabel = (TextView) findViewById(R.id.progress);
                                    long percent = (current * 100) / (total + 1);
                                    progressLabel.setText(String.valueOf(percent) + "%");
                                    TextView speedText = (TextView) findViewById(R.id.time_left_label);
                                    speedText.setText(filename);
                                    TextView speedText2 = (TextView) findViewById(R.id.speed_update);
                                    speedText2.setText("");
                                    logger.debug("[" + filename + "] total = " + total + " | current = " + current + " + " + percent + "%");
                                }
                            } else {
                                statusText.setText(getString(R.string.prepare_data));
                            }
                        } break;
                    }
                } break;
                // Launcher download progress arrives on its own code. Only the
                // DownloadLauncherUpdate status is drawn, using the same total + 1 percentage
                // rule.
                case 6: {
                    if (UpdateStatus.valueOf(msg.getData().getString("status", "")) == UpdateStatus.DownloadLauncherUpdate) {
                        TextView statusText = (TextView)findViewById(R.id.update_state);
                        statusText.setText(R.string.updating_launcher);
                        long total = msg.getData().getLong("total", 0);
                        long current = msg.getData().getLong("current", 0);
                        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        progressBar.setIndeterminate(false);
                        progressBar.setMax((int)total);
                        progressBar.setProgress((int)current);
                        TextView progress = (TextView)findViewById(R.id.progress);
                        long percent = (current * 100) / (total + 1);
                        progress.setText(String.valueOf(percent) + "%");
                        TextView progressLabel = (TextView) findViewById(R.id.time_left_label);
                        progressLabel.setText("");
                        TextView speedText = (TextView) findViewById(R.id.speed_update);
                        speedText.setText("");
                    }
                } break;
                // The game APK download has finished. A successful reply records its path in
                // gameFile (an empty path keeps the previous value) and asks the service for the
                // game data with message 2; a failure is only logged.
                case 1: {
                    logger.debug("UpdateService.UPDATE_GAME");
                    String apkPath = msg.getData().getString("apkPath", "");
                    if (msg.getData().getBoolean("status", false)) {
                        if (apkPath.length() > 0)
                            gameFile = new File(apkPath);
                        Message msgg = Message.obtain(null, 2);
                        msgg.replyTo = replyMessenger;
                        try {
                            serviceMessenger.send(msgg);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    } else {
                        logger.info("Error update game");
                    }
                } break;
                // Game data has finished. The bar is filled and the "installing" text is shown
                // before the code decides how to install the client.
                case 2:
                    logger.debug("UpdateService.UPDATE_GAME_DATA");
                    updateProgress(true, 100, 100);
                    TextView statusText = (TextView) findViewById(R.id.update_state);
                    statusText.setText(R.string.installing);
                    if (msg.getData().getBoolean("status", false)) {
                        String apkPath = msg.getData().getString("apkPath", "");
                        if (apkPath.length() > 0)
                            gameFile = new File(apkPath);
                        // With no APK known there is nothing to install, so control returns to
                        // MainActivity.
                        if (gameFile == null) {
                            Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        if (gameFile.exists()) {
                            long versionCode = getGameVersionCode();
                            // A version code above 40, or 0 for no installed client, leads
                            // straight to the install dialog. An installed code of 30, for
                            // example, takes the else path: the client's data and obb folders are
                            // moved to _temp names and uninstalling is requested with request code
                            // 1.
                            if(versionCode > 40l || versionCode == 0) {
                                showClientInstallDialog();
                            } else {
                                // An old client must be uninstalled first; keep its data aside until then
                                File oldData = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.gtasa_temp");
                                File oldObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.gtasa_temp");
                                // A leftover _temp folder is deleted first. File.delete only
                                // removes an empty folder; the recursive delete below covers a
                                // non-empty one when the live folder exists.
                                if(oldData.exists()){
                                    oldData.delete();
                                }
                                if(oldObb.exists()){
                                    oldObb.delete();
                                }
                                File newData = new File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.gtasa");
                                File newObb = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.rockstargames.gtasa");
                                // A folder left by an earlier run gives way to the current data.
                                if(newData.exists()) {
                                    FileUtils.deleteRecursive(oldData);
                                    newData.renameTo(oldData);
                                }
                                if(newObb.exists()) {
                                    FileUtils.deleteRecursive(oldObb);
                                    newObb.renameTo(oldObb);
                                }
                                // When the uninstall screen closes, onActivityResult with request
                                // code 1 restores the _temp folders and shows the install dialog.
                                Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "com.rockstargames.gtasa", null));
                                startActivityForResult(intent, 1);
                            }
                            // The install or uninstall flow now decides the next step, so the
                            // return to MainActivity below is skipped.
                            return;
                        }
                        // An APK path that no longer exists on disk ends the flow back at
                        // MainActivity.
                        Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        logger.info("Error update game data");
                    }
                    break;
                case 10: {
                    // No game data was found: let the user choose the build to download.
                    if (GameType.valueOf(msg.getData().getString("gameType", "")) == GameType.None) {
                        // Request code 2 brings the choice back to onActivityResult, which
                        // forwards it to the service as message 8.
                        startActivityForResult(new Intent(UpdateActivity.this, CacheActivity.class), 2);
                    }
                } break;
                case 7: {
                    logger.info("UpdateActivity -> UpdateService.UPDATE_STATUS_GAME");
                }
                break;
                case 9: {
                    logger.info("UpdateActivity -> UpdateService.UPDATE_STATUS_ERROR");
                    // A download error shows a dialog that cannot be dismissed. OK cancels running
                    // downloads through the DownloadController instance and returns to
                    // MainActivity.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(UpdateActivity.this);
                    alertDialog.setMessage(R.string.download_error);
                    alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            DownloadController.instance.cancelDownloads();
                            Intent intent = new Intent(UpdateActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    Dialog dl = alertDialog.create();
                    dl.setCancelable(false);
                    dl.setCanceledOnTouchOutside(false);
                    dl.show();
                } break;
                case 8: {
                    // The launcher APK is expected in the Downloads folder under a fixed name,
                    // whatever the reply carries.
                    launcherFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_launcher.apk");
                    logger.info("Update launcher");
                    updateProgress(true, 100, 100);
                    statusText = (TextView) findViewById(R.id.update_state);
                    statusText.setText(R.string.installing);

                    // The install dialog appears only when the status is true and that file
                    // exists; a false status is only logged.
                    if (msg.getData().getBoolean("status", false)) {

                        // A missing file clears updateRequested and stops here without a dialog,
                        // leaving the screen in its "installing" state.
                        if (!launcherFile.exists()) {
                            updateRequested = false;
                            logger.info("cant open apk");
                            return;
                        }
                        showLauncherInstallDialog();
                    } else {
                        logger.info("Error update Launcher");
                    }
                }
            }
        }
    }
}
