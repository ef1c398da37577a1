package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.caldebex.launcher.server.FavoritesStore;
import ru.caldebex.launcher.server.ServerInfo;

@RunWith(RobolectricTestRunner.class)
public class ServerListsTest {
    @Test
    public void listsComeFromTheContentServerAndFavoritesFromALiveQuery() throws Exception {
        Host.startServers();
        Host.device();
        FavoritesStore.add("127.0.0.1", 7777);
        FavoritesStore.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabAt(1).select();
        Host.runUntil(() -> activity.getOfficialServers().size() == 2 && activity.getHostedServers().size() == 2
                && activity.getFavoriteServers().get(0).getName().equals(Host.GAME_SERVER_NAME), 15000);

        assertEquals("Official Two", activity.getOfficialServers().get(1).getName());
        assertTrue(activity.getOfficialServers().get(1).hasPassword());
        assertTrue(activity.getOfficialServers().get(0).isFavorite());
        ArrayList<String> hosted = new ArrayList<>();
        for (ServerInfo server : activity.getHostedServers()) hosted.add(server.getName());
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
}
