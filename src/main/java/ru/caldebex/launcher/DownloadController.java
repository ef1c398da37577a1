package ru.caldebex.launcher;

import downloader.core.Downloader;

import ru.caldebex.launcher.storage.FileStorage;
import ru.caldebex.launcher.util.DebugLog;

/**
 * The update downloads' side of the content server.
 */
public final class DownloadController {
    /**
     * One shared instance; the class keeps no state of its own.
     */
    public static final DownloadController instance = new DownloadController();

    // The same setting as FileStorage's base address.
    public String getBaseUrl() {
        // So pointing launcher.content elsewhere moves the downloads along with the lists.
        return FileStorage.instance.getBaseDir();
    }

    public void onDownloadFailed() {
        new DebugLog().warn("Download failed");
    }

    public void cancelDownloads() {
        Downloader.cancelAll();
    }
}
