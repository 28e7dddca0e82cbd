/*
 * Stand-in for LibVLC (org.videolan.libvlc), which no registry serves: the video output that the
 * player draws on.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder holder);

    void attachViews();

    void detachViews();
}
