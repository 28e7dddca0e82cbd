/*
 * Stand-in for LibVLC (org.videolan.libvlc). The served org.videolan.android:libvlc-all loads its
 * native Android libraries (libvlc.so) when it starts, and those can't load on this host. The
 * library instance, made from the app's context and options.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;

public class LibVLC {
    public final Context context;
    public final ArrayList<String> options;

    /**
     * Only stores its arguments; LibVLC's constructor starts a native instance.
     */
    public LibVLC(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }
}
