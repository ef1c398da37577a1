package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import ru.caldebex.launcher.server.FavoritesStore;
import ru.caldebex.launcher.server.ServerInfo;

@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    @Test
    public void listsComeFromTheContentServerAndFavoritesFromALiveQuery() throws Exception {
        // The servers start before the activity exists, so its first list fetch reaches them.
        Host.startServers();
        Host.device();
        // Makes the game server on 7777 a favorite and writes it to disk before the activity reads
        // favorites.
        FavoritesStore.add("127.0.0.1", 7777);
        FavoritesStore.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // Waits for the two official and two hosted entries from the content server, and for the
        // favorite's name, which only a query answer fills in.
        Host.runUntil(() -> activity.getOfficialServers().size() == 2 && activity.getHostedServers().size() == 2
                && activity.getFavoriteServers().get(0).getName().equals(Host.GAME_SERVER_NAME), 15000);

        assertEquals("Official Two", activity.getOfficialServers().get(1).getName());
        assertTrue(activity.getOfficialServers().get(1).hasPassword());
        assertTrue(activity.getOfficialServers().get(0).isFavorite());
        ArrayList<String> hosted = new ArrayList<>();
        for (ServerInfo server : activity.getHostedServers()) hosted.add(server.getName());
        // Hosted servers keep the order the content server lists them in.
        assertEquals("[Hosted Roleplay, Hosted Drift]", hosted.toString());
        ServerInfo favorite = activity.getFavoriteServers().get(0);
        assertEquals(5, favorite.getPlayers());
        assertEquals(60, favorite.getMaxPlayers());
        assertFalse(favorite.hasPassword());

        // The official page is the one the servers tab opens on.
        Host.runUntil(() -> {
            RecyclerView list = Host.listStartingWith(activity, "Official One");
            return list != null && list.getChildCount() == 2;
        }, 5000);
    }

    @Test
    public void aClosedMainScreenLoadsItsListsWithoutWaitingForItsPages() throws Exception {
        Host.device();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the screen through its whole lifecycle to destroyed before its loading runs.
        screen.pause().stop().destroy();
        // The posted start of the loading, run when the screen has already closed.
        Thread load = new Thread(screen.get()::loadServers);
        // A daemon thread, so a load that hangs cannot keep the JVM alive.
        load.setDaemon(true);
        load.start();
        load.join(3000);
        // Still alive after 3 s means loadServers blocked waiting for pages of a screen that is
        // gone.
        assertFalse(load.isAlive());
    }

    // The polls share one background executor, so one that never ends stops every later one.
    @Test
    public void pollsOfSilentServersEndWithTheirScreenOrTheirFavorite() throws Exception {
        Host.startServers();
        Host.device();
        // Two loopback sockets that never reply, so every query to them times out.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket silentToo = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            FavoritesStore.add("127.0.0.1", silent.getLocalPort());
            FavoritesStore.save();
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = screen.get();
            ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
            // One looper step lets the tab change take effect.
            Host.runUntil(() -> true, 200);

            // Add the second one, then open its page, take it out of the favorites and close the page.
            activity.findViewById(R.id.add_server).performClick();
            Host.runUntil(() -> activity.findViewById(R.id.add_server_to_favorites) != null, 2000);
            ((EditText) activity.findViewById(R.id.player_nickname)).setText("127.0.0.1:" + silentToo.getLocalPort());
            activity.findViewById(R.id.add_server_to_favorites).performClick();
            // A one-element array lets the lambda below store the list it finds.
            RecyclerView[] favorites = new RecyclerView[1];
            // The favorites list is the one whose first row still reads "Loading...", because the
            // silent server never answers; two rows means both silent favorites are listed.
            Host.runUntil(() -> (favorites[0] = Host.listStartingWith(activity, "Loading...")) != null
                    && favorites[0].getChildCount() == 2, 5000);
            // Opens the info page of the second silent server.
            favorites[0].getChildAt(1).performClick();
            Host.runUntil(() -> activity.findViewById(R.id.favorite) != null, 2000);
            activity.findViewById(R.id.favorite).performClick();
            // Unmarking takes effect in FavoritesStore at once, before the page closes.
            assertFalse(FavoritesStore.contains("127.0.0.1", silentToo.getLocalPort()));
            activity.findViewById(R.id.close).performClick();
            screen.pause().stop().destroy();

            // A trivial task on AsyncTask's default executor. If a poll of either silent server
            // were still holding that executor, this task would never run and the 15 s wait would
            // fail.
            AtomicBoolean ran = new AtomicBoolean();
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... none) {
                    ran.set(true);
                    return null;
                }
            }.execute();
            Host.runUntil(ran::get, 15000);
        }
    }
}
