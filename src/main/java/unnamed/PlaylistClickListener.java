package unnamed;

/**
 * Receives the playlist whose card was tapped in PlaylistListController.
 */
public interface PlaylistClickListener {
    void onClick(ApiResult item);
}
