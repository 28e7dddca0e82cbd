/*
 * Callbacks VideoListLoader invokes after loading: total count first, then items.
 */
package unnamed;

import java.util.List;

public interface VideoListListener {
    public void onCountLoaded(int count);

    public void onVideosLoaded(List<MediaItem> videos);
}
