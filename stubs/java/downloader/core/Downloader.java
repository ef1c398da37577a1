// Stand-in for the downloader library, which no registry serves: a small working replacement
// with only the members the launcher calls.
package downloader.core;

import android.content.Context;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Downloader {
    static DownloaderConfig config = DownloaderConfig.newBuilder().build();
    static final Set<DownloadRequest> running = ConcurrentHashMap.newKeySet();

    private Downloader() {
    }

    public static void initialize(Context context, DownloaderConfig downloaderConfig) {
        config = downloaderConfig;
    }

    public static Builder download(String url, String dirPath, String fileName) {
        return new Builder(url, dirPath, fileName);
    }

    // Stops every download that is still running.
    public static void cancelAll() {
        for (DownloadRequest request : running) request.cancel();
    }

    public static final class Builder {
        private final String url;
        private final String dirPath;
        private final String fileName;

        Builder(String url, String dirPath, String fileName) {
            this.url = url;
            this.dirPath = dirPath;
            this.fileName = fileName;
        }

        public DownloadRequest build() {
            return new DownloadRequest(url, dirPath, fileName);
        }
    }
}
