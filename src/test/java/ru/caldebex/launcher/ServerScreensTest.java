/*
 * Drives the server screens of MainActivity under Robolectric: the add-server form, and the info
 * screen of an official server. Before each test, Host.startServers and Host.device run, and the
 * activity opens on tab 1, where the add_server button and the server lists are found. Each check
 * clicks a button and compares the toast it leaves with a string resource. It then looks at what
 * the click stored: the FavoritesStore entries, the favorites.txt file in FileUtils.cacheDir, and
 * the settings file read through Host.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.caldebex.launcher.server.FavoritesStore;
import ru.caldebex.launcher.server.ServerInfo;
import ru.caldebex.launcher.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class ServerScreensTest {
    private MainActivity activity;

    @Before
    public void open() throws Exception {
        Host.startServers();
        Host.device();
        activity = Host.mainActivityOnTab(1);
    }

    /**
     * Earlier toasts are cleared first, so the returned text can only come from this click.
     */
    private String clickAndToast(View screen, int button) {
        ShadowToast.reset();
        screen.findViewById(button).performClick();
        Host.runUntil(() -> true, 100);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The click may return before the form is shown, so the test waits for its
     * add_server_to_favorites button. The 2000 passed to Host.runUntil bounds that wait.
     */
    private View openAddScreen() {
        activity.findViewById(R.id.add_server).performClick();
        Host.runUntil(() -> activity.findViewById(R.id.add_server_to_favorites) != null, 2000);
        return activity.findViewById(R.id.main_layout);
    }

    @Test
    public void addFavoriteChecksTheAddressAndStoresIt() throws Exception {
        View screen = openAddScreen();
        // The address field of this form reuses the player_nickname id.
        EditText address = screen.findViewById(R.id.player_nickname);
        address.setText("not an address");
        assertEquals(activity.getString(R.string.incorrect_format), clickAndToast(screen, R.id.add_server_to_favorites));

        address.setText("127.0.0.1");
        clickAndToast(screen, R.id.add_server_to_favorites);
        assertTrue(FavoritesStore.contains("127.0.0.1", 7777));
        String saved = new String(Files.readAllBytes(new File(FileUtils.cacheDir, "favorites.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals("127.0.0.1:7777\n", saved);
        // The new favorite starts in state 0. Its name only later becomes Host.GAME_SERVER_NAME,
        // so the test waits for it rather than asserting at once.
        ServerInfo added = activity.getFavoriteServers().get(0);
        assertEquals(0, added.getState());
        Host.runUntil(() -> added.getName().equals(Host.GAME_SERVER_NAME), 10000);

        // The same server written with its port counts as a duplicate and gives the already_added
        // toast.
        screen = openAddScreen();
        ((EditText) screen.findViewById(R.id.player_nickname)).setText("127.0.0.1:7777");
        assertEquals(activity.getString(R.string.already_added), clickAndToast(screen, R.id.add_server_to_favorites));
    }

    @Test
    public void serverInfoChecksTheLoginSavesItAndKeepsTheFavorite() throws Exception {
        // The test first waits for two official servers, then for a list whose first row reads
        // Official One and which has both rows bound. The one-element array lets the lambda hand
        // the found list back out.
        Host.runUntil(() -> activity.getOfficialServers().size() == 2, 10000);
        RecyclerView[] official = new RecyclerView[1];
        Host.runUntil(() -> (official[0] = Host.listStartingWith(activity, "Official One")) != null && official[0].getChildCount() == 2, 5000);
        // Clicking the second row opens the info screen for Official Two.
        official[0].getChildAt(1).performClick();
        Host.runUntil(() -> activity.findViewById(R.id.connect) != null, 2000);
        View screen = activity.findViewById(R.id.main_layout);
        assertEquals("Official Two", ((TextView) screen.findViewById(R.id.server)).getText().toString());

        // A two-letter nickname is refused with need_nickname. Once the nickname is accepted, the
        // next refusal is need_pass.
        EditText nickname = screen.findViewById(R.id.player_nickname);
        nickname.setText("ab");
        assertEquals(activity.getString(R.string.need_nickname), clickAndToast(screen, R.id.connect));
        nickname.setText("Player");
        assertEquals(activity.getString(R.string.need_pass), clickAndToast(screen, R.id.connect));
        ((EditText) screen.findViewById(R.id.server_password)).setText("secret");
        // With both fields filled, connecting stops at client_not_installed. By then the name,
        // password, host and port are already in the settings file.
        assertEquals(activity.getString(R.string.client_not_installed), clickAndToast(screen, R.id.connect));
        assertEquals("Player", Host.settingsFile().getProperty("name"));
        assertEquals("secret", Host.settingsFile().getProperty("password"));
        assertEquals("127.0.0.1", Host.settingsFile().getProperty("host"));
        assertEquals("7777", Host.settingsFile().getProperty("port"));

        // The favorite button toggles. The first click adds the server and turns its label into
        // server_delete; the second removes it, leaving the store empty.
        clickAndToast(screen, R.id.favorite);
        assertEquals(activity.getString(R.string.server_delete), ((TextView) screen.findViewById(R.id.favorite_text)).getText().toString());
        String saved = new String(Files.readAllBytes(new File(FileUtils.cacheDir, "favorites.txt").toPath()), StandardCharsets.UTF_8);
        assertEquals("127.0.0.1:7777\n", saved);
        clickAndToast(screen, R.id.favorite);
        assertEquals(0, FavoritesStore.getAll().size());
    }
}
