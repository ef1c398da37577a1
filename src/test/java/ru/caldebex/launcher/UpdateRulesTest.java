/*
 * Calls the update rules of UpdateService one at a time on a service built by Robolectric, with
 * files written under the emulated external storage. The rules covered are: which game build the
 * files on the device match, which files must be fetched, how that list becomes archive downloads,
 * when the game needs updating, and how archives are unpacked. Private steps are reached through
 * reflection. Tests that call build-dependent steps set the static UpdateService.gameType first.
 */
package ru.caldebex.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.caldebex.launcher.UpdateActivity.GameType;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {
    /**
     * These paths are relative to the external storage root. MAIN and PATCH are file names without
     * extension, to which .obb or .7z is added.
     */
    private static final String OBB_DIR = "Android/obb/com.rockstargames.gtasa/";
    private static final String MAIN = "main.8.com.rockstargames.gtasa";
    private static final String PATCH = "patch.8.com.rockstargames.gtasa";
    private UpdateService service;
    private File storage;

    @Before
    public void create() {
        // create() runs the service's onCreate before the tests call its methods directly.
        service = Robolectric.buildService(UpdateService.class).create().get();
        storage = Environment.getExternalStorageDirectory();
    }

    /**
     * Writes the text as UTF-8 and creates missing folders. For the ASCII strings used here, a
     * file's size in bytes equals its text length, which the size checks rely on.
     */
    private File write(String path, String text) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(storage, path).toPath()), StandardCharsets.UTF_8);
    }

    // A .7z archive whose entries each hold their own name.
    private File archive(String path, String... names) throws Exception {
        File archive = new File(storage, path);
        archive.getParentFile().mkdirs();
        try (SevenZOutputFile out = new SevenZOutputFile(archive)) {
            for (String name : names) {
                SevenZArchiveEntry entry = new SevenZArchiveEntry();
                entry.setName(name);
                out.putArchiveEntry(entry);
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return archive;
    }

    /**
     * Takes arguments in pairs of name and size and turns each pair into a JSON object of type
     * file. The size stays a string, and an odd argument count throws at nameAndSize[i + 1].
     */
    private static JSONArray files(String... nameAndSize) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < nameAndSize.length; i += 2) {
            list.put(new org.json.JSONObject().put("type", "file").put("name", nameAndSize[i]).put("size", nameAndSize[i + 1]));
        }
        return list;
    }

    @Test
    public void gameTypeIsTheBuildWhoseObbFilesAllMatch() throws Exception {
        // Full lists a 10-byte main file and a 3-byte patch file; Lite lists a 4-byte main file.
        JSONArray full = files(MAIN + ".obb", "10", "patch.8.com.rockstargames.gtasa.obb", "3");
        JSONArray lite = files(MAIN + ".obb", "4");
        // With no obb files present, neither build matches.
        assertEquals(GameType.None, service.detectGameType(full, lite));
        write(OBB_DIR + MAIN + ".obb", "lite");
        // "lite" is 4 bytes, so the main file now fits Lite.
        assertEquals(GameType.Lite, service.detectGameType(full, lite));
        write(OBB_DIR + MAIN + ".obb", "full build");
        // "full build" is 10 bytes, so the main file fits Full, but with the patch still missing
        // the answer is None: every file of a build must match.
        assertEquals(GameType.None, service.detectGameType(full, lite));
        write(OBB_DIR + "patch.8.com.rockstargames.gtasa.obb", "abc");
        // Adding the 3-byte patch completes Full.
        assertEquals(GameType.Full, service.detectGameType(full, lite));
    }

    @Test
    public void missingAndWrongSizedFilesAreQueuedThroughFolders() throws Exception {
        // good.txt has the listed 5 bytes and is not queued. stale.txt has 3 of 5 bytes and
        // new.txt is absent, so both are queued in listing order. The dir entry's name becomes a
        // folder in each path.
        write("Android/data/com.rockstargames.gtasa/files/good.txt", "12345");
        write("Android/data/com.rockstargames.gtasa/files/stale.txt", "123");
        JSONArray tree = new JSONArray().put(new org.json.JSONObject().put("type", "dir").put("name", "files")
                .put("data", files("good.txt", "5", "stale.txt", "5", "new.txt", "1")));
        // With the build set to None, the one-byte main file named in both obb listings is left
        // out of the queue, as the expected list shows.
        UpdateService.gameType = GameType.None;
        service.collectMissingFiles(tree, files(MAIN + ".obb", "1"), files(MAIN + ".obb", "1"));
        assertEquals(Arrays.asList("/Android/data/com.rockstargames.gtasa/files/stale.txt", "/Android/data/com.rockstargames.gtasa/files/new.txt"),
                service.downloadQueue);
    }

    @Test
    public void downloadListFetchesArchivesAndSplitsTheFullMainArchive() throws Exception {
        // buildDownloadList is private. Its result is read back from downloadQueue after the call.
        Method build = UpdateService.class.getDeclaredMethod("buildDownloadList");
        build.setAccessible(true);
        String main = "/" + OBB_DIR + MAIN + ".obb";
        String patch = "/" + OBB_DIR + "patch.8.com.rockstargames.gtasa.obb";
        String data = "/Android/data/com.rockstargames.gtasa/files/a.txt";

        // For Full, the main obb is fetched as four .7z parts, .001 to .004. The patch comes as a
        // single .7z and the data file as it is, all in queue order.
        UpdateService.gameType = GameType.Full;
        service.downloadQueue = new ArrayList<>(Arrays.asList(main, patch, data));
        build.invoke(service);
        String parts = main.replace(".obb", ".7z");
        assertEquals(Arrays.asList(parts + ".001", parts + ".002", parts + ".003", parts + ".004", patch.replace(".obb", ".7z"), data),
                service.downloadQueue);

        // With a merged main .7z already on the device, no parts are queued; the queue holds the
        // .7z path alone.
        write(OBB_DIR + MAIN + ".7z", "merged before");
        service.downloadQueue = new ArrayList<>(Arrays.asList(main));
        build.invoke(service);
        assertEquals(Arrays.asList(parts), service.downloadQueue);

        // The Lite main obb comes as a single .7z even with no merged file present, so the split
        // into parts is tied to the Full build.
        UpdateService.gameType = GameType.Lite;
        new File(storage, OBB_DIR + MAIN + ".7z").delete();
        service.downloadQueue = new ArrayList<>(Arrays.asList(main));
        build.invoke(service);
        assertEquals(Arrays.asList(parts), service.downloadQueue);
    }

    @Test
    public void gameUpdateIsNeededUnlessTheInstalledVersionMatches() {
        // hasGameUpdate compares updateVersionCode with the installed game's long version code. No
        // install, or 99 against 100, means an update is needed; an equal 100 means none.
        service.updateVersionCode = 100;
        assertTrue(service.hasGameUpdate());
        PackageInfo game = new PackageInfo();
        game.packageName = "com.rockstargames.gtasa";
        game.setLongVersionCode(99);
        shadowOf(service.getPackageManager()).installPackage(game);
        assertTrue(service.hasGameUpdate());
        game.setLongVersionCode(100);
        shadowOf(service.getPackageManager()).installPackage(game);
        assertFalse(service.hasGameUpdate());
    }

    @Test
    public void archiveEntriesThatWouldLeaveTheirFolderAreSkipped() throws Exception {
        // unzipArchive receives the target folder with a trailing separator. Of the two entries,
        // only inside.txt stays within that folder.
        File archive = archive(OBB_DIR + "test.7z", "../outside.txt", "inside.txt");
        File dir = archive.getParentFile();
        Method unzip = UpdateService.class.getDeclaredMethod("unzipArchive", String.class, String.class);
        unzip.setAccessible(true);
        unzip.invoke(service, dir.getPath() + File.separator, archive.getPath());
        // Each entry holds its own name, so this content proves the file came out of the archive.
        assertEquals("inside.txt", read(OBB_DIR + "inside.txt"));
        // ../outside.txt would land in the obb folder's parent; its absence shows the entry was
        // skipped.
        assertFalse(new File(dir.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void unpackingReplacesOnlyWhatCameAndKeepsAndReportsADamagedArchive() throws Exception {
        // A full build where only the patch changed: no main archive parts came, so the main data
        // stays.
        Method unpack = UpdateService.class.getDeclaredMethod("mergeAndUnpack");
        unpack.setAccessible(true);
        UpdateService.gameType = GameType.Full;
        write(OBB_DIR + MAIN + ".obb", "main data");
        File patch = archive(OBB_DIR + PATCH + ".7z", PATCH + ".obb");
        // Only the patch archive is listed as downloaded, so mergeAndUnpack unpacks the patch obb,
        // keeps the main obb as it was, and deletes the patch archive afterwards.
        service.downloadedFiles = new ArrayList<>(Arrays.asList(patch.getPath()));
        unpack.invoke(service);
        assertEquals("main data", read(OBB_DIR + MAIN + ".obb"));
        assertEquals(PATCH + ".obb", read(OBB_DIR + PATCH + ".obb"));
        assertFalse(patch.exists());

        // An archive that can't be unpacked stays for another try, and the client hears of the
        // failure (9) instead of going on to the client apk, which the content server has.
        Host.startServers();
        // This overwrites the same path as the patch archive above with bytes that do not form a
        // 7z archive.
        write(OBB_DIR + PATCH + ".7z", "not an archive");
        List<Integer> replies = new ArrayList<>();
        // The handler records each reply's what code on the main looper.
        service.clientMessenger = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(msg.what)));
        service.downloadQueue = new ArrayList<>(Arrays.asList("/" + OBB_DIR + PATCH + ".obb"));
        // updateGameData starts from a queue naming the patch obb. The failure reply must come
        // within the 2000 passed to runUntil, and the broken .7z must still exist afterwards.
        service.updateGameData();
        Host.runUntil(() -> replies.contains(9), 2000);
        assertTrue(patch.exists());
    }
}
