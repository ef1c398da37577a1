/*
 * Mirrors settings.ini in one in-memory Properties table, reloaded whenever FileUtils.cacheDir
 * resolves to a different file. The typed getters and setters all go through get and set, which
 * touch only the table. Nothing reaches disk until save() writes the whole table back. Booleans
 * are stored as "true"/"false" text and ints as decimal text.
 */
package ru.caldebex.launcher.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import ru.caldebex.launcher.util.DebugLog;
import ru.caldebex.launcher.util.FileUtils;

/**
 * The game client's settings, kept as key=value lines in files/SAMP/settings.ini under
 * FileUtils.cacheDir, where the client reads them. The file is read on first use; a value never
 * saved reads as empty, false or 0.
 */
public final class AppSettings {
    /**
     * Holds the values of the file named by loadedFrom only.
     */
    private static final Properties values = new Properties();
    /**
     * Null until first use, so the first call to values() always loads.
     */
    private static File loadedFrom;

    private static File file() {
        // Rebuilt on every call, so a change to FileUtils.cacheDir takes effect on the next
        // access.
        return new File(FileUtils.cacheDir, "files/SAMP/settings.ini");
    }

    private static synchronized Properties values() {
        File file = file();
        // File.equals compares paths; when the path changes, clear drops any unsaved values set
        // for the old file.
        if (!file.equals(loadedFrom)) {
            loadedFrom = file;
            values.clear();
            // A missing file leaves the table empty, so each getter returns its default.
            if (file.exists()) {
                try (InputStream in = new FileInputStream(file)) {
                    values.load(in);
                } catch (IOException e) {
                    // The failure is only logged. loadedFrom is already set, so the file is not
                    // read again until the path changes.
                    new DebugLog().warn("cant read settings: " + e);
                }
            }
        }
        return values;
    }

    /**
     * Going through values() means a save before any get still loads the existing file first, so
     * keys this class never set are kept. Properties.store also writes a timestamp comment line.
     */
    public static synchronized void save() {
        File file = file();
        // Creates files/SAMP first, because FileOutputStream cannot create missing directories.
        FileUtils.ensureDir(file.getParentFile());
        try (OutputStream out = new FileOutputStream(file)) {
            values().store(out, null);
        } catch (IOException e) {
            new DebugLog().warn("cant save settings: " + e);
        }
    }

    private static String get(String key) {
        return values().getProperty(key, "");
    }

    /**
     * String.valueOf turns every type into text, e.g. setServerPort(7777) stores "7777" and a null
     * nickname stores "null".
     */
    private static void set(String key, Object value) {
        values().setProperty(key, String.valueOf(value));
    }

    private static int getInt(String key) {
        try {
            // Unparsable or empty text, e.g. "" or "abc", yields 0.
            return Integer.parseInt(get(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String getNickname() {
        return get("name");
    }

    public static void setNickname(String nickname) {
        set("name", nickname);
    }

    public static String getPassword() {
        return get("password");
    }

    public static void setPassword(String password) {
        set("password", password);
    }

    public static void setServerAddress(String address) {
        set("host", address);
    }

    public static void setServerPort(int port) {
        set("port", port);
    }

    public static boolean isTimestampEnabled() {
        // parseBoolean gives true only for "true", ignoring case; any other text, including "", is
        // false.
        return Boolean.parseBoolean(get("timestamp"));
    }

    public static void setTimestampEnabled(boolean enabled) {
        set("timestamp", enabled);
    }

    public static boolean isDisplayFpsEnabled() {
        return Boolean.parseBoolean(get("fps_display"));
    }

    public static void setDisplayFpsEnabled(boolean enabled) {
        set("fps_display", enabled);
    }

    public static boolean isVoiceEnabled() {
        return Boolean.parseBoolean(get("voice"));
    }

    public static void setVoiceEnabled(boolean enabled) {
        set("voice", enabled);
    }

    public static boolean isFastConnectEnabled() {
        return Boolean.parseBoolean(get("fast_connect"));
    }

    public static void setFastConnectEnabled(boolean enabled) {
        set("fast_connect", enabled);
    }

    public static boolean isModifyModeEnabled() {
        return Boolean.parseBoolean(get("modify_mode"));
    }

    public static void setModifyModeEnabled(boolean enabled) {
        set("modify_mode", enabled);
    }

    public static boolean isSystemKeyboardEnabled() {
        return Boolean.parseBoolean(get("system_keyboard"));
    }

    public static void setSystemKeyboardEnabled(boolean enabled) {
        set("system_keyboard", enabled);
    }

    public static int getFpsLimit() {
        return getInt("fps_limit");
    }

    public static void setFpsLimit(int limit) {
        set("fps_limit", limit);
    }

    public static int getChatStrings() {
        return getInt("chat_strings");
    }

    public static void setChatStrings(int strings) {
        set("chat_strings", strings);
    }
}
