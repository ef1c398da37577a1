package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String OBB = "Android/obb/com.rockstargames.gtasa/main.8.com.rockstargames.gtasa";
    private ContentServer content;

    @Before
    public void hostAndServers() throws Exception {
        content = Host.startServers();
        Host.device();
        UpdateService.gameType = UpdateActivity.GameType.None;
    }

    private UpdateActivity start(UpdateActivity.UpdateMode mode) {
        Intent intent = new Intent().putExtra("mode", mode.name());
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    private void waitForDialog(Activity activity, int message) {
        Host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return text != null && text.getText().toString().equals(activity.getString(message));
        }, 20000);
    }

    private String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private String served(String path) throws Exception {
        return read(content.root.resolve(path).toFile());
    }

    @Test
    public void gameUpdateAsksForTheBuildThenDownloadsUnpacksAndOffersTheInstall() throws Exception {
        UpdateActivity activity = start(UpdateActivity.UpdateMode.GameUpdate);
        ShadowActivity.IntentForResult[] choice = new ShadowActivity.IntentForResult[1];
        Host.runUntil(() -> (choice[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 10000);
        assertEquals(2, choice[0].requestCode);
        assertEquals(CacheActivity.class.getName(), choice[0].intent.getComponent().getClassName());

        CacheActivity cache = Robolectric.buildActivity(CacheActivity.class, choice[0].intent).setup().get();
        cache.findViewById(R.id.full_button).performClick();
        shadowOf(activity).receiveResult(choice[0].intent, Activity.RESULT_OK, shadowOf(cache).getResultIntent());
        waitForDialog(activity, R.string.install_choose_client);

        File storage = Environment.getExternalStorageDirectory();
        assertEquals(served("mobile/cachegame/src/obb/main.8.com.rockstargames.gtasa.obb"), read(new File(storage, OBB + ".obb")));
        for (String left : new String[]{".7z", ".7z.001", ".7z.004", ".7z.temp"}) {
            assertFalse(left, new File(storage, OBB + left).exists());
        }
        assertEquals(served("mobile/cachegame/data/files/samp.txt"), read(new File(storage, "Android/data/com.rockstargames.gtasa/files/samp.txt")));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_client.apk");
        assertEquals(served("mobile/apk/samp.apk"), read(apk));
    }

    @Test
    public void launcherUpdateDownloadsTheApkAndOffersTheInstall() throws Exception {
        UpdateActivity activity = start(UpdateActivity.UpdateMode.LauncherUpdate);
        waitForDialog(activity, R.string.install_choose_launcher);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_launcher.apk");
        assertEquals(served("mobile/launcher/app-debug.apk"), read(apk));
    }
}
