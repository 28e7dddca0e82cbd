package unnamed;

import android.view.SurfaceHolder;

/**
 * Callback for interactions with the playback surface.
 *
 */
final class BonusSurfaceCallback implements SurfaceHolder.Callback {
  final VideoPlayer.BonusTracker bonus;
  /**
   * Store parent bonus when creating callback object.
   * 
   * @param bonus the related counter
   */
  BonusSurfaceCallback(VideoPlayer.BonusTracker bonus) {
    this.bonus = bonus;
  }

  @Override
  public void surfaceCreated(final SurfaceHolder holder) {
    String tag = VideoPlayer.TAG;
    // The callback is optional, and with none set the surface events are dropped. It receives the
    // tracker's own surfaceHolder, not the holder argument.
    if (bonus.callback != null) {
      bonus.callback.onSurfaceCreated(bonus.surfaceHolder);
    }
  }

  /**
   * Size and format changes are ignored.
   */
  @Override
  public void surfaceChanged(final SurfaceHolder holder, final int format,
      final int width, final int height) {
    String tag = VideoPlayer.TAG;
  }

  @Override
  public void surfaceDestroyed(final SurfaceHolder holder) {
    String tag = VideoPlayer.TAG;
    if (bonus.callback != null) {
      bonus.callback.onSurfaceDestroyed();
    }
  }
}
