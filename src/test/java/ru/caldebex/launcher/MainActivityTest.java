/*
 * Robolectric tests of the main screen, each starting with Host.device(). One checks the tab count
 * and the GPU detection done through the GL renderer. Another checks the information tab's state
 * when nothing is installed. A third checks the dialog shown without a network.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ru.caldebex.launcher.util.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThreeTabsAndClassesTheGpuWithPvrtcFirst() throws Exception {
        Host.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.main_tabs)).getTabCount());

        // glRenderer is private, so it is read by reflection.
        Field field = MainActivity.class.getDeclaredField("glRenderer");
        field.setAccessible(true);
        // A GL10 proxy that answers GL_RENDERER with "Test GPU" and any other name with a list
        // holding both the DXT1 and PVRTC extensions.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
                (proxy, method, args) -> (int) args[0] == GL10.GL_RENDERER ? "Test GPU"
                        : "GL_EXT_texture_compression_dxt1 GL_IMG_texture_compression_pvrtc");
        ((GLSurfaceView.Renderer) field.get(activity)).onSurfaceCreated(gl, null);
        // Runs any work the renderer posted to the main looper.
        Host.runUntil(() -> true, 100);
        // Both extensions are offered, so this checks that PVRTC takes precedence over DXT.
        assertEquals(FileUtils.GpuType.POWERVR, FileUtils.gpuType);
        assertEquals("Test GPU", FileUtils.renderer);
    }

    @Test
    public void informationTabChecksThenOffersTheInstall() {
        Host.device();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button install = activity.findViewById(R.id.update_client);
        TextView status = activity.findViewById(R.id.status_text);
        // The install button becomes visible only once the check ends, within 5 s.
        Host.runUntil(() -> install.getVisibility() == View.VISIBLE, 5000);
        assertEquals(activity.getString(R.string.game_not_exist), status.getText().toString());

        install.performClick();
        // Robolectric records the intent instead of starting UpdateActivity.
        Intent update = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals("GameUpdate", update.getStringExtra("mode"));
    }

    @Test
    public void withoutNetworkTheInformationTabAsksToRepeat() {
        Context app = Host.device();
        // A null active network makes the device appear offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The dialog shown during setup is the latest one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.no_internet), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app.getString(R.string.repeat), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
