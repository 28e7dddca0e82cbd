/*
 * Hosts a ride: the video player, the chart, dashboard and map fragments, and an optional camera
 * fragment. onCreate builds ActivityMode, gives it the player and the fragments, and starts a
 * one-second background check and the video info load. rideListener receives ActivityMode's
 * callbacks and keeps the last status, which the start/pause button and onDestroy read. The
 * SurfaceHolder callbacks hand the video the main surface, or a second screen's surface while one
 * exists. onDestroy pauses a running ride before it releases the timer, the listener, the trackers
 * and the native player.
 */
package com.jalrilia.trainingapps.helper.activity.play;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;

import java.lang.ref.WeakReference;
import java.util.Timer;

import unnamed.ActivityMode;
import unnamed.ActivityTracker;
import unnamed.BitGymCardioHostFragment;
import unnamed.ChartFragment;
import unnamed.DashboardFragment;
import unnamed.DataPoint;
import unnamed.DistanceData;
import unnamed.MapTypeCancelListener;
import unnamed.MapTypeHybridListener;
import unnamed.MapTypeRoadListener;
import unnamed.MapTypeSatelliteListener;
import unnamed.MapTypeTerrainListener;
import unnamed.MediaItem;
import unnamed.QualityMenu;
import unnamed.R;
import unnamed.ReadingSink;
import unnamed.RouteMap;
import unnamed.SurfaceListener;
import unnamed.Trainer;
import unnamed.TrainerTypeDialog;
import unnamed.TrainingController;
import unnamed.TypeSelectionListener;
import unnamed.VideoInfoTask;
import unnamed.VideoPlayer;
import unnamed.VideoPlayer2;
import unnamed.WorkoutListener;
import unnamed.WorkoutTracker;

/**
 * The ride screen: plays a video while the rider rides it on the connected equipment, with the
 * dashboard, the elevation chart and the route map, and records the ride. ActivityMode runs it;
 * this screen hosts its views and answers its callbacks.
 */
public class PlayActivity extends Activity implements SurfaceHolder.Callback, SurfaceListener {

    /** The result that makes the screen that started this one show the training log. */
    public static final int RESULT_TRAINING_LOG = 3;

    /**
     * Created in onCreate. Every other member reaches the ride state through it.
     */
    public ActivityMode training;
    /**
     * Updated on the UI thread on each tracker tick and released in onDestroy.
     */
    public VideoPlayer bonusTracker;
    /**
     * Holds the main surface while it exists and is null after surfaceDestroyed, so
     * onSurfaceDestroyed never hands back a dead surface.
     */
    private SurfaceHolder surfaceHolder;
    private TextView statusView;
    private Button startButton;
    /**
     * The last status ActivityMode reported. It is null until the first onStatusChanged.
     */
    private TrainingController.TrainingStatus status;
    /**
     * Starts at -1, which no level matches, so the first level reported is always shown.
     */
    private int powerLevel = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        // The extras must hold the video parcel. The other keys fall back to defaults.
        Bundle extras = getIntent().getExtras();
        MediaItem video = extras.getParcelable("com.jalrilia.trainingapps.api.Video");
        TrainingController.TrainingMode mode = extras.getBoolean("AutoPlay", false)
                ? TrainingController.TrainingMode.AUTO_PLAY : TrainingController.TrainingMode.DEFAULT;

        // Instance field initializers run when the activity is constructed, before onCreate, so
        // rideListener is already set here.
        training = new ActivityMode(rideListener);
        training.context = this;
        training.setMode(mode);
        // -1 means no resume position was passed.
        training.resumePosition = extras.getLong("com.jalrilia.trainingapps.api.Video.ActivityResume", -1);
        training.activityDatabase = new ActivityTracker(this, false, mode);
        VideoPlayer2 player = new VideoPlayer2();
        player.contextRef = new WeakReference<android.content.Context>(this);
        player.playbackRateEnabled = mode != TrainingController.TrainingMode.SHOWCASE;
        player.initPlayer();
        // Player status events go to ActivityMode through its statusListener.
        player.addListener(training.statusListener);
        training.player = player;
        training.playbackSetup = new QualityMenu(this, player);

        training.statsFragment = new ChartFragment();
        training.statsFragment.listener = training.layoutListener;
        training.summary.context = this;
        training.dashboardFragment = new DashboardFragment();
        // Dashboard, stats and the tracker all share the mode chosen from the AutoPlay extra.
        training.dashboardFragment.displayMode = mode;
        training.mapFragment = MapFragment.newInstance();
        training.activityStats.init(this);
        training.activityStats.mode = mode;
        FragmentTransaction transaction = getFragmentManager().beginTransaction()
                .add(R.id.chartContainer, training.statsFragment).add(R.id.dashboardContainer, training.dashboardFragment);
        // The map shows only where Google Play services can draw it; it calls RouteMap.onMapReady.
        if (MapsInitializer.initialize(this) == ConnectionResult.SUCCESS) {
            transaction.add(R.id.mapContainer, training.mapFragment);
        }
        // A camera machine's readings come from the front camera, which this screen then hosts.
        Trainer primary = training.deviceManager.primary;
        if (primary != null && Trainer.isBitgymType(primary.getTrainerType())) {
            BitGymCardioHostFragment camera = new BitGymCardioHostFragment();
            // Trainers of the camera type also implement ReadingSink, so the camera fragment feeds
            // its readings straight into the primary trainer.
            camera.sink = (ReadingSink) primary;
            transaction.add(R.id.cameraContainer, camera);
        }
        // All fragments are added in one transaction. The map is included only when the maps check
        // above succeeded.
        transaction.commit();
        // RouteMap (activityStats) receives the map when it is ready. Until then its map field
        // stays null, which showMapTypes checks.
        training.mapFragment.getMapAsync(training.activityStats);

        bonusTracker = new VideoPlayer(this, training);
        bonusTracker.messageListener = rideListener;
        bonusTracker.surfaceListener = this;
        bonusTracker.popupParent = (FrameLayout) findViewById(R.id.playRoot);
        statusView = (TextView) findViewById(R.id.tvTrainingStatus);
        startButton = (Button) findViewById(R.id.btStartPause);
        ((SurfaceView) findViewById(R.id.videoSurface)).getHolder().addCallback(this);

        // Equipment profile changes go to ActivityMode's viewListener. onDestroy clears this
        // again.
        training.deviceManager.setProfileListener(training.viewListener);
        // While the video loads, notes whether the rider left the app; loading complete stops it.
        training.countdownTimer = new Timer();
        training.backgroundCheckTask = training.new BackgroundCheckTask();
        // First run after 1 s, then every second until cancelCountdown.
        training.countdownTimer.schedule(training.backgroundCheckTask, 1000, 1000);
        // Loads the video's info by title in the background. Its results come back through
        // ActivityMode's videoListener.
        training.dataLoader = new VideoInfoTask(training.videoListener, this, video.title);
        training.dataLoader.execute();
    }

    /** The start/pause button: starts a ready ride, pauses a running one and continues a paused one. */
    public void onStartPauseClick(View view) {
        // Any status other than STARTED, including null before the first status arrives, goes to
        // viewListener.onStatusChanged, which starts or continues the ride.
        if (status == TrainingController.TrainingStatus.STARTED) {
            training.pause();
        } else {
            training.viewListener.onStatusChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.menuMapType, Menu.NONE, R.string.play_map_type);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuMapType) {
            showMapTypes();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Road, satellite, terrain or hybrid: the map shows the choice, which later rides keep. */
    private void showMapTypes() {
        // RouteMap keeps the chosen type and, once ready, the map itself.
        final RouteMap routeMap = training.activityStats;
        TrainerTypeDialog types = new TrainerTypeDialog(this, routeMap.mapType, new TypeSelectionListener() {
            @Override
            public void onTypeSelected(int type) {
                // Stored even when the map is not ready yet, so the dialog reopens on this choice.
                routeMap.mapType = type;
                if (routeMap.map != null) {
                    // map is null until onMapReady, so the choice is applied only when the map
                    // exists.
                    routeMap.map.setMapType(RouteMap.toMapType(type));
                }
                // The stored ids are the map's layer types.
                PreferenceManager.getDefaultSharedPreferences(PlayActivity.this).edit()
                        .putInt("preference_map_type", RouteMap.toMapType(type)).apply();
            }
        });
        // The dialog's own layout. The four listeners pass the tapped type to the
        // TrainerTypeDialog.
        View view = getLayoutInflater().inflate(R.layout.dialog_map_type, null);
        view.findViewById(R.id.mapTypeRoad).setOnClickListener(new MapTypeRoadListener(types));
        view.findViewById(R.id.mapTypeSatellite).setOnClickListener(new MapTypeSatelliteListener(types));
        view.findViewById(R.id.mapTypeTerrain).setOnClickListener(new MapTypeTerrainListener(types));
        view.findViewById(R.id.mapTypeHybrid).setOnClickListener(new MapTypeHybridListener(types));
        // The TrainerTypeDialog keeps the shown dialog, and cancelling goes through
        // MapTypeCancelListener.
        types.dialog = new AlertDialog.Builder(this).setTitle(R.string.play_map_type).setView(view)
                .setOnCancelListener(new MapTypeCancelListener(types)).show();
    }

    @Override
    protected void onDestroy() {
        // A running ride is paused first, so it stops before the timer and the trackers are torn
        // down.
        if (status == TrainingController.TrainingStatus.STARTED) {
            training.pause();
        }
        training.cancelCountdown();
        // Detaches so the device manager no longer calls into this destroyed screen.
        training.deviceManager.setProfileListener(null);
        bonusTracker.release();
        training.activityDatabase.stop();
        // The native player may not exist, so it is released only when set.
        if (training.player.nativePlayer != null) {
            training.player.nativePlayer.release();
        }
        super.onDestroy();
    }

    // The video surface

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        // The main surface is handed over with false. The second screen's paths below pass true.
        training.setPlayerSurface(holder.getSurface(), holder, false);
    }

    /** Lays the dashboard, chart and map out for the orientation and sizes the video to the surface. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Passes the current orientation and the surface's new size. The last two arguments are
        // always 0 and false here.
        training.onOrientationChange(getResources().getConfiguration().orientation, width, height, 0, false);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    // The second screen's surface takes the video while it exists

    @Override
    public void onSurfaceCreated(SurfaceHolder holder) {
        training.setPlayerSurface(holder.getSurface(), holder, true);
    }

    @Override
    public void onSurfaceDestroyed() {
        // When the second screen's surface goes away, the video returns to the main surface if
        // that still exists.
        if (surfaceHolder != null) {
            training.setPlayerSurface(surfaceHolder.getSurface(), surfaceHolder, true);
        }
    }

    /** ActivityMode's callbacks, on the tick timer's thread as well as on the UI thread. */
    public final WorkoutListener rideListener = new WorkoutListener() {

        @Override
        public void onStatusChanged(final TrainingController.TrainingStatus status) {
            PlayActivity.this.status = status;
            if (status == TrainingController.TrainingStatus.FINISH) {
                // A finished ride sets result 3 now, so whenever the screen closes, the starter
                // shows the training log.
                PlayActivity.this.setResult(RESULT_TRAINING_LOG);
            }
            // This callback can come from the tick timer's thread, so the views are changed on the
            // UI thread.
            PlayActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(status.name());
                    // The button reads "pause" only while STARTED and "start" in every other
                    // status.
                    startButton.setText(status == TrainingController.TrainingStatus.STARTED ? R.string.play_pause : R.string.play_start);
                }
            });
        }

        /** An unfinished ride of this video: offers to continue it or to start a new one. */
        @Override
        public void onWorkoutSaved(TrainingController.TrainingMode mode, String date, String remainingKm, String time,
                int kinos, int avgPower) {
            // The message is filled with the saved ride's date and kinos. The other arguments are
            // not shown.
            new AlertDialog.Builder(PlayActivity.this).setTitle(R.string.play_resume_title)
                    .setMessage(PlayActivity.this.getString(R.string.play_resume_message, date, kinos))
                    .setPositiveButton(R.string.play_resume, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continues the saved ride from the record ActivityMode found.
                            training.resumeFromPosition(training.resumeRecord.id);
                        }
                    })
                    .setNegativeButton(R.string.play_new_ride, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discards the offer and readies a fresh ride instead.
                            training.setTrainingStatus(TrainingController.TrainingStatus.READY_TO_START);
                        }
                    }).show();
        }

        /** No unfinished ride to offer: the ride can start. */
        @Override
        public void onModeChanged(TrainingController.TrainingMode newMode) {
            training.setTrainingStatus(TrainingController.TrainingStatus.READY_TO_START);
        }

        @Override
        public void onTrackerUpdate(WorkoutTracker tracker, float deltaSeconds) {
            // Ticks arrive on the timer thread, and bonusTracker's views must change on the UI
            // thread.
            PlayActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bonusTracker.update();
                }
            });
        }

        @Override
        public void onMessage(final String textToShow) {
            PlayActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusView.setText(textToShow);
                }
            });
        }

        @Override
        public void onNamedMessage(String messageId, String messageText) {
            // The id is ignored and only the text is shown.
            onMessage(messageText);
        }

        @Override
        public void onWorkoutStart() {
        }

        /** Without an equipment profile the ride can't start: the screen says what to do. */
        @Override
        public void onStateChanged(TrainingController.ProfileState state) {
            if (state == TrainingController.ProfileState.NO_PROFILE) {
                // Only NO_PROFILE shows a message. Other profile states change nothing on this
                // screen.
                onMessage(getString(R.string.popup_no_profile));
            }
        }

        /** The route is in the chart now: it is built once its container is there too. */
        @Override
        public void onDataLoaded(DistanceData[] distanceData, DataPoint[] dataPoints) {
            // Passes ActivityMode's mode to the summary now that the route data exists.
            training.summary.setMode(training.mode);
        }

        @Override
        public void onSessionLoaded(MediaItem media) {
            // The screen title becomes the media's summary text.
            PlayActivity.this.setTitle(media.summary);
        }

        @Override
        public void onLockChanged(boolean isLocked) {
        }

        @Override
        public void onTypeChanged(TrainingController.PowerState type) {
        }

        @Override
        public void onPausedChanged(boolean isPaused) {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onReset() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onWorkoutStop() {
        }

        /** A ride whose session row could not be written stays STARTING: the screen says why. */
        @Override
        public void onActivityOpened(boolean opened) {
            if (!opened) {
                // Only a failed open shows a message. A successful open shows nothing here.
                onMessage(getString(R.string.play_not_recorded));
            }
        }

        @Override
        public void onPositionJump() {
        }

        @Override
        public void onBufferingChanged(boolean buffering) {
            // Buffering shows the loading text. When buffering ends, the status name comes back,
            // unless no status has arrived yet, in which case the loading text stays.
            if (buffering) {
                onMessage(getString(R.string.loading));
            } else if (status != null) {
                onMessage(status.name());
            }
        }

        /** Equipment the app can't set: the rider is told the level that the route asks for. */
        @Override
        public void onPowerZoneChanged(int level) {
            // Repeats of the same level are ignored. For example, levels 5, 5, 6 give two
            // messages.
            if (level != powerLevel) {
                powerLevel = level;
                onMessage(getString(R.string.play_level, level));
            }
        }
    };
}
