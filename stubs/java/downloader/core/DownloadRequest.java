// Stand-in for the downloader library, which no registry serves: a small working replacement
// with only the members the launcher calls.
package downloader.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// An HTTP GET written to dirPath/fileName on a thread of its own.
public final class DownloadRequest {
    private final String url;
    private final String dirPath;
    private final String fileName;
    private volatile boolean cancelled;
    private OnStartOrResumeListener startListener;
    private OnPauseListener pauseListener;
    private OnCancelListener cancelListener;
    private OnProgressListener progressListener;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    public DownloadRequest setOnStartOrResumeListener(OnStartOrResumeListener listener) {
        startListener = listener;
        return this;
    }

    // Downloads here are never paused, so this listener is never called.
    public DownloadRequest setOnPauseListener(OnPauseListener listener) {
        pauseListener = listener;
        return this;
    }

    public DownloadRequest setOnCancelListener(OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public DownloadRequest setOnProgressListener(OnProgressListener listener) {
        progressListener = listener;
        return this;
    }

    public void start(final OnDownloadListener listener) {
        Downloader.running.add(this);
        new Thread(() -> {
            try {
                if (startListener != null) startListener.onStartOrResume();
                run(listener);
            } finally {
                Downloader.running.remove(this);
            }
        }, "download " + fileName).start();
    }

    void cancel() {
        cancelled = true;
    }

    private void run(OnDownloadListener listener) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(Downloader.config.connectTimeout);
            connection.setReadTimeout(Downloader.config.readTimeout);
            if (connection.getResponseCode() >= 400) {
                listener.onError(new Error(true, false));
                return;
            }
            long total = connection.getContentLengthLong();
            File target = new File(dirPath, fileName);
            target.getParentFile().mkdirs();
            long current = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled) {
                        if (cancelListener != null) cancelListener.onCancel();
                        return;
                    }
                    out.write(buffer, 0, read);
                    current += read;
                    if (progressListener != null) progressListener.onProgress(new Progress(current, total));
                }
            }
            listener.onDownloadComplete();
        } catch (IOException e) {
            listener.onError(new Error(false, true));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
