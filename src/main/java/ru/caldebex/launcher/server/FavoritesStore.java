/*
 * Keeps favorites in one static list, loaded lazily from favorites.txt and reloaded when
 * FileUtils.cacheDir changes. add and remove edit only the list; save rewrites the whole file from
 * it. The public methods synchronize on the class, so a load check and an edit never interleave.
 */
package ru.caldebex.launcher.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.FileUtils;

/**
 * Favorite servers, one "host:port" line each in favorites.txt under FileUtils.cacheDir. The file
 * is read on first use.
 */
public final class FavoritesStore {
    private static final ArrayList<ServerAddress> favorites = new ArrayList<>();
    private static File loadedFrom;

    private static File file() {
        return new File(FileUtils.cacheDir, "favorites.txt");
    }

    private static void load() {
        File file = file();
        // Already loaded for this path, so the in-memory list, with any unsaved edits, stays as it
        // is.
        if (file.equals(loadedFrom)) return;
        loadedFrom = file;
        favorites.clear();
        if (!file.exists()) return;
        try {
            for (String line : FileUtils.readText(new FileInputStream(file)).split("\n")) {
                // lastIndexOf splits at the last colon, so the host keeps any earlier colons.
                // Lines without a colon, or with an empty host, are skipped, which includes blank
                // lines.
                int colon = line.lastIndexOf(':');
                if (colon > 0)
                    favorites.add(new ServerAddress(line.substring(0, colon), Integer.parseInt(line.substring(colon + 1).trim())));
            }
        } catch (IOException | NumberFormatException e) {
            // A bad port ends the loop, so entries before it stay and later lines are lost.
            new DebugLog().warn("cant read favorites: " + e);
        }
    }

    // A copy, so a background query can walk it while the list changes.
    public static synchronized ArrayList<ServerAddress> getAll() {
        load();
        return new ArrayList<>(favorites);
    }

    public static synchronized boolean isFavorite(String host, int port) {
        load();
        for (ServerAddress addr : favorites) {
            if (addr.host.equals(host) && addr.port == port) return true;
        }
        return false;
    }

    public static boolean contains(String host, int port) {
        return isFavorite(host, port);
    }

    public static synchronized void add(String host, int port) {
        load();
        // Duplicates are not checked: adding the same address twice stores two entries.
        favorites.add(new ServerAddress(host, port));
    }

    public static synchronized void remove(String host, int port) {
        load();
        // Walks a copy so removing from favorites doesn't throw ConcurrentModificationException;
        // every matching entry is removed.
        for (ServerAddress addr : new ArrayList<>(favorites)) {
            if (addr.host.equals(host) && addr.port == port) favorites.remove(addr);
        }
    }

    public static synchronized void save() {
        load();
        File file = file();
        FileUtils.ensureDir(file.getParentFile());
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // Writes the host:port form that load parses back.
            for (ServerAddress addr : favorites) out.write(addr.host + ":" + addr.port + "\n");
        } catch (IOException e) {
            new DebugLog().warn("cant save favorites: " + e);
        }
    }
}
