/*
 * Shows the launcher's start page, with two link buttons and a client status panel, and gets that
 * status from UpdateService over a bound Messenger. onAttach binds the service and onDetach
 * unbinds it. onCreateView puts the panel in the orange checking state, removes leftover download
 * files and asks for the status. A status request needs both a network and a connected service.
 * Without a network a blocking dialog offers a retry; without a service the request is flagged and
 * sent later from onServiceConnected. StatusHandler reads the replies, asks for the next step or
 * polls again, and can switch the panel to the red install state.
 */
package ru.caldebex.launcher.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;
import ru.caldebex.launcher.listeners.TouchScaleListener;
import ru.caldebex.launcher.service.UpdateService;
import ru.caldebex.launcher.status.LauncherStage;
import ru.caldebex.launcher.status.UpdateStatus;
import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.FileUtils;

/**
 * Стартовый экран: ссылки и статус клиента игры
 */
public final class InformationFragment extends Fragment {

    /**
     * Kept so StatusHandler can update the views inside it; it is set in onCreateView, so the
     * reply handling assumes a view has been created.
     */
    private View rootView;

    //Мессенджер для связи с сервисом

    private Messenger serviceMessenger;

    // Запрос статуса отложен до подключения к сервису
    private boolean registerPending = false;

    /**
     * Passed to the service as replyTo in every request, so all replies are delivered to
     * StatusHandler; the no-argument Handler uses the looper of the thread that constructs this
     * fragment.
     */
    private final Messenger replyMessenger = new Messenger(new StatusHandler());

    /**
     * Fills serviceMessenger on connect and clears it on disconnect; requestServiceStatus checks
     * it to choose between sending now and deferring.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            serviceMessenger = new Messenger(service);
            Log.e("launcher_dev", "onServiceConnected");
            // A request made before the connection existed was only flagged; it is sent here as
            // the same code-0 message that requestServiceStatus sends. The flag is not cleared, so
            // a later reconnect sends it again.
            if (registerPending) {
                Message registerMessage = Message.obtain(null, 0);
                registerMessage.replyTo = replyMessenger;
                if (serviceMessenger != null) {
                    try {
                        serviceMessenger.send(registerMessage);
                    } catch (RemoteException ignored) {
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, requests are flagged instead of sent until onServiceConnected runs
            // again.
            serviceMessenger = null;
        }
    };


    /**
     * Creates the fragment with an empty arguments bundle; nothing in this class reads it.
     */
    public static final class InformationFragmentFactory {
        public static InformationFragment newInstance() {
            final InformationFragment fragment = new InformationFragment();

            final Bundle args = new Bundle();

            fragment.setArguments(args);

            return fragment;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // BIND_AUTO_CREATE creates the service if it is not running. The binding belongs to the
        // context given here and is released in onDetach.
        final Intent serviceIntent = new Intent(context, UpdateService.class);
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_information_page, container, false);
        this.rootView = rootView;
        ImageView vkSite = rootView.findViewById(R.id.official_site);
        vkSite.setOnTouchListener(new TouchScaleListener(getContext(), vkSite));
        vkSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link in whatever app handles ACTION_VIEW; startActivity throws
                // ActivityNotFoundException if no app can.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://social.example/launcher-group"));
                startActivity(browserIntent);
            }
        });

        ImageView discordSite = rootView.findViewById(R.id.official_discord);
        discordSite.setOnTouchListener(new TouchScaleListener(getContext(), discordSite));
        discordSite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.example/launcher-invite"));
                startActivity(browserIntent);
            }
        });
        Button updateButton = rootView.findViewById(R.id.update_client);
        updateButton.setOnTouchListener(new TouchScaleListener(getContext(), updateButton));
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Casts the host to MainActivity, which runs the update itself.
                MainActivity main = (MainActivity) getActivity();
                main.startUpdate();
            }
        });

        // Looks up the same update_client view as updateButton, so the update button starts hidden
        // until a code-5 reply shows it again.
        Button installButton = rootView.findViewById(R.id.update_client);
        installButton.setVisibility(View.GONE);
        ((TextView) rootView.findViewById(R.id.status_text)).setText(R.string.check_game);
        ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_ellipse_orange);
        ((ConstraintLayout) rootView.findViewById(R.id.status_layout)).setBackgroundResource(R.drawable.background_status_orange);
        // Both steps run on every view creation, so coming back to this page clears the files
        // again and sends a new status request.
        clearOldFiles();
        requestServiceStatus();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the binding made in onAttach, while the fragment still has its context.
        getContext().unbindService(serviceConnection);
    }


    static {
        UpdateStatus status = UpdateStatus.Unknown;
    }

    /**
     * Prepares the cache tree for a new download: makes sure files/SAMP exists, empties tmp and
     * removes a leftover samp_client.apk.
     */
    void clearOldFiles() {
        FileUtils.ensureDir(new File(FileUtils.cacheDir, "files/SAMP"));
        FileUtils.deleteRecursive(new File(FileUtils.cacheDir, "tmp"));
        File apkFile = new File(FileUtils.cacheDir, "samp_client.apk");
        if (apkFile.exists())
            apkFile.delete();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Request code 1 is the storage request this method re-issues itself. An empty
        // grantResults, as when the request is cancelled, changes nothing.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // From API 23 a permission can be revoked at run time, so the grant is checked
                // again before any files are touched. If storage is still denied, the request is
                // made again with code 1 and its result comes back here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        new DebugLog().log("Permission is revoked");
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    } else {
                        new DebugLog().log("Permission is granted");
                        clearOldFiles();
                        requestServiceStatus();
                    }
                } else {
                    // Below API 23 permissions are granted at install, so the result is taken as
                    // it is.
                    new DebugLog().log("Permission is granted");
                    clearOldFiles();
                    requestServiceStatus();
                }
            }
        }
    }

    /**
     * A network that is still connecting counts as available, and a missing ConnectivityManager or
     * active network counts as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Back presses and outside touches can't close the dialog, so the only way out is the retry
     * button. Retry runs the whole check again and shows a new dialog if the network is still
     * down.
     */
    void showNoInternetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.no_internet);
        builder.setPositiveButton(R.string.repeat, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                requestServiceStatus();
            }
        });
        final Dialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Sends code 0 with replyTo set, which registers this page with the service; replies then
     * arrive in StatusHandler.
     */
    void requestServiceStatus() {
        if (isNetworkAvailable()) {
            Message registerMessage = Message.obtain(null, 0);
            registerMessage.replyTo = replyMessenger;
            if (serviceMessenger != null) {
                try {
                    serviceMessenger.send(registerMessage);
                } catch (RemoteException ignored) {
                }
            } else {

                // Deferred: onServiceConnected sends the same request once the binding is up.
                registerPending = true;
            }
        } else {
            showNoInternetDialog();
        }
    }


    // Обработка ответов сервиса обновлений
    private final class StatusHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Code 4 carries a LauncherStage name under "status". The name must match a constant
            // exactly, since valueOf throws IllegalArgumentException for any other string,
            // including the empty default.
            if (msg.what == 4) {
                LauncherStage status = LauncherStage.valueOf(msg.getData().getString("status", ""));
                // Undefined stage: asks the service for the game status with code 5, whose reply
                // is handled in the branch below.
                if (status == LauncherStage.Undefined) {
                    Message registerMessage = Message.obtain(null, 5);
                    registerMessage.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(registerMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                } else if (status == LauncherStage.CheckUpdate) {
                    // CheckUpdate: sends code 4 again to poll the stage, and keeps the panel
                    // orange with the button hidden while the check runs. Each CheckUpdate reply
                    // triggers exactly one more poll, so polling ends when the service reports any
                    // other stage, which this handler leaves unchanged.
                    android.os.Message registerMessage = android.os.Message.obtain(null, 4);
                    registerMessage.replyTo = replyMessenger;
                    try {
                        serviceMessenger.send(registerMessage);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_ellipse_orange);
                    ((ConstraintLayout) rootView.findViewById(R.id.status_layout)).setBackgroundResource(R.drawable.background_status_orange);
                    ((Button) rootView.findViewById(R.id.update_client)).setVisibility(View.GONE);
                    if ((TextView) rootView.findViewById(R.id.status_text) != null) {
                        ((TextView) rootView.findViewById(R.id.status_text)).setText(getString(R.string.check_game));
                    }
                }
            } else if (msg.what == 5) {
                // Code 5 carries an UpdateStatus name. For every value the panel switches to the
                // red not-installed state and shows the button labelled install_client; the value
                // itself only goes into the log line.
                UpdateStatus status = UpdateStatus.valueOf(msg.getData().getString("status", ""));
                Log.e("InformationPage", "=============game status  = " + status);
                ((Button) rootView.findViewById(R.id.update_client)).setText(getContext().getResources().getText(R.string.install_client));
                ((Button) rootView.findViewById(R.id.update_client)).setVisibility(View.VISIBLE);
                ((TextView) rootView.findViewById(R.id.status_text)).setText(getContext().getResources().getText(R.string.game_not_exist));
                ((ImageView) rootView.findViewById(R.id.status_image)).setImageResource(R.drawable.ic_ellipse_red);
                ((ConstraintLayout) rootView.findViewById(R.id.status_layout)).setBackgroundResource(R.drawable.background_status_red);
            }
        }
    }

}
