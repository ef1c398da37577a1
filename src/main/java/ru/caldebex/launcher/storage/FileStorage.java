package ru.caldebex.launcher.storage;

import android.content.Context;

import java.io.File;

import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.FileUtils;

/**
 * Where the server lists and game files are fetched from, and the HTTP cache of those requests.
 */
public final class FileStorage {
    public static final FileStorage instance = new FileStorage();

    // The content server's base address, ending in "/". One setting for the lists and the
    // downloads; it points at this machine unless the launcher.content property says otherwise.
    public String getBaseDir() {
        // Read on each call, so a property set after start still takes effect.
        return System.getProperty("launcher.content", "http://127.0.0.1:8080/");
    }

    // Empties Volley's disk cache (the "volley" folder in the app's cache dir), so a retry asks
    // the server again.
    public void clearCache() {
        try {
            // Reflection reaches the running Application, since this class holds no Context.
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            File[] entries = new File(app.getCacheDir(), "volley").listFiles();
            // listFiles gives null when the folder is absent, so an empty cache is left as it is.
            if (entries != null) for (File entry : entries) FileUtils.deleteRecursive(entry);
        } catch (ReflectiveOperationException e) {
            new DebugLog().warn("cant clear cache: " + e);
        }
    }
}
