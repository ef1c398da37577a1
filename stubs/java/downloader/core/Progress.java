// Stand-in for the downloader library, which no registry serves: a small working replacement
// with only the members the launcher calls.
package downloader.core;

public final class Progress {
    public final long currentBytes;
    public final long totalBytes;

    Progress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
