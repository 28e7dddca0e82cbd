/*
 * Stand-in for LibVLC (org.videolan.libvlc). The served org.videolan.android:libvlc-all loads its
 * native Android libraries (libvlc.so) when it starts, and those can't load on this host. A player
 * that decodes nothing. It keeps the media, time, rate and volume it is given and reports Playing
 * when played.
 */
package org.videolan.libvlc;

import android.view.Surface;
import android.view.SurfaceHolder;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    public static class Event extends VLCEvent {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int Buffering = 0x103;
        public static final int Vout = 0x114;
        private final float buffering;
        private final int voutCount;

        public Event(int type, float buffering, int voutCount) {
            super(type);
            this.buffering = buffering;
            this.voutCount = voutCount;
        }

        public float getBuffering() {
            return buffering;
        }

        public int getVoutCount() {
            return voutCount;
        }
    }

    private EventListener listener;
    private Media media;
    private boolean playing;
    private long time;
    private float rate = 1;
    private int volume = 100;
    private Surface surface;
    private final IVLCVout vout = new IVLCVout() {
        @Override public void setVideoSurface(Surface s, SurfaceHolder holder) { surface = s; }
        @Override public void attachViews() { }
        @Override public void detachViews() { }
    };

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
        time = 0;
    }

    /**
     * The only event this stub sends, delivered inside this call; LibVLC also reports buffering,
     * video outputs and end of media.
     */
    public void play() {
        playing = media != null;
        if (playing && listener != null) {
            listener.onEvent(new Event(Event.Playing, 0, surface == null ? 0 : 1));
        }
    }

    public void pause() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Moves only through setTime and setMedia; LibVLC's time advances during playback.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Always 0, where LibVLC gives the media's length in milliseconds.
     */
    public long getLength() {
        return 0;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public int setVolume(int volume) {
        this.volume = volume;
        return 0;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }
}
