/*
 * Tells the VideoPlayer to update its presentation whenever the media router reports that a
 * route's presentation display changed.
 */
package unnamed;

import android.media.MediaRouter;

public final class RouteCallback extends MediaRouter.SimpleCallback {
  final VideoPlayer player;

  public RouteCallback(VideoPlayer player) {
    this.player = player;
  }

  @Override
  public final void onRoutePresentationDisplayChanged(final MediaRouter router,
      final MediaRouter.RouteInfo info) {
    String tag = VideoPlayer.TAG;
    new StringBuilder("onRoutePresentationDisplayChanged: info=").append(info);
    player.updatePresentation();
  }
}
