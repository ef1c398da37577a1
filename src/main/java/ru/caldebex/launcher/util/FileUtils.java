/*
 * Static helpers for file-system work: creating and recursively deleting directories, reading a
 * stream as UTF-8 text, and copying an app asset to a path. copyAsset relies on copyStream for the
 * byte transfer, while the other methods stand alone. The static fields and the GpuType enum are
 * not read or set by these methods.
 */
package ru.caldebex.launcher.util;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {
    public static File cacheDir = null;
    public static String renderer;
    public static GpuType gpuType;

    public enum GpuType {
        NONE,
        ADRENO,
        POWERVR,
        OTHER
    }

    public static void ensureDir(File dir) {
        if (!dir.exists())
            dir.mkdirs();
    }

    public static void deleteRecursive(File f) {
        // Children are removed first because a directory can only be deleted once it is empty;
        // failed deletions are not reported.
        if (f.isDirectory()) for (File c : f.listFiles()) deleteRecursive(c);

        f.delete();
    }

    // A read error is thrown to the caller, not passed off as the whole text; the stream is closed
    // either way.
    public static String readText(InputStream is) throws IOException {
        StringBuilder result = new StringBuilder();
        try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
            BufferedReader br = new BufferedReader(reader, 8192);
            String str;
            // Every line, the last included, gets a trailing newline, so a stream with lines a and
            // b comes back as a, newline, b, newline.
            while((str = br.readLine()) != null)
                result.append(str).append('\n');
        }
        return result.toString();
    }

    public static boolean copyAsset(AssetManager assetManager,
                                    String fromAssetPath, String toPath) {
        // Both streams are closed also when an exception is thrown midway; the method then
        // returns false.
        try (InputStream in = assetManager.open(fromAssetPath)) {
            // The FileOutputStream below truncates an existing file, so older contents at toPath
            // are replaced.
            new File(toPath).createNewFile();
            try (OutputStream out = new FileOutputStream(toPath)) {
                copyStream(in, out);
                out.flush();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in chunks of up to 1024 bytes until read returns -1; neither stream is closed
        // here, so the caller owns both.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
    }
}
