/*
 * Stand-in for LibVLC (org.videolan.libvlc). The served org.videolan.android:libvlc-all loads its
 * native Android libraries (libvlc.so) when it starts, and those can't load on this host. The calls
 * VideoPlayer2 makes below API 23. A player event of the given type.
 */
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
