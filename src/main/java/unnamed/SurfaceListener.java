package unnamed;

import android.view.SurfaceHolder;

/**
 * A listener that receives events related to the playback surface.
 *
 */
public interface SurfaceListener {
  /**
   * Receives the destroyed and created events that BonusSurfaceCallback forwards.
   */
  void onSurfaceDestroyed();

  void onSurfaceCreated(SurfaceHolder holder);
}
