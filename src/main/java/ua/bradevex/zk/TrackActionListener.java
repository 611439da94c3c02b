/*
 * Callback contract that TrackAdapter casts its context to; index is the adapter position of the
 * clicked row.
 */
package ua.bradevex.zk;

/**
 * The buttons of a list row call back with the row's position.
 */
public interface TrackActionListener {
    void onPlaylistToggle(int index);

    void onDownloadClick(int index);
}
