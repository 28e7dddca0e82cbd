package unnamed;

import java.util.List;

/**
 * Allows a library/playlist fetch to be bundled with an event to fire when the playlist is loaded. In other words: client code can easily automate
 * actions following a playlist fetch.
 */
public interface VideoListCallback {
    void onVideosLoaded(List<ApiResult> videos);
    /**
     * Delivered before onVideosLoaded, with the server's total row count.
     */
    void onTotalCount(int count);
}
