package unnamed;

/**
 * Receives the Playlist whose card was tapped in PlaylistListController.
 */
public interface PlaylistClickListener {
    void onClick(Playlist item);
}
