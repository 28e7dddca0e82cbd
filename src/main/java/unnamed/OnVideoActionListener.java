/*
 * Receives taps from video list cards: expand, profile, segments and item selection.
 */
package unnamed;

public interface OnVideoActionListener {
    void onVideoExpanded(int videoIndex);

    void onShowProfile(String premium);

    void onShowSegments(String premium);

    void onClick(MediaItem item);
}
