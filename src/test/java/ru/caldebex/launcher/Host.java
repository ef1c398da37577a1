/*
 * Prepares the app for tests the way a device would. startServers starts the content and game
 * servers once per JVM and publishes the content address. device sets the cache dir and service
 * bindings and must run before an activity is built. runUntil drives the main looper while
 * background threads run in real time, and the other helpers build on it.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ru.caldebex.launcher.util.FileUtils;
import standin.ContentServer;
import standin.GameServer;

/**
 * The host's part, as a device does it: the stand-in servers on loopback, intents that no app
 * resolves throw, and binding a service of the manifest reaches its real binder.
 */
public final class Host {
    /**
     * The name the game server reports; tests find its row by this text.
     */
    public static final String GAME_SERVER_NAME = "Live Stand-in";
    /**
     * Started once and reused by every later test in the same JVM.
     */
    private static ContentServer content;
    private static GameServer game;

    private Host() {
    }

    public static synchronized ContentServer startServers() throws IOException {
        if (content == null) {
            // Port 0 lets the system pick a free port, which baseUrl reports.
            content = new ContentServer(Paths.get("stubs/content"), 0);
            game = new GameServer(7777, GAME_SERVER_NAME, 5, 60, false);
        }
        // Set on every call, so FileStorage.getBaseDir returns this server's address even when the
        // servers were started earlier.
        System.setProperty("launcher.content", content.baseUrl());
        return content;
    }

    public static Application device() {
        Application app = RuntimeEnvironment.getApplication();
        // With this flag, startActivity throws when no activity resolves the intent.
        shadowOf(app).checkActivities(true);
        // Each UpdateService class is bound separately, so bindService hands back that service's
        // own binder.
        bind(app, UpdateService.class);
        bind(app, ru.caldebex.launcher.service.UpdateService.class);
        // Settings and favorites paths resolve under this directory, so it must be set before
        // AppSettings or FavoritesStore is used.
        FileUtils.cacheDir = app.getExternalFilesDir(null).getParentFile();
        return app;
    }

    private static void bind(Application app, Class<? extends Service> type) {
        Service service = Robolectric.buildService(type).create().get();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
    }

    public static MainActivity mainActivityOnTab(int tab) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(tab).select();
        // Selecting a tab posts work; a single 50 ms looper step runs it before the activity is
        // returned.
        runUntil(() -> true, 200);
        return activity;
    }

    // The server list on screen whose first row is the named server, or null.
    public static RecyclerView listStartingWith(MainActivity activity, String name) {
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            // Pages not yet added are skipped rather than asked for child fragments.
            for (Fragment child : page.isAdded() ? page.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                RecyclerView list = child.getView() == null ? null : child.getView().findViewById(R.id.list);
                // Matches on the first laid-out row's server name only.
                if (list != null && list.getChildCount() > 0
                        && ((TextView) list.getChildAt(0).findViewById(R.id.server)).getText().toString().equals(name)) return list;
            }
        }
        return null;
    }

    // What the game client reads: files/SAMP/settings.ini under the launcher's cache dir.
    public static Properties settingsFile() throws IOException {
        Properties values = new Properties();
        // Throws FileNotFoundException if the launcher never saved its settings.
        try (InputStream in = new FileInputStream(new File(FileUtils.cacheDir, "files/SAMP/settings.ini"))) {
            values.load(in);
        }
        return values;
    }

    // Runs the main looper until the condition holds, as the device's UI thread would.
    public static void runUntil(BooleanSupplier condition, long millis) {
        // The deadline uses the wall clock, not the looper's clock.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Advances the main looper's clock by 50 ms and runs the tasks due; the sleep that
            // follows gives background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // fail throws an AssertionError, so a condition that never holds ends the test.
        fail("timed out");
    }
}
