/*
 * Stand-in for LibVLC (org.videolan.libvlc). The served org.videolan.android:libvlc-all loads its
 * native Android libraries (libvlc.so) when it starts, and those can't load on this host. A media
 * source and the options set on it.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    public final Uri uri;
    public final List<String> options = new ArrayList<>();
    public boolean hardwareDecoder;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    /**
     * force is ignored here; LibVLC's Media uses it in choosing decoder options.
     */
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hardwareDecoder = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }
}
