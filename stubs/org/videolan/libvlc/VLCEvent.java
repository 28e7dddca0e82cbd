/*
 * Stand-in for LibVLC (org.videolan.libvlc), which no registry serves: the calls VideoPlayer2 makes
 * below API 23. A player event of the given type.
 */
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
