/*
 * Stand-in for LibVLC (org.videolan.libvlc). The served org.videolan.android:libvlc-all loads its
 * native Android libraries (libvlc.so) when it starts, and those can't load on this host. The video
 * output that the player draws on.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * LibVLC's own interface has many more calls than these three.
 */
public interface IVLCVout {
    void setVideoSurface(Surface surface, SurfaceHolder holder);

    void attachViews();

    void detachViews();
}
