// Stand-in for the downloader library, which no registry serves: a small working replacement
// with only the members the launcher calls.
package downloader.core;

public interface OnPauseListener {
    void onPause();
}
