/*
 * Puts two video backends behind one API: below Android M it drives a LibVLC player, otherwise
 * Android's MediaPlayer, and most methods branch on the SDK level. A caller sets contextRef, calls
 * initPlayer, attaches a surface, sets the media URLs and calls loadMedia. Readiness, buffering,
 * media changes, proximity and completion are then pushed to registered PlayerListeners from the
 * LibVLC event handler or from the native prepared and completion callbacks. For the native
 * backend the state field mirrors MediaPlayer's state machine and gates start, seek and rate
 * changes. Quality switches reload the media at the saved position, guarded by changingMedia, and
 * adjustRateForDistance maps a distance to a playback speed.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.VLCEvent;

public class VideoPlayer2 {
    /**
     * States of the Android MediaPlayer state machine, tracked so that the native player is only called in states
     * where the call is valid.
     */
    public enum PlayerState {IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, STOPPED, PLAYBACK_COMPLETE, END, ERROR}
    private final static boolean DEBUG = false;
    private final static String TAG = VideoPlayer2.class.getSimpleName();
    /**
     * Only the native branches and native callbacks write this; on the LibVLC path it stays IDLE.
     */
    public PlayerState state = PlayerState.IDLE;
    public int videoWidth;
    public int videoHeight;
    public MediaPlayer vlcPlayer; // This is the LibVLC player.
    /**
     * Set while a quality change reloads the media; it blocks re-entry into changeQuality, freezes
     * the position getters and rate adjustment, and is cleared when the new media starts (LibVLC
     * Playing event or onPrepared) or on the native error paths.
     */
    public boolean changingMedia;
    public boolean playbackRateEnabled;
    /**
     * True until the first LibVLC Playing event, which then pauses at the saved position and
     * reports onReady; it also decides whether a media change sets playAfterQualityChange.
     */
    public boolean preloadEnabled = true;
    public int qualityLevel = TrainingController.EngineType.DEFAULT.periodMillis;
    public boolean loopEnabled;
    public boolean autoPlay = false;
    public PlayerListener optionsListener;
    public boolean isPlaying;
    public SurfaceHolder surfaceHolder;
    public WeakReference<Context> contextRef;
    /**
     * Static, so one LibVLC instance is shared by all players and is replaced by each initPlayer
     * call below Android M.
     */
    public static LibVLC libVlc; // This is the LibVLC instance.
    private Surface surface;
    private boolean wasBuffering;
    private boolean isBuffering;
    private boolean qualityChanging;
    /**
     * Position in milliseconds that resumeFromSavedPosition seeks to; a negative value turns the
     * seek off.
     */
    private long resumePosition = 1L;
    private int flags = 0;
    QualityMenu.VideoQuality quality;
    private long position;
    private static final int SURFACE_UPDATE = 1; // Message asking to re-apply the surface size
    public android.media.MediaPlayer nativePlayer; // This is Android's native player.
    float speed;
    private List<PlayerListener> listeners = new ArrayList<>();;
    String mediaUrl;
    String hdMediaUrl;
    String lowMediaUrl;
    String videoId;

    /** Weak handler declaration  */
    final PlayerMessageHandler handler = new PlayerMessageHandler(this);
    /** Handler for internal messages  */
    static final class PlayerMessageHandler extends WeakHandler<VideoPlayer2> {
        public PlayerMessageHandler(VideoPlayer2 owner) {
            super(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            // The handler holds the player weakly, so a message that arrives after the player is
            // collected is dropped.
            VideoPlayer2 player = ownerRef.get();
            if(player == null) return;
            switch (msg.what) {
                case SURFACE_UPDATE:
                    if(DEBUG) Log.d(TAG, "changeSurfaceSize " + player.surface + " " + player.surfaceHolder);
                    if(player.surfaceHolder != null) {
                        if(DEBUG) Log.d(TAG, "surfaceHolder before " + player.surfaceHolder.getSurfaceFrame().width() + " " + player.surfaceHolder.getSurfaceFrame().height());
                        // surfaceHolder is set by attachSurface only on the LibVLC path, and while
                        // it is null this message does nothing.
                        player.surfaceHolder.setSizeFromLayout();
                        if(DEBUG) Log.d(TAG, "size should be " + player.videoHeight + " " + player.videoWidth);
                        if(DEBUG) Log.d(TAG, "surfaceHolder after " + player.surfaceHolder.getSurfaceFrame().width() + " " + player.surfaceHolder.getSurfaceFrame().height());
                    }
                    break;
            }
        }
    }
    /** PlayerEventHandler declaration  */
    static final class PlayerEventHandler implements MediaPlayer.EventListener {
        private WeakReference<VideoPlayer2> playerRef;
        @Override
        public void onEvent(VLCEvent event) {
            MediaPlayer.Event mp = (MediaPlayer.Event) event;
            VideoPlayer2 player = playerRef.get();
            switch (mp.type) {
                case MediaPlayer.Event.Vout:

                    if(DEBUG) Log.d(TAG, "Event VOUT " + mp.getVoutCount());
                    break;
                case MediaPlayer.Event.Buffering:
                    if(DEBUG) Log.d(TAG, "Event BUFFERING " + mp.getBuffering() + " | isPlaying " + player.isPlaying + " | isBuffering " + player.isBuffering + " | wasBuffering " + player.wasBuffering);
                     // Buffering start is reported only on the change from not buffering, so a run
                     // of Buffering events fires onBufferingChanged(true) once.
                     if (!player.isBuffering) player.notifyBufferingChanged(true);
                    player.isBuffering = true;
                    // Buffering counts as finished only at 100 percent while playback is
                    // requested; at 100 with isPlaying false, isBuffering stays true.
                    if (mp.getBuffering() >= 100.0 && player.isPlaying) {
                        if(DEBUG) Log.d(TAG, "Buffering complete " + player.isBuffering + " mPlayAfterQualityChange: " + player.playAfterQualityChange);
                        player.isBuffering = false;
                        player.notifyBufferingChanged(false);
                            // On the first completed buffering, unless playAfterQualityChange is
                            // set, the media is reloaded through changeQuality with the current
                            // quality; wasBuffering alternates, so the next completion only clears
                            // it instead of reloading again.
                            if(!player.wasBuffering && !player.playAfterQualityChange){
                                player.wasBuffering = true;
                                player.changeQuality(player.quality);

                            }else {
                                player.wasBuffering = false;
                            }
                    }
                    break;
                case MediaPlayer.Event.Playing:
                    if(DEBUG) Log.d(TAG, "changingmedia is " + player.changingMedia);
                    // A Playing event during a media change marks the change as done and tells
                    // listeners; with preloading off it sets playAfterQualityChange, which stops
                    // later buffering completions from triggering another reload.
                    if(player.changingMedia){
                        player.changingMedia = false;
                        for(PlayerListener listener: player.listeners){
                            listener.onMediaChanged();
                        }
                        if(!player.preloadEnabled){
                            player.playAfterQualityChange = true;
                        }

                    }

                    if(DEBUG) Log.d(TAG, "preloadenable is " + player.preloadEnabled);
                    // Preloading: the first Playing event pauses, seeks to the saved position and
                    // fires onReady, and clearing the flag makes this happen only once.
                    if(player.preloadEnabled){
                        player.preloadEnabled = false;
                        player.pause();
                        player.resumeFromSavedPosition();
                        for(PlayerListener listener: player.listeners){
                            listener.onReady();
                        }
                    }
                    break;
                // End of media goes to every listener without the isPlaying or quality-change
                // checks that the native completion callback makes.
                case MediaPlayer.Event.EndReached:
                    for(PlayerListener l: player.listeners){
                        l.onPlaybackFinished();
                    }
                    break;

            }
        }
        public PlayerEventHandler(VideoPlayer2 owner) {playerRef = new WeakReference<>(owner);}
    }
    /**
     * Created once per player and registered on each new LibVLC player in initPlayer.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventHandler(this);

    /**
     * Creates the backend for the current SDK level; the LibVLC branch needs contextRef to be set
     * first.
     */
    public void initPlayer(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                final ArrayList<String> args = new ArrayList<>();

                // Caching, RTSP-over-TCP and verbose logging options for the LibVLC instance.
                args.add("--file-caching=" + 2000);
                args.add("--rtsp-tcp");
                args.add("-vvv");

                libVlc = new LibVLC(contextRef.get(), args);
                vlcPlayer = new MediaPlayer(libVlc);
                vlcPlayer.setEventListener(eventListener);

            } catch (Exception e){
                e.printStackTrace();
                Toast.makeText(contextRef.get(), "Error creating player!", Toast.LENGTH_LONG).show();
            }
        } else {
            // An existing native player is stopped and reset before it is replaced, so initPlayer
            // can be called again to start over.
            if (nativePlayer != null) {
                nativePlayer.stop();
                nativePlayer.reset();
            }
            nativePlayer = new android.media.MediaPlayer();
            nativePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            nativePlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener(){
                @Override
                public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                    if(DEBUG) Log.d(TAG, "MEDIAPLAYER ERROR " + what + " " + extra);
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener for it.
                    state = PlayerState.ERROR;
                    return true;
                }
            });
            nativePlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer m) {
                // Prepared media seeks to the saved position and starts; a media change keeps it
                // playing and reports onMediaChanged, while a first load is paused again at once
                // and reports onReady, leaving the video ready but stopped.
                state = PlayerState.PREPARED;
                resumeFromSavedPosition();
                m.start();
                state = PlayerState.STARTED;
                if(changingMedia){
                    changingMedia = false;
                    for(PlayerListener listener: listeners){
                        listener.onMediaChanged();
                    }

                }else {
                    m.pause();
                    for(PlayerListener listener: listeners){
                        listener.onReady();
                    }
                }

            }
        });
        nativePlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(android.media.MediaPlayer m)
            {
                // Completion is ignored while a quality change is reloading the stream or when
                // playback was not requested, so the stop and reset of a switch is not taken as
                // the end of the video.
                if(isPlaying && ! qualityChanging) {
                    for (PlayerListener l : listeners) {
                        VideoPlayer2.this.state = PlayerState.PLAYBACK_COMPLETE;
                        l.onPlaybackFinished();
                    }
                }
            }
        });
}
    }

    /**
     * Loads the current media URL, or the HD one when HD quality is selected, into the active player.
     */
    public void loadMedia() {
        // Needs a backend from initPlayer and a mediaUrl; without them it returns without loading
        // anything.
        if(((libVlc == null) && nativePlayer == null) || mediaUrl == null) return;
        String source = mediaUrl;
        // Only HD selects hdMediaUrl; every other quality loads mediaUrl, and lowMediaUrl is not
        // read here.
        if(quality == QualityMenu.VideoQuality.HD) source = hdMediaUrl;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            Media media = new Media(libVlc, Uri.parse(source));
            // LibVLC path: hardware decoding plus per-media caching and clock options, then
            // playback starts at once; the Playing event handles preloading.
            media.setHWDecoderEnabled(true, false);
            media.addOption(":network-caching=" + 300);
            media.addOption(":clock-jitter=0");
            media.addOption(":clock-synchro=0");
            vlcPlayer.setMedia(media);
            isPlaying = true;
            vlcPlayer.play();
        } else {
            if(DEBUG) Log.d(TAG, "STATE = " + state);
            try {
                if(DEBUG) Log.d(TAG, "Created video in state " + state);
                // Each step's failure is caught and logged and the next step still runs, so if
                // setDataSource fails, prepareAsync is still attempted and its
                // IllegalStateException shows the toast.
                nativePlayer.setDataSource(source);
                state = PlayerState.INITIALIZED;
            } catch (IOException e1) {
                e1.printStackTrace();
                if(DEBUG) Log.d(TAG, "Native Player IOException " + e1.getMessage());
            } catch (IllegalStateException e1){
                if(contextRef.get() != null) {
                    Toast.makeText(contextRef.get(), "Error loading media", Toast.LENGTH_LONG).show();
                }
                if(DEBUG) Log.d(TAG, "Native Player IllegalStateException " + e1.getMessage());
            } catch (IllegalArgumentException e1){
                if(DEBUG) Log.d(TAG, "Native Player IllegalArgumentException " + e1.getMessage());
            } catch (SecurityException e1){
                if(DEBUG) Log.d(TAG, "NativePlayer SecurityException " + e1.getMessage());
            }

            try {
                if(DEBUG) Log.d(TAG, "preparingAsync in state " + state);
                // prepareAsync returns at once; the onPrepared listener set in initPlayer does the
                // seek, the start and the listener calls.
                nativePlayer.prepareAsync();
                state = PlayerState.PREPARING;
            } catch (IllegalStateException e1){
                if(contextRef.get() != null) {
                    Toast.makeText(contextRef.get(), "Error loading media", Toast.LENGTH_LONG).show();
                }
                e1.printStackTrace();
                if(DEBUG) Log.d(TAG, "Native Player PREPARE IllegalStateException " + e1.getMessage());
            }
        }
        // For LibVLC this seeks right after play; for the native player the state is PREPARING
        // here, so isPlayableState rejects it and the seek happens in onPrepared instead.
        resumeFromSavedPosition();
    }

    /**
     * Set before a native re-prepare and after a LibVLC media change with preloading off; the
     * LibVLC buffering handler reads it to skip a reload.
     */
    private boolean playAfterQualityChange;

    /**
     * Does nothing unless both surface and holder are non-null and a player exists.
     */
    public void attachSurface(Surface surface, SurfaceHolder holder){
        if(DEBUG) Log.d(TAG, "setSurfaceView " + surface + " " + holder + " " + vlcPlayer);
        if(surface == null) return;
        if(holder == null) return;
        if(((vlcPlayer == null) && nativePlayer == null)) return;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
            // The LibVLC views are detached before the new surface is set and attached again
            // afterwards, and the surface and holder are kept for the SURFACE_UPDATE message.
            final IVLCVout vout = vlcPlayer.getVLCVout();
            vout.detachViews();
            vout.setVideoSurface(surface, holder);
            vout.attachViews();
            this.surface = surface;
            surfaceHolder = holder;

        }else {
            nativePlayer.setDisplay(holder);
            nativePlayer.setSurface(surface);
        }
    }
    /**
     * isPlaying is set before any check, so it reads true even when the native player's state does
     * not allow start and nothing happens.
     */
    public void play(){
        isPlaying = true;
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
             vlcPlayer.play();
         } else {
             if(DEBUG) Log.d(TAG, "TRYING to play NATIVE with state " + state);
                 // These are the MediaPlayer states in which start is valid; in any other state
                 // the call is skipped.
                 if (state == PlayerState.PREPARED ||
                         state == PlayerState.STARTED ||
                         state == PlayerState.PAUSED ||
                         state == PlayerState.PLAYBACK_COMPLETE) {
                     try {
                         nativePlayer.start();
                         state = PlayerState.STARTED;
                     } catch (IllegalStateException em) {
                         if (DEBUG)
                             Log.d(TAG, "Native Player PLAY IllegalStateException " + em.toString());
                     }
                 }
             }
    }

    public void pause(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if(vlcPlayer.isPlaying()){
                    isPlaying = false;
                    vlcPlayer.pause();
                }
        } else{
            // Pausing requires the native player to be actually playing; the position is saved so
            // a later prepare can seek back to it.
            if (nativePlayer.isPlaying() && (state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETE)) {
            isPlaying = false;
            nativePlayer.pause();
            resumePosition = getPositionMillis();
            state = PlayerState.PAUSED;
            }
        }
    }
    public long getPositionMillis() {
        // During a media change the last cached position is returned instead of querying a player
        // that is reloading; getPositionSeconds shares this cache, so the cached value is in the
        // unit of whichever getter stored it last.
        if(changingMedia) return position;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            position = vlcPlayer.getTime();
        } else {
          position = nativePlayer.getCurrentPosition();
        }
        return position;
    }
    public long getPositionSeconds() {
        if(changingMedia) return position;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Integer division truncates: 1999 ms gives 1 second.
            position = vlcPlayer.getTime() / 1000;
        } else {
            position = nativePlayer.getCurrentPosition() / 1000;
        }
        return position;
    }
    public long getDurationSeconds(){
        // The backend is chosen by null check rather than SDK level; the native duration is read
        // only in STARTED, and 0 is returned otherwise, including while paused.
        if(vlcPlayer != null){
            return vlcPlayer.getLength() / 1000;
        }else if(nativePlayer != null) {
            if(state == PlayerState.STARTED){
                return nativePlayer.getDuration() / 1000;
            }
        }
            return 0;
    }
    /**
     * Stores the current backend position in milliseconds, or 0 when that backend's player is
     * null.
     */
    public void saveResumePosition() {
        long curPos = 0;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if(vlcPlayer != null) curPos = vlcPlayer.getTime();
        } else {
            if(nativePlayer != null) curPos = nativePlayer.getCurrentPosition();
        }
        resumePosition = curPos;
    }
    private void resumeFromSavedPosition(){
        if(DEBUG) Log.d(TAG, "resume pos is " + resumePosition);
        // A negative saved position means no seek; LibVLC seeks in any state, while the native
        // player seeks only once it is prepared.
        if (resumePosition < 0) return;

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                vlcPlayer.setTime(resumePosition);
            } else {
                if(DEBUG) Log.d(TAG, "RESUME at state " + state);
                if (isPlayableState()) {
                    if(DEBUG) Log.d(TAG, "seeking in state " + state);
                    nativePlayer.seekTo((int)resumePosition);
                }
            }

    }
    /**
     * Takes milliseconds; on the native player a seek outside the playable states is silently
     * dropped.
     */
    public void seekTo(int newPosition){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            vlcPlayer.setTime(newPosition);
        } else {
            if (isPlayableState()) {
                if(DEBUG) Log.d(TAG, "seeking in state " + state);
                nativePlayer.seekTo(newPosition);
            }
        }
    }

    /**
     * Reports whether a backend object exists, not whether media is loaded; because libVlc is
     * static, this stays true once any player has created one.
     */
    public boolean hasMedia() {
        return libVlc != null || nativePlayer != null;
    }
    private int lastDistance = 0;
    private boolean proximityReached = false;
    /**
     * Turns a distance from the center into a playback rate and reports proximity; a repeated
     * distance, or a call during a media change, is ignored, and lastDistance keeps the unclamped
     * value.
     */
    public void adjustRateForDistance(int distanceFromCenter){
        if(changingMedia || distanceFromCenter == lastDistance) return;
        final double MAX_DISTANCE = -50; // Smaller distances are clamped to this value
        final double MAX_RATE = 2; // Upper bound for the playback rate
        lastDistance = distanceFromCenter;
        if(DEBUG) Log.d(TAG, "Distance Between User and Video = " + lastDistance);
        // Keep the video between the MAX_DISTANCE and center
        if(distanceFromCenter < MAX_DISTANCE){ distanceFromCenter = (int)MAX_DISTANCE; }

        // The rate grows quadratically with the distance
        double percentage = 0.0229;
        double dist = distanceFromCenter;
        double timesTwelve = percentage * dist;
        double sqrt = 0.00006 * dist * dist;
        // Rate = 1 + 0.0229·d + 0.00006·d²: d = 0 gives 1.0, d = 20 gives about 1.48, d = 60 gives
        // 2.59 (capped to 2 below), and d = -50 gives 0.005 (raised to 0.01 below).
        float mFloat = (float) (timesTwelve + sqrt + 1.0);

        if(mFloat >= MAX_RATE) {
            mFloat = (float) MAX_RATE;
        }
        // Never go below .01
        if(mFloat <= .01f) mFloat = .01f;

        // onProximity fires at most once per player because proximityReached is never cleared; the
        // rate first drops to 0.25 or below at d = -37, where it is about 0.235.
        if(mFloat <= 0.25f && !proximityReached){
            proximityReached = true;
            for(PlayerListener l : listeners){
                l.onProximity();
            }
        }

        // The rate is applied only while playback is requested and playbackRateEnabled is set, and
        // only when it differs from the current rate.
        if(isPlaying) {

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if ((vlcPlayer.getRate() != mFloat) && playbackRateEnabled) {
                    vlcPlayer.setRate(mFloat);
                }
            } else {
                // PlaybackParams requires API 23, which this branch guarantees.
                float curRate = nativePlayer.getPlaybackParams().getSpeed();

                // If the rate is different, and the rate is enabled
                if (curRate != mFloat && playbackRateEnabled) {
                    PlaybackParams para = new PlaybackParams();
                    para.allowDefaults();
                    para.setAudioFallbackMode(PlaybackParams.AUDIO_FALLBACK_MODE_DEFAULT);
                    para.setSpeed(mFloat);
                    // Only apply the params outside the idle and stopped states
                    if (state != PlayerState.IDLE &&
                            state != PlayerState.STOPPED) {
                        nativePlayer.setPlaybackParams(para);
                    }
                }
            }
        }
    }

    /**
     * Switches to the given quality and reloads the matching media URL, resuming at the current position.
     * @param q the quality to switch to
     */
    public void changeQuality(QualityMenu.VideoQuality q){
        // Re-entry is refused while a change is in progress; the flag is cleared by the next
        // Playing event or onPrepared, or by the error paths below.
        if(changingMedia) return;
        changingMedia = true;
        this.quality = q;
        String url = mediaUrl;
        if(quality == QualityMenu.VideoQuality.HD) url = hdMediaUrl;
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // LibVLC path: the position is read before the media is swapped and applied after
            // play, and the seek is skipped when that position is not positive.
            vlcPlayer.pause();
            long currentTime = vlcPlayer.getTime();
            // Set up the LibVLC media
            Media media = new Media(libVlc, Uri.parse(url));
            vlcPlayer.setMedia(media);
            vlcPlayer.play();
            if(currentTime > 0)vlcPlayer.setTime(currentTime);
            return;
        }
        // Native path: qualityChanging suppresses the completion callback while the player is
        // stopped, reset and given the new source.
        qualityChanging = true;
        nativePlayer.pause();
        // Save the current position so it can resume later
        saveResumePosition();
        // stop followed by reset returns the player to IDLE, the state in which setDataSource is
        // accepted.
        nativePlayer.stop();
        state = PlayerState.STOPPED;
        nativePlayer.reset();
        state = PlayerState.IDLE;

        if(DEBUG) Log.d(TAG, "Setting quality " + quality);

        // A source that cannot be opened leaves the player in ERROR and clears both flags so that
        // a later change can be tried.
        try {
            nativePlayer.setDataSource(url);
        } catch (IOException e) {
            e.printStackTrace();
            state = PlayerState.ERROR;
            qualityChanging = false;
            changingMedia = false;
            if(contextRef.get() != null) {
                Toast.makeText(contextRef.get(), "Error loading media", Toast.LENGTH_LONG).show();
            }
            return;
        }


        state = PlayerState.INITIALIZED;
        nativePlayer.attachAuxEffect(1);
        try {
            // Set before prepareAsync; onPrepared then seeks to the position saved above, clears
            // changingMedia and keeps playing.
            playAfterQualityChange = true;
            nativePlayer.prepareAsync();
            // Cleared as soon as prepareAsync returns, before preparation has finished.
            qualityChanging = false;
        } catch (IllegalStateException e){
            // Left unprepared; qualityChanging stays set
            changingMedia = false;
        }
    }

    public void addListener(PlayerListener listener){
        listeners.add(listener);
    }
    /**
     * Sends the buffering state to every listener in the order they were registered.
     */
    public void notifyBufferingChanged(boolean status){
        for(PlayerListener listener : listeners){
            listener.onBufferingChanged(status);
        }
    }

    /**
     * The MediaPlayer states in which this class allows seekTo.
     */
    private boolean isPlayableState() {
        return (state == PlayerState.PREPARED ||
                state == PlayerState.STARTED ||
                state == PlayerState.PAUSED ||
                state == PlayerState.PLAYBACK_COMPLETE);
    }
}
