/*
 * Runs the launcher end to end on Robolectric. It starts the loopback content and game servers,
 * prepares the app through Host, and opens the main screen on tab 1. Once both the official and
 * hosted lists have loaded, it prints every tab label and each laid-out row of every server list.
 * Finally it draws the window into target/screenshot.png. The order of the Host calls matters:
 * startServers sets launcher.content before the activity fetches its lists, and device sets the
 * cache dir and service bindings before the activity is built.
 */
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import ru.caldebex.launcher.Host;
import ru.caldebex.launcher.MainActivity;
import ru.caldebex.launcher.R;

/**
 * Starts the launcher on Robolectric, its host here: the stand-in servers on loopback, then the
 * main screen, whose tabs and server lists are printed, and a screenshot in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartLauncher {
    @Test
    public void start() throws Exception {
        System.out.println("content server: " + Host.startServers().baseUrl());
        Host.device();
        MainActivity activity = Host.mainActivityOnTab(1);
        // Waits up to 15 s for both lists to be non-empty; if they stay empty, runUntil fails the
        // test.
        Host.runUntil(() -> !activity.getOfficialServers().isEmpty() && !activity.getHostedServers().isEmpty(), 15000);
        // The condition is true at once, so this returns after a single 50 ms idle of the main
        // looper; 3000 is only the timeout.
        Host.runUntil(() -> true, 3000);

        TabLayout tabs = activity.findViewById(R.id.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Each tab carries a custom view holding tabText; a tab without one would throw a
            // NullPointerException here.
            System.out.println("tab: " + ((TextView) tabs.getTabAt(i).getCustomView().findViewById(R.id.tabText)).getText());
        }
        for (Fragment page : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment list : page.getChildFragmentManager().getFragments()) {
                // A list fragment's root is either the RecyclerView itself or a layout that holds
                // it under R.id.list.
                RecyclerView rows = list.getView() instanceof RecyclerView ? (RecyclerView) list.getView() : list.getView().findViewById(R.id.list);
                System.out.println("list " + list.getArguments().getInt("page_position") + ":");
                // Only rows the RecyclerView has laid out as children are printed, not every item
                // of its adapter.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    ViewGroup row = (ViewGroup) rows.getChildAt(i);
                    System.out.println("  " + text(row, R.id.server) + " | " + text(row, R.id.server_address) + " | " + text(row, R.id.server_player_count));
                }
            }
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's size; a width or height of 0 would make createBitmap
        // throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target directory must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screenshot.png");
    }

    /**
     * Casts the found view to TextView, so a row without that id throws a NullPointerException.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
