/*
 * Runs UpdateActivity end to end under Robolectric against the content server started by Host, one
 * test per mode passed in the "mode" extra. The download tests wait for the install dialog whose
 * message is a given string resource. They then compare the files left in external storage and in
 * the public Downloads folder, byte for byte, with the files the server holds under its root. The
 * last test sends a ready reply straight into the activity's private replyMessenger, to check
 * where an installed client's data goes before the uninstall starts.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import standin.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * This is the path of the main obb without extension. The tests add .obb, .7z and the part
     * suffixes to it.
     */
    private static final String OBB = "Android/obb/com.rockstargames.gtasa/main.8.com.rockstargames.gtasa";
    private ContentServer content;

    @Before
    public void hostAndServers() throws Exception {
        content = Host.startServers();
        Host.device();
        // gameType is a static field of UpdateService, so it is reset to None before each test.
        UpdateService.gameType = UpdateActivity.GameType.None;
    }

    /**
     * The mode is passed by its enum name. setup() takes the activity through create, start and
     * resume before it is returned.
     */
    private UpdateActivity start(UpdateActivity.UpdateMode mode) {
        Intent intent = new Intent().putExtra("mode", mode.name());
        return Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
    }

    /**
     * Only a dialog whose message view shows exactly this string ends the wait. The latest dialog,
     * or its message view, may still be null early on.
     */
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

    /**
     * Gives the bytes of a file under the content server's root: what a download of that path
     * should produce.
     */
    private String served(String path) throws Exception {
        return read(content.root.resolve(path).toFile());
    }

    @Test
    public void gameUpdateAsksForTheBuildThenDownloadsUnpacksAndOffersTheInstall() throws Exception {
        UpdateActivity activity = start(UpdateActivity.UpdateMode.GameUpdate);
        ShadowActivity.IntentForResult[] choice = new ShadowActivity.IntentForResult[1];
        // The activity first asks for the build by starting CacheActivity for a result with
        // request code 2.
        Host.runUntil(() -> (choice[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 10000);
        assertEquals(2, choice[0].requestCode);
        assertEquals(CacheActivity.class.getName(), choice[0].intent.getComponent().getClassName());

        // CacheActivity is set up from the same intent and Full is clicked. Its result intent is
        // then fed back as the answer to the request.
        CacheActivity cache = Robolectric.buildActivity(CacheActivity.class, choice[0].intent).setup().get();
        cache.findViewById(R.id.full_button).performClick();
        shadowOf(activity).receiveResult(choice[0].intent, Activity.RESULT_OK, shadowOf(cache).getResultIntent());
        waitForDialog(activity, R.string.install_choose_client);

        File storage = Environment.getExternalStorageDirectory();
        // After unpacking, the main obb equals the served file.
        assertEquals(served("mobile/cachegame/src/obb/main.8.com.rockstargames.gtasa.obb"), read(new File(storage, OBB + ".obb")));
        // The merged archive, its parts and the .temp file must all be gone.
        for (String left : new String[]{".7z", ".7z.001", ".7z.004", ".7z.temp"}) {
            assertFalse(left, new File(storage, OBB + left).exists());
        }
        // Data files arrive as served, and the client apk is saved under its fixed file name in
        // Downloads.
        assertEquals(served("mobile/cachegame/data/files/samp.txt"), read(new File(storage, "Android/data/com.rockstargames.gtasa/files/samp.txt")));
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_client.apk");
        assertEquals(served("mobile/apk/samp.apk"), read(apk));
    }

    @Test
    public void launcherUpdateDownloadsTheApkAndOffersTheInstall() throws Exception {
        UpdateActivity activity = start(UpdateActivity.UpdateMode.LauncherUpdate);
        // This mode asks for no build; the test waits only for the install dialog.
        waitForDialog(activity, R.string.install_choose_launcher);
        File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "samp_launcher.apk");
        assertEquals(served("mobile/launcher/app-debug.apk"), read(apk));
    }

    @Test
    public void anOldClientsDataIsSetAsideWholeBeforeItIsUninstalled() throws Exception {
        // The game package is installed at version code 40, so there is a client to uninstall.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.rockstargames.gtasa";
        game.setLongVersionCode(40);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(game);
        // With checkActivities(false), starting an intent that no activity resolves, such as the
        // delete intent here, does not fail.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        File storage = Environment.getExternalStorageDirectory();
        // The _temp folder already holds a file from an earlier run, so the data has to be set
        // aside over a folder that is already there.
        File temp = new File(storage, "Android/data/com.rockstargames.gtasa_temp/files");
        temp.mkdirs();
        Files.write(new File(temp, "left.txt").toPath(), "an earlier run".getBytes(StandardCharsets.UTF_8));
        File data = new File(storage, "Android/data/com.rockstargames.gtasa/files");
        data.mkdirs();
        Files.write(new File(data, "saves.txt").toPath(), "saves".getBytes(StandardCharsets.UTF_8));
        File apk = new File(storage, "samp_client.apk");
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));

        // The service's answer that the client apk is ready to install.
        UpdateActivity activity = start(UpdateActivity.UpdateMode.Undefined);
        // What code 2 with status true and an apkPath makes up the ready reply.
        Message ready = Message.obtain(null, 2);
        ready.getData().putBoolean("status", true);
        ready.getData().putString("apkPath", apk.getPath());
        Field reply = UpdateActivity.class.getDeclaredField("replyMessenger");
        reply.setAccessible(true);
        ((Messenger) reply.get(activity)).send(ready);
        Host.runUntil(() -> true, 100);

        // The uninstall is started as ACTION_DELETE, and by then saves.txt already sits in the
        // _temp folder.
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals("saves", read(new File(temp, "saves.txt")));
    }
}
