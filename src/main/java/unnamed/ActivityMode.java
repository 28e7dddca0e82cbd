/*
 * Runs one training ride tied to a video. Three asynchronous loaders fetch the video metadata, the
 * playback URLs and the route data. Their completions are counted, and the ride is offered for
 * resume or marked ready only once the player has also reported ready. While the ride runs, a
 * fixed-period timer calls onTick, which updates the workout tracker, drives the trainer's slope
 * or power zone and the playback rate, and stores a sensor row on whole seconds. Equipment events
 * from viewListener start, resume or pause the ride, and each change of state goes through
 * setTrainingStatus, which notifies the listener. Pausing and finishing write the elapsed time and
 * the video time to the activity tracker.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.maps.MapFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.TrainingController.EngineType;
import unnamed.TrainingController.PowerState;
import unnamed.TrainingController.ProfileState;
import unnamed.TrainingController.TrainingMode;
import unnamed.TrainingController.TrainingStatus;

public class ActivityMode {

	private static final String TAG = ActivityMode.class.getSimpleName();

	private final float defaultScale = 1.0f;
	private final float specificHeat = 4.18f;
	private final float gravity = 9.81f;

	/**
	 * Lap index. It is derived in onTick from the progress percent and restored from the saved
	 * session data on resume.
	 */
	public int currentStep;
	public boolean flagG;
	public boolean paused;
	public boolean pausedEquipment;
	public AudioManager audioManager;
	/**
	 * Whole second of the previous tick. Work that must happen once per second runs only when a
	 * tick's second exceeds this value.
	 */
	private int lastElapsedSecond;
	/**
	 * Sum of the tracker speed, added once per whole second in onTick.
	 */
	public long totalDistance;
	private boolean surfaceReady;
	public float powerRatio;

	private ProfileState profileStatus = ProfileState.NO_PROFILE;
	private PowerState powerStatus = PowerState.NO_ADDITIONAL_POWER;
	private ApiClient settings = ApiClient.getInstance();
	public ActivityTracker activityDatabase;
	public Context context = null;
	public MediaItem videoInfo = null;
	/**
	 * Id of an activity to reopen once loading completes. onLoadComplete resumes it only when the
	 * value is above zero, so -1 means none.
	 */
	public long resumePosition = -1;

	public TrainingMode mode = TrainingMode.SHOWCASE;

	private WorkoutListener callbacks = null;
	public VideoInfoTask dataLoader = null;
	public VideoUrlTask mediaLoader = null;
	public TrainingDataTask trackLoader = null;
	public MapFragment mapFragment = null;
	public ChartFragment statsFragment = null;
	public DashboardFragment dashboardFragment = null;
	public VideoPlayer2 player = null;
	public RouteMap activityStats = new RouteMap();
	public ChartManager summary = new ChartManager();
	/**
	 * Number of onLoadComplete calls so far. The third and every later call run the ready or
	 * resume logic.
	 */
	public int checkCount = 0;
	public TrainingSession2 deviceManager = TrainingSession2.getInstance();
	public boolean enabled = true;
	public Timer updateTimer = null;
	private TickTask updateTask = null;
	private LiveMetrics statistics = LiveMetrics.getInstance();
	/**
	 * Ride time in milliseconds. Each tick overwrites it, and resumeFromPosition restores it from
	 * the saved real training time.
	 */
	private int elapsedMillis = 0;
	public WorkoutTracker trainingState = new WorkoutTracker();
	public QualityMenu playbackSetup = null;
	public boolean primaryConnected;
	public int volume = 0;
	public int maxVolume = 0;
	public boolean startedOnce = false;

	/**
	 * Raw watt sum and sample count for the current lap. Both are reset when a lap bonus is
	 * credited, after they have produced averageValue.
	 */
	private int wattSum = 0;
	private int sampleCount = 0;
	public float averageValue = 0;
	/**
	 * Rounded tracker distance captured on pause, disconnect or stale data, and the distance
	 * restored on resume.
	 */
	public int savedDistance;
	/**
	 * When true, prepareResumeState reopens the found activity at once and then clears the flag.
	 */
	public boolean restorePending = false;

	private int lastStep = 0;
	/**
	 * Highest lap index already credited with a bonus, so each lap pays out only once.
	 */
	private int lastCompletedStep = 0;
	public int totalBonus = 0;
	private int previousTotal = 0;
	public int lastStepBonus = 0;

	/**
	 * One raw watt reading per whole second, summed. Because watts times seconds are joules,
	 * dividing by 1000 gives kilojoules: 250 W held for 60 s adds 15000, which reads as 15 kJ.
	 */
	private long wattAccumulator = 0;

	/**
	 * Picks the engine from the speed model: only a simulated bike gets SIMULATION_ENGINE. The
	 * engine's period then serves as the tracker's rounding step and as the tick timer's period.
	 * Java runs the engine field's null initializer before this constructor body, so the value set
	 * here stands.
	 */
	public ActivityMode(WorkoutListener listener) {
		callbacks = listener;
		if (deviceManager.simulation && deviceManager.getPrimaryStatus() == Trainer.EquipmentType.TYPE_BIKE) {
			trainingState.speedModel = new SpeedModel(deviceManager.getTotalOffset(),
					deviceManager.profileSettings.airResistance, deviceManager.profileSettings.rollingResistance,
					deviceManager.prefOffset);
		}
		if (trainingState.hasSpeedModel()) {
			engine = EngineType.SIMULATION_ENGINE;
		} else {
			engine = EngineType.DEFAULT;
		}
		trainingState.roundingStep = engine.periodMillis;
	}

	/**
	 * Hands the chart container to the summary chart once its layout exists.
	 */
	public ChartViewListener layoutListener = new ChartViewListener() {
		@Override
		public final void onChartLayoutReady(LinearLayout layout) {
			summary.setContainer(layout);
		}
	};

	/**
	 * Offers a saved ride only if the activity has session data both on its last segment and on
	 * its last segment with points. The resume prompt is shown in that case; otherwise the
	 * listener only hears the mode. In SHOWCASE the label is the formatted elapsed time and the
	 * position stays -1.0. In DEFAULT the position is the remaining distance in kilometres: a
	 * 20000 m video with 5000 m ridden gives 15.0.
	 */
	private void prepareResumeState() {
		unnamed.Activity activity = findActivity(mode);
		if (activity != null && activity.hasSegments() && activity.lastSegment() != null &&
				activity.lastSegment().getLastSessionData() != null && activity.lastSegmentWithPoints() != null &&
				activity.lastSegmentWithPoints().getLastSessionData() != null) {
			// resumeFromPosition leaves READY_TO_START, and the WAIT_FOR_RESUME set just below
			// then replaces it.
			if (restorePending) {
				resumeFromPosition(activity.id);
				restorePending = false;
			}
			float position = -1.0f;
			resumeRecord = activity;
			setTrainingStatus(TrainingStatus.WAIT_FOR_RESUME);
			String label = null;
			if (mode == TrainingMode.SHOWCASE) {
				label = AppUtils.formatDuration(
						(activity.lastSegmentWithPoints().getLastSessionData().elapsedTime / 1000), ":");
			} else if (mode == TrainingMode.DEFAULT) {
				position = (float) ((videoInfo.pageSize - activity.lastSegment().getLastSessionData().distance) / 1000.0);
			}
			String dateText = AppUtils.formatDateTime(context, activity.lastSegment().startDate);
			int i = activity.lastSegment().getLastSessionData().currentKinos;
			int k = activity.lastSegment().getLastSessionData().currentKinosBonus;
			int j = activity.lastSegment().getLastSessionData().currentAvgPower;
			// The points figure passed on is the saved kinos plus the saved bonus.
			callbacks.onWorkoutSaved(mode, dateText, String.valueOf(position), label,
					i + k, j);
		} else {
			callbacks.onModeChanged(mode);
		}
	}

	/**
	 * Reopens the database and rebinds the equipment source if it was closed. It then asks for a
	 * resumable activity matching the video id, the user (or a null user when logged out) and the
	 * mode's ordinal. The stored mode therefore depends on the enum's declaration order. A
	 * completed activity is never returned for SHOWCASE.
	 */
	public final unnamed.Activity findActivity(TrainingMode mode) {
		ActivityTracker tracker = activityDatabase;
		Trainer.EquipmentType equipmentType = deviceManager.primary.getEquipmentType();
		if (!tracker.databaseHelper.database.isOpen()) {
			tracker.databaseHelper = new DatabaseManager(tracker.context);
			tracker.databaseHelper.open();
			tracker.database = tracker.databaseHelper.database;
			tracker.equipmentDataSource.db = tracker.database;
		}
		unnamed.Activity activity;
		if (tracker.userManager.isLoggedIn()) {
			long videoId = tracker.activityDataSource.id;
			// Double quotes are escaped so the user id stays inside the SQL literal
			String userId = String.valueOf(tracker.userManager.hashId).replace("\"", "\"\"");
			activity = tracker.equipmentDataSource.findResumable(equipmentType,
					"act_video_id = " + videoId + " AND act_user_id = \"" + userId + "\" AND act_training_mode = "
					+ mode.ordinal(), videoId);
		} else {
			long videoId = tracker.activityDataSource.id;
			activity = tracker.equipmentDataSource.findResumable(equipmentType,
					"act_video_id = " + videoId + " AND act_user_id IS NULL AND act_training_mode = " + mode.ordinal(),
					videoId);
		}
		if (activity != null && (mode != TrainingMode.SHOWCASE || !activity.isComplete())) {
			return activity;
		}
		return null;
	}

	public unnamed.Activity resumeRecord;

	/**
	 * Reloads an activity by id, first creating the helper if needed and reopening and rebinding
	 * every data source when the database is closed. If the activity is resumable, this restores
	 * the mode, bonus, kinos, step, ride time and distance, seeks the video and refreshes the
	 * tracker. The status always ends as READY_TO_START, with PRIMARY_DISCONNECTED added when the
	 * primary device is inactive.
	 */
	public final void resumeFromPosition(long id) {
		ActivityTracker tracker = activityDatabase;
		if (tracker.databaseHelper == null) {
			tracker.databaseHelper = new DatabaseManager(tracker.context);
		}
		if (!tracker.databaseHelper.database.isOpen()) {
			tracker.databaseHelper.open();
			tracker.database = tracker.databaseHelper.database;
			tracker.equipmentDataSource.db = tracker.database;
			tracker.sessionDataSource.database = tracker.database;
			tracker.sensorDataSource.database = tracker.database;
		}
		unnamed.Activity activity = tracker.equipmentDataSource.getTraining(id);
		if (activity != null && activity.isResumable()) {
			mode = activity.mode;
			int tripTime = (int) activity.lastSegment().videoResumeTime;
			int videoTime = (int) activity.lastSegment().realTrainingTime;
			int tripDistance = (int) activity.lastSegmentWithPoints().getLastSessionData().distance;
			// A negative saved video time is clamped so the seek starts at zero.
			if (tripTime < 0) {
				tripTime = 0;
			}
			int i = activity.lastSegmentWithPoints().getLastSessionData().currentKinosBonus;
			totalBonus = i;
			int k = activity.lastSegmentWithPoints().getLastSessionData().currentKinos;
			previousTotal = i + k;
			// Rebuilds the watt accumulator from the saved kilojoules so getKilojoules returns
			// them again. For example, 42 kJ gives 42000, which reads back as 42.
			wattAccumulator = k * 1000;
			currentStep = activity.lastSegment().getLastSessionData().step;
			int distance = k;
			new StringBuilder("RESUMING kino:").append(distance).append(" | totalBonus:").append(totalBonus).append(" | previousKinos:")
					.append(previousTotal).append(" | accumWatt:").append(wattAccumulator)
					.append(" | step: ").append(currentStep);
			activityDatabase.activityObject = activity;
			elapsedMillis = videoTime;
			player.seekTo(tripTime);
			savedDistance = tripDistance;
			trainingState.distance = savedDistance;
			trainingState.update(statistics, tripTime, elapsedMillis, mode);
			callbacks.onFinish();
			updateViews();
		}
		setTrainingStatus(TrainingStatus.READY_TO_START);
		if (!deviceManager.isPrimaryActive()) {
			setProfileStatus(ProfileState.PRIMARY_DISCONNECTED);
		}
	}

	/**
	 * Keeps the route map's mode in step with this ride's mode.
	 */
	public final void setMode(TrainingMode mode) {
		this.mode = mode;
		if (activityStats != null) {
			activityStats.mode = mode;
		}
	}

	/**
	 * Integer division truncates, so 1999 ms counts as 1 second.
	 */
	public final int getElapsedSeconds() {
		return elapsedMillis / 1000;
	}

	public final int getCurrentDistance() {
		return (trainingState != null) ? Math.round(trainingState.distance) : savedDistance;
	}

	/**
	 * Acts only while the ride is STARTED or PAUSED_DATA_STALE. It stops the tick timer and
	 * playback without saving the session. The pause status depends on which device dropped: the
	 * primary or the power sensor gives EQUIPMENT_DISCONNECTED, anything else gives
	 * PAUSED_BY_USER.
	 */
	public final void pauseOnDisconnect() {
		if (status == TrainingStatus.STARTED || status == TrainingStatus.PAUSED_DATA_STALE) {
			// Clears the cadence baseline, so the next data update sets a new baseline instead of
			// restarting the ride.
			lastStatistic = -1;
			savedDistance = Math.round(trainingState.distance);
			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
			}
			pausedEquipment = true;
			player.pause();
			if (profileStatus == ProfileState.PRIMARY_DISCONNECTED) {
				setTrainingStatus(TrainingStatus.PAUSED_EQUIPMENT_DISCONNECTED);
			} else if (powerStatus == PowerState.POWER_DISCONNECTED) {
				setTrainingStatus(TrainingStatus.PAUSED_EQUIPMENT_DISCONNECTED);
			} else {
				setTrainingStatus(TrainingStatus.PAUSED_BY_USER);
			}
		}
	}

	/**
	 * Runs in any status. It stops the ticks and playback, then saves the elapsed time and video
	 * position if any point was stored, or deletes the empty session otherwise. The paused flag
	 * blocks startTraining until onStatusChanged clears it.
	 */
	public final void pause() {
		new StringBuilder("pauseTraining ").append(status);
		lastStatistic = -1;
		savedDistance = Math.round(trainingState.distance);
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
		paused = true;
		player.pause();
		ActivityTracker tracker = activityDatabase;
		int elapsed = elapsedMillis;
		long position = player.getPositionMillis();
		if (!tracker.finished) {
			new StringBuilder("ActivityDatabaseHelper hasData ").append(tracker.hasData);
			if (!tracker.hasData) {
				tracker.deleteEmptySession();
			} else {
				tracker.sessionDataSource.setRealTrainingTime(tracker.activitySessionObject, elapsed);
				tracker.sessionDataSource.setVideoResumeTime(tracker.activitySessionObject, position);
				tracker.sessionManager.saveSession(tracker.activityObject, tracker.activitySessionObject.id, elapsed, 0);
			}
		}
		setTrainingStatus(TrainingStatus.PAUSED_BY_USER);
	}

	public final boolean isDeviceReady() {
		Trainer sensor = deviceManager.primary;
		return sensor != null && sensor.isStarted();
	}

	/**
	 * Does nothing in CANNOT_START or STARTING, or while the user pause flag is set. The timer and
	 * session are set up only when deviceManager.tryStart succeeds. resume true keeps the current
	 * session row, and false opens a new one, creating the activity first if none exists.
	 */
	public final void startTraining(boolean resume) {
		new StringBuilder("start status is ").append(status).append(" pause is ").append(paused);
		if (status != TrainingStatus.CANNOT_START && status != TrainingStatus.STARTING) {
			if (!paused) {
				if (deviceManager.primary != null) {
					deviceManager.primary.sensorReady = true;
				}
				setTrainingStatus(TrainingStatus.STARTING);
				// Status is read again after the listener has been notified, so the ready setup
				// runs only if it is still STARTING.
				if (status == TrainingStatus.STARTING) {
					activityStats.setReady(deviceManager.getPrimaryStatus());
					QualityMenu menu = playbackSetup;
					if (menu.menuItem != null && menu.qualityChanged) {
						((Activity) menu.context).runOnUiThread(new HdStateRunnable(menu));
					}
				}
				if (deviceManager.tryStart()) {
					if (updateTimer == null) {
						// The tick task counts on from the current elapsed time, so a resumed ride
						// keeps its clock. It is created only when no timer exists.
						updateTask = new TickTask(elapsedMillis);
						updateTask.listener = tickListener;
						updateTimer = new Timer();
						updateTimer.schedule(updateTask, 0, engine.periodMillis);
					}
					if (!resume) {
						ActivityTracker tracker = activityDatabase;
						new StringBuilder("ADH.start activityObject is ").append(tracker.activityObject);
						if (tracker.activityObject == null) {
							if (tracker.userManager.isLoggedIn()) {
								tracker.activityObject = tracker.equipmentDataSource.createTraining(tracker.activityDataSource.id,
										tracker.userManager.hashId, tracker.listener);
							} else {
								tracker.activityObject = tracker.equipmentDataSource.createTrainingForMode(tracker.activityDataSource.id,
										tracker.listener);
							}
						}
						tracker.currentEquipment = tracker.settings.findPrimaryEquipment();
						tracker.equipmentList = tracker.settings.getActiveEquipment();
						tracker.trainingSession = tracker.settings.getProfile();
						tracker.hasData = false;
						if (tracker.databaseHelper == null) {
							tracker.databaseHelper = new DatabaseManager(tracker.context);
						}
						if (!tracker.databaseHelper.database.isOpen()) {
							tracker.databaseHelper.open();
							tracker.database = tracker.databaseHelper.database;
							tracker.equipmentDataSource.db = tracker.database;
							tracker.sessionDataSource.database = tracker.database;
							tracker.sensorDataSource.database = tracker.database;
						}
						Profile profile = tracker.trainingSession;
						tracker.activitySessionObject = tracker.sessionDataSource.create(tracker.activityObject.id, 0,
								tracker.currentEquipment.jalriliaEquipmentId, tracker.getEquipmentNames(),
								profile.manufacturerId, profile.modelId, tracker.location, profile.wheelCircumference,
								tracker.settings.profileSettings, tracker.settings.simulation, profile.bikeWeight,
								AppUtils.getTimezoneOffset());
						if (tracker.activitySessionObject != null) {
							tracker.sessionLinked = false;
						}
						boolean activityOpened = tracker.activitySessionObject != null;
						tracker.started = true;
						if (callbacks != null) {
							callbacks.onActivityOpened(activityOpened);
						}
						// Without a session row, the method returns before playback starts and
						// before STARTED is set.
						if (!activityOpened) {
							return;
						}
					}
					player.play();
					setTrainingStatus(TrainingStatus.STARTED);
				}
				// These two steps run even when tryStart failed, so the volume is reapplied on
				// every start attempt.
				startedOnce = true;
				setVolume(volume);
			}
		}
	}

	/**
	 * Starts with resume set to false, so a new session row is opened on the existing activity.
	 */
	public final void resumeTraining() {
		new StringBuilder("resume ").append(isDeviceReady());
		startTraining(false);
	}

	/**
	 * The first call sets FINISH, resets the primary device, saves or deletes the session, marks
	 * the tracker finished, and stops both the tracker and the tick timer. A later call while in
	 * FINISH only stops the tracker again.
	 */
	private void finishTraining(boolean deviceTimeout) {
		if (status == TrainingStatus.FINISH) {
			if (activityDatabase != null) {
				activityDatabase.stop();
			}
		} else {
			setTrainingStatus(TrainingStatus.FINISH);
			// A finished ride resets its primary equipment, which stops a treadmill's belt.
			if (deviceManager.primary != null) {
				deviceManager.primary.onReset();
			}

			long time = player.getPositionMillis();
			// When playback ran to its end, the resume time stored is the full video duration,
			// converted from seconds to milliseconds.
			if (deviceTimeout) {
				time = videoInfo.duration * 1000;
			}
			ActivityTracker tracker = activityDatabase;
			int elapsed = elapsedMillis;
			if (!tracker.finished) {
				new StringBuilder("ActivityDatabaseHelper hasData ").append(tracker.hasData);
				if (!tracker.hasData) {
					tracker.deleteEmptySession();
				} else {
					tracker.sessionDataSource.setRealTrainingTime(tracker.activitySessionObject, elapsed);
					tracker.sessionDataSource.setVideoResumeTime(tracker.activitySessionObject, time);
					tracker.sessionManager.saveSession(tracker.activityObject, tracker.activitySessionObject.id, elapsed, 0);
				}
				tracker.finished = true;
			}
			activityDatabase.stop();

			if (updateTimer != null) {
				updateTimer.cancel();
				updateTimer = null;
			}
			// AUTO_PLAY restarts the video after 10000 ms. The Handler is built inside
			// runOnUiThread so that it posts to the main looper.
			if (mode == TrainingMode.AUTO_PLAY) {
				elapsedMillis = 0;
				deviceManager.tryStart();
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public final void run() {
						new Handler().postDelayed(new Runnable() {
							@Override
							public final void run() {
								player.preloadEnabled = true;
								player.isPlaying = true;
								player.vlcPlayer.play();
								elapsedMillis = 0;
								lastStatistic = -1;
								deviceManager.tryStart();
								onTick(elapsedMillis);
								setTrainingStatus(TrainingStatus.READY_TO_START);

							}
						}, 10000);
					}
				});
			}
		}
	}


	/**
	 * Handles one timer tick, in this order: stale-data check, tracker update, per-second sums,
	 * equipment control, catch-up jump and rate, lap bonus, stored point, views, end check.
	 * lastElapsedSecond is updated only at the end, so every whole-second test in between compares
	 * against the previous tick.
	 */
	private void onTick(int t) {
		elapsedMillis = t;
		if (deviceManager.primary != null && deviceManager.primary.isActive()) {
			if (deviceManager.primary != null && deviceManager.primary.isActive()) {
				deviceManager.primary.updateStableTicks();
			}
			// While isPrimaryReady reports true, the ride is held in PAUSED_DATA_STALE. The
			// distance is snapshotted, the live metrics are blanked and the video is paused.
			if (deviceManager.isPrimaryReady()) {
				if (status != TrainingStatus.PAUSED_DATA_STALE) {
					setTrainingStatus(TrainingStatus.PAUSED_DATA_STALE);
				}
				savedDistance = Math.round(trainingState.distance);
				LiveMetrics stats = LiveMetrics.getInstance();
				stats.addHistorySample(0);
				stats.heartRate = -1;
				stats.gear = -1;
				player.pause();
			}
		}
		trainingState.update(statistics, player.getPositionMillis(), t, mode);
		float currentSpeed;
		if (mode == TrainingMode.SHOWCASE) {
			currentSpeed = trainingState.showcaseSpeed;
		} else {
			currentSpeed = trainingState.normalSpeed;
		}
		// Counts once per whole second. With 250 ms ticks, t=1000 counts because 1>0, while t=1250
		// does not because 1 is not greater than 1.
		if (t / 1000 > lastElapsedSecond) {
			totalDistance += trainingState.speed;
			if (deviceManager.primary != null) {
				new StringBuilder("currentWatt is ").append(trainingState.rawValue);
				wattAccumulator += trainingState.rawValue;
				wattSum += trainingState.rawValue;
			}
		}
		// A trainer with the slope feature receives the current speed. Otherwise the primary
		// device picks a power zone, and the listener is told its level.
		if (deviceManager.hasSlopeFeature()) {
			deviceManager.setSlope(currentSpeed);
		} else if (deviceManager.primary != null) {
			PowerCurve zone = deviceManager.primary.selectPowerZone(currentSpeed);
			if (zone != null) {
				callbacks.onPowerZoneChanged(zone.level);
			}
		}
		if (deviceManager.primary != null) {
			deviceManager.primary.setFeatureValue(Trainer.Feature.FEATURE_SPEED, statistics.slope);
		}
		int positionPercent = trainingState.progressPercent;
		// The completion percent is sent to the device only when it differs from the last value
		// sent.
		if (positionPercent != deviceManager.selectedMode) {
			deviceManager.selectedMode = positionPercent;
			if (deviceManager.primary != null) {
				deviceManager.primary.setFeatureValue(Trainer.Feature.FEATURE_PERCENTAGE_COMPLETE,
						positionPercent);
			}
		}
		if (mode != TrainingMode.SHOWCASE) {
			// The jump tolerance is 5% of the video length, capped at 150. A 2000 m video gives
			// 100, while 10000 m gives 500, which is capped to 150.
			int tolerance = 0;
			if (Math.round(videoInfo.pageSize * 0.05f) < 150) {
				tolerance = Math.round(videoInfo.pageSize * 0.05f);
			} else {
				tolerance = 150;
			}
			new StringBuilder("Distance complète de la video = ").append(String.valueOf(tolerance));
			new StringBuilder("Distance avant :  ").append(trainingState.distanceDelta);
			// When the rider's distance gap reaches the tolerance, the video jumps to the distance
			// marker's position, converted from seconds to milliseconds.
			if (trainingState.distanceDelta >= tolerance) {
				trainingState.currentMarker = trainingState.distanceMarker;
				player.seekTo((int) trainingState.distanceMarker.position * 1000);
				new StringBuilder("Distance après saut :  ").append(trainingState.distanceDelta);
				callbacks.onPositionJump();
			}
			new StringBuilder("Distance transmise : ").append(trainingState.distanceDelta);
			VideoPlayer2 videoPlayer = player;
			int delta = trainingState.distanceDelta;
			new StringBuilder("TRAINING MODE : ").append(mode);
			// The playback rate is only adjusted on whole seconds
			if (mode != TrainingMode.SHOWCASE
					&& Math.round(elapsedMillis / videoPlayer.qualityLevel) * videoPlayer.qualityLevel % 1000 == 0) {
				videoPlayer.adjustRateForDistance(delta);
			}
		}
		// Lap samples are counted once per second, using the same test as the watt sums.
		if (elapsedMillis / 1000 > lastElapsedSecond) {
			sampleCount++;
		}
		int positionPercent2;
		if (mode == TrainingMode.SHOWCASE) {
			positionPercent2 = getProgressPercent();
		} else {
			positionPercent2 = trainingState.progressPercent;
		}
		int energy = getKilojoules();
		int segmentCount = trainingState.laps.length;
		if (segmentCount == 0) {
			segmentCount = 1;
		}
		// Integer lap index. With 4 laps the width is 100/4=25, so 60% gives lap 2. With 3 laps
		// the width is 33, so 99% gives 3, which equals the count and earns no bonus.
		currentStep = positionPercent2 / (100 / segmentCount);
		// A bonus is credited once per newly reached lap, never for lap 0 or an index past the
		// last lap.
		if (currentStep > lastCompletedStep && currentStep > 0 && currentStep < segmentCount) {
			float completionRatio = trainingState.getSample(currentStep).scale;
			if (completionRatio == 0) {
				completionRatio = 1;
			}
			if (sampleCount == 0) {
				sampleCount = 1;
			}
			// Average lap watts, scaled by the lap's ratio, with zero divisors replaced by 1. For
			// example, 3000 W summed over 20 samples gives 150, and a ratio of 1.5 gives 100.
			averageValue = wattSum / sampleCount / completionRatio;
			if (completionRatio <= 0.0f) {
				averageValue = 0.1f;
			}
			// The bonus is the ceiling of the current kilojoules times the finished lap's
			// fraction: 50 kJ times 0.1 gives 5.
			int bonus = (int) Math.ceil(energy * trainingState.getSample(currentStep - 1).fraction);
			totalBonus += bonus;
			lastStepBonus = bonus;
			sampleCount = 0;
			wattSum = 0;
			lastCompletedStep = currentStep;
		}
		lastStep = positionPercent2;
		previousTotal = totalBonus + energy;
		ActivityTracker tracker = activityDatabase;
		int roundedDistance = Math.round(trainingState.distance);
		int kilojoules = getKilojoules();
		int averagePower = getAveragePower();
		// Points are only stored on whole seconds
		if (Math.round(elapsedMillis / tracker.sportType) * tracker.sportType % 1000 == 0
				&& !tracker.finished && tracker.activitySessionObject != null) {
			// The session is linked to the activity only when its first point is stored.
			if (!tracker.sessionLinked) {
				tracker.sessionManager.createActivity(tracker.activityObject.id, tracker.activitySessionObject.id, tracker.listener);
				tracker.sessionLinked = true;
			}
			// Outside SHOWCASE, the stored distance is capped at the video row's length.
			if (tracker.activityDataSource != null && tracker.listener != TrainingMode.SHOWCASE
					&& roundedDistance > tracker.activityDataSource.length) {
				roundedDistance = (int) tracker.activityDataSource.length;
			}
			if (tracker.databaseHelper.database.isOpen() && statistics != null) {
				tracker.sensorDataSource.insert(tracker.activitySessionObject.id, elapsedMillis, roundedDistance, statistics.slope,
						statistics.heartRate, statistics.gear, statistics.power, kilojoules, totalBonus, averagePower,
						currentStep, -1L, -1);
				tracker.hasData = true;
				tracker.lastDistance = roundedDistance;
			}
		}
		updateViews();

		// In DEFAULT mode the ride finishes once the rounded distance reaches the video length.
		if (mode == TrainingMode.DEFAULT) {
			if (Math.round(trainingState.distance) >= videoInfo.pageSize) {
				finishTraining(false);
			}
		}
		lastElapsedSecond = t / 1000;
	}

	/**
	 * Refreshes only the fragments the user can see. Dashboard work is posted to the UI thread
	 * because ticks arrive on the timer's thread. SHOWCASE moves the chart cursor by playback
	 * seconds, and other modes move it by rounded distance.
	 */
	public final void updateViews() {
		float idleSpeed = 0.0f;
		if (statsFragment.getUserVisibleHint()) {
			if (mode == TrainingMode.SHOWCASE) {
				summary.setCursorDistance(player.getPositionSeconds());
			} else {
				summary.setCursorTime(Math.round(trainingState.distance));
			}
		}
		if (dashboardFragment.getUserVisibleHint()) {
			DashboardFragment dashboard = dashboardFragment;
			DistanceData marker = trainingState.currentMarker;
			if (dashboard.rootView != null && marker != null) {
				dashboard.activity.runOnUiThread(new DashboardFragment$1(dashboard, marker));
			}
			float speed = trainingState.showcaseSpeed;
			// A speed of -9999.0 is not shown.
			if (dashboard.rootView != null && speed != -9999.0f) {
				dashboard.activity.runOnUiThread(new DashboardFragment$2(dashboard, speed));
			}
			if (dashboard.rootView != null) {
				LiveMetrics metrics = trainingState.currentSample;
				if (metrics != null) {
					dashboard.activity.runOnUiThread(new DashboardFragment$3(dashboard, trainingState, metrics));
				}
			}
		}
		if (mapFragment.getUserVisibleHint()) {
			activityStats.onTrackUpdate(trainingState);
		}
		VideoPlayer2 videoPlayer = player;
		// The playback speed is read from the VLC player below API 23 and from the native player
		// otherwise, and it is 0 when that player is not playing. It is left unchanged when rate
		// control is off.
		if (videoPlayer.playbackRateEnabled) {
			if (Build.VERSION.SDK_INT < 23) {
				videoPlayer.speed = videoPlayer.vlcPlayer != null && videoPlayer.vlcPlayer.isPlaying()
						? videoPlayer.vlcPlayer.getRate() : idleSpeed;
			} else {
				videoPlayer.speed = videoPlayer.nativePlayer != null && videoPlayer.nativePlayer.isPlaying()
						? videoPlayer.nativePlayer.getPlaybackParams().getSpeed() : idleSpeed;
			}
		}
		callbacks.onTrackerUpdate(trainingState, videoPlayer.speed);
	}

	/**
	 * Called by the URL listener, the route listener and the player's ready callback. Without a
	 * primary device the profile is marked absent. Otherwise the ride is resumed by id, offered
	 * for resume, or, after the app was seen in the background, simply marked ready. The
	 * background flag is then cleared, the countdown is cancelled and a disconnected primary is
	 * reported.
	 */
	public final void onLoadComplete() {
		new StringBuilder("checkAllLoaded ").append(checkCount).append(" max 3");
		checkCount++;
		if (checkCount >= 3) {
			new StringBuilder("OK! manager: ").append(deviceManager).append(" primary: ").append(deviceManager.primary);
			if (deviceManager.primary == null) {
				setProfileStatus(ProfileState.NO_PROFILE);
			} else {
				if (resumePosition > 0) {
					resumeFromPosition(resumePosition);
				} else {
					if (!inBackground) {
						prepareResumeState();
					} else {
						setTrainingStatus(TrainingStatus.READY_TO_START);
					}
				}
				inBackground = false;
				cancelCountdown();
				if (!deviceManager.isPrimaryActive()) {
					setProfileStatus(ProfileState.PRIMARY_DISCONNECTED);
					setTrainingStatus(TrainingStatus.PAUSED_EQUIPMENT_DISCONNECTED);
				}
			}
		}
	}

	public final boolean hasPrimaryDevice() {
		return deviceManager.primary.isReady();
	}

	/**
	 * Does nothing until media is loaded. On a restart, playback is paused around the surface swap
	 * and resumed only if it had been playing. surfaceReady is set only by the first attach.
	 */
	public final void setPlayerSurface(Surface surface, SurfaceHolder holder, boolean restart) {
		boolean wasPlaying = false;
		new StringBuilder("TRAINING.setPlayerSurface ").append(player.hasMedia());
		if (player.hasMedia()) {
			if (!restart) {
				player.attachSurface(surface, holder);
				surfaceReady = true;
			} else {
				if (player.isPlaying) {
					wasPlaying = true;
				}
				if (wasPlaying) {
					player.pause();
				}
				player.attachSurface(surface, holder);
				if (wasPlaying) {
					player.play();
				}
			}
		}
	}

	/**
	 * Turns equipment events into ride state: connect, disconnect, pause and stop callbacks pause
	 * or re-arm the ride, while data updates and start requests start or resume it.
	 */
	public SensorListener viewListener = new SensorListener() {

		@Override
		public final void onPrimaryConnected() {
			setProfileStatus(ProfileState.PRIMARY_CONNECTED);
			// Reconnecting from ready or disconnected goes back to READY_TO_START, which re-arms
			// the equipment through setTrainingStatus.
			if (status == TrainingStatus.READY_TO_START || status == TrainingStatus.PAUSED_EQUIPMENT_DISCONNECTED) {
				setTrainingStatus(TrainingStatus.READY_TO_START);
			}
		}

		@Override
		public final void onFeatureValue(Trainer.Feature feature, float value) {

		}

		@Override
		public final void onDataUpdated() {
			// Data is ignored while the primary device or the power sensor is disconnected. The
			// first reading becomes the cadence baseline. A later rise above it, or a bike
			// reporting a gear above 0, starts a ready ride or resumes a paused one. With baseline
			// 0, a cadence of 5 starts the ride.
			if (!(profileStatus == ProfileState.PRIMARY_DISCONNECTED || powerStatus == PowerState.POWER_DISCONNECTED)) {
				if (lastStatistic == -1) {
					lastStatistic = statistics.cadence;
				} else if (lastStatistic < statistics.cadence
						|| (deviceManager.primary != null && deviceManager.primary instanceof BikeDevice2
						&& statistics.gear > 0)) {
					switch (status) {
						case READY_TO_START: {
							new StringBuilder("onStatisticUpdate1 READY_TO_START ").append(isDeviceReady());
							startTraining(false);
							break;
						}
						case PAUSED_BY_USER:
						case PAUSED_EQUIPMENT_DISCONNECTED: {
							new StringBuilder("PAUSED BY USER | EQUIPMENT_DISCONNECTED: ").append(status);
							new StringBuilder("onStatisticUpdate ").append(isDeviceReady()).append(" ").append(primaryConnected);
							if (isDeviceReady() && primaryConnected) {
								resumeTraining();
							}
							break;
						}
						default:
							break;
					}
				}
				// Stale data ends once slope or gear turns positive, and the ride then continues
				// in its current session.
				if (status == TrainingStatus.PAUSED_DATA_STALE && (statistics.slope > 0.0f || statistics.gear > 0)) {
					new StringBuilder("resumeFromDataStale ").append(isDeviceReady());
					startTraining(true);
				}
				if (status != TrainingStatus.PAUSED_DATA_STALE) {
					statistics.cadence = statistics.cadence + savedDistance;
				}
			}
		}

		@Override
		public final void onPrimaryDisconnected() {
			setProfileStatus(ProfileState.PRIMARY_DISCONNECTED);
			pauseOnDisconnect();
		}

		@Override
		public final void onAdditionalConnected(Equipment equipment) {
			new StringBuilder("onAdditionalConnected ").append(equipment.name);
			if (equipment.isCadenceSensor()) {
				powerStatus = PowerState.POWER_CONNECTED;
				callbacks.onTypeChanged(powerStatus);
			}
		}

		@Override
		public final void onAdditionalDisconnected(Equipment equipment) {
			// Only a cadence sensor drives the power state. Losing it pauses the ride as an
			// equipment disconnect.
			if (equipment.isCadenceSensor()) {
				powerStatus = PowerState.POWER_DISCONNECTED;
				callbacks.onTypeChanged(powerStatus);
				pauseOnDisconnect();
			}
		}

		@Override
		public final void onPrimaryFailed() {
			String str = TAG;

		}

		@Override
		public final void onAdditionalPaused(Equipment equipment) {
			if (equipment.isCadenceSensor()) {
				pauseOnDisconnect();
			}
		}

		@Override
		public final void onPrimaryStarted() {
			String str = TAG;
			primaryConnected = true;
			pausedEquipment = false;
			callbacks.onWorkoutStart();
		}

		@Override
		public final void onAdditionalResumed(Equipment equipment) {
			if (equipment.isCadenceSensor()) {
				deviceManager.pauseAll();
			}
		}

		@Override
		public final void onPrimaryPaused() {
			primaryConnected = false;
			pauseOnDisconnect();
		}

		@Override
		public final void onPrimaryResumed() {
			primaryConnected = true;
			pausedEquipment = false;
			deviceManager.pauseAll();
			callbacks.onWorkoutStop();
		}

		@Override
		public final void onPrimaryStopped() {
			new StringBuilder("onPrimaryStopped ").append(status).append(" paused ").append(paused)
					.append(" pausedEquipment ").append(pausedEquipment);
			primaryConnected = false;
			pauseOnDisconnect();
		}

		@Override
		public final void onAdditionalStarted(Equipment equipment) {
		}

		// A cadence sensor that stops while the user has paused turns the ride to STOP.
		public final void onAdditionalStopped(Equipment equipment) {
			if (equipment.isCadenceSensor() && status == TrainingStatus.PAUSED_BY_USER) {
				setTrainingStatus(TrainingStatus.STOP);
			}
		}

		@Override
		public final void onStatusChanged() {
			new StringBuilder("onStartTraining status ").append(status).append(" | ").append(primaryConnected);
			new StringBuilder("onStartTraining ").append(isDeviceReady());
			// A start asked for ends the user's pause, which held the ride until now.
			paused = false;
			// Ready starts a new session, a user pause continues the current one, and an equipment
			// disconnect goes through resumeTraining, which opens a new session row.
			if (status == TrainingStatus.READY_TO_START) {
				startTraining(false);
			} else if (status == TrainingStatus.PAUSED_BY_USER) {
				startTraining(true);
			} else if (status == TrainingStatus.PAUSED_EQUIPMENT_DISCONNECTED) {
				resumeTraining();
			}
		}

		@Override
		public final void onConnectionReady() {
			callbacks.onReset();
		}

		@Override
		public final void onTextReceived(String summary, String details) {
			callbacks.onNamedMessage(summary, details);
		}
	};
	/**
	 * Cadence baseline for onDataUpdated. The value -1 means none, and each pause or finish
	 * restart resets it.
	 */
	private int lastStatistic = -1;

	/**
	 * The field is set before the listener is called, so callbacks read the new status.
	 * READY_TO_START and PAUSED_EQUIPMENT_DISCONNECTED also make the device manager start its
	 * active devices.
	 */
	public final void setTrainingStatus(TrainingStatus status) {
		new StringBuilder("Training.setTrainingStatus ").append(status);
		this.status = status;
		if (status == TrainingStatus.READY_TO_START || status == TrainingStatus.PAUSED_EQUIPMENT_DISCONNECTED) {
			deviceManager.startActive();
		}

		new StringBuilder("onStatus ").append(status);
		callbacks.onStatusChanged(status);
	}

	private void setProfileStatus(ProfileState state) {
		new StringBuilder("PROFILE.setProfileStatus ").append(state);
		profileStatus = state;
		callbacks.onStateChanged(profileStatus);
	}

	/**
	 * Value 1 gives the stats and dashboard top padding. Any other value moves the padding to the
	 * dashboard bottom. On tablets the dashboard is resized only when the display mode changes: 2
	 * uses landscape sizes and blank titles, 1 restores the titles, and any other value keeps
	 * portrait sizes and leaves the titles as they are. The map refits its bounds 100 ms later on
	 * the UI thread.
	 */
	public final void onOrientationChange(int orientation, int parent, int maxHeight, int minHeight, boolean ignorePadding) {
		new StringBuilder("onOrientationChange ").append(orientation).append(" w:").append(parent).append(" h: ").append(maxHeight);
		if (orientation == 1) {
			this.statsFragment.setPadding(minHeight);
			this.dashboardFragment.setPaddingTop(minHeight);
		} else {
			this.statsFragment.setPadding(0);
			DashboardFragment dashboard = this.dashboardFragment;
			dashboard.paddingBottom = minHeight;
			dashboard.paddingTop = 0;
			if (dashboard.scrollView != null) {
				dashboard.scrollView.setPadding(0, dashboard.paddingTop, 0, dashboard.paddingBottom);
			}
		}
		if (context.getResources().getBoolean(AppResources2.Bools.isTablet)) {

			DashboardFragment fragment = dashboardFragment;
			if (fragment.displayModeIndex != orientation) {
				fragment.displayModeIndex = orientation;
				int p3_1 = fragment.getResources().getDimensionPixelSize(AppResources2.Dimens.dashboard_text_size_portrait);
				int drawable_width_land = fragment.getResources().getDimensionPixelSize(AppResources2.Dimens.dashboard_cell_width_portrait);
				int drawable_padding_land = fragment.getResources().getDimensionPixelSize(AppResources2.Dimens.dashboard_drawable_padding_portrait);
				if (fragment.displayModeIndex == 2) {
					p3_1 = fragment.getResources().getDimensionPixelSize(AppResources2.Dimens.dashboard_text_size_landscape);
					drawable_width_land = fragment.getResources().getDimensionPixelSize(AppResources2.Dimens.dashboard_cell_width_landscape);
					drawable_padding_land = fragment.getResources().getDimensionPixelSize(AppResources2.Dimens.dashboard_drawable_padding_landscape);
					if (fragment.titleSpeed != null) {
						fragment.titleSpeed.setText("");
						fragment.titleLength.setText("");
						fragment.titlePower.setText("");
						fragment.titleCadence.setText("");
						fragment.titleHeartRate.setText("");
						fragment.titleSlope.setText("");
					}
				} else if (fragment.displayModeIndex == 1) {
					if (fragment.titleSpeed != null) {
						fragment.titleSpeed.setText(fragment.getString(AppResources2.StringIds.dashboard_title_speed));
						fragment.titleLength.setText(fragment.getString(AppResources2.StringIds.dashboard_title_length));
						fragment.titlePower.setText(fragment.getString(AppResources2.StringIds.dashboard_title_power));
						fragment.titleCadence.setText(fragment.getString(AppResources2.StringIds.dashboard_title_cadence));
						fragment.titleHeartRate.setText(fragment.getString(AppResources2.StringIds.dashboard_title_heart_rate));
						fragment.titleSlope.setText(fragment.getString(AppResources2.StringIds.dashboard_title_slope));
					}
				}
				fragment.titleSpeed.setCompoundDrawablePadding(drawable_padding_land);
				fragment.titleLength.setCompoundDrawablePadding(drawable_padding_land);
				fragment.titlePower.setCompoundDrawablePadding(drawable_padding_land);
				fragment.titleCadence.setCompoundDrawablePadding(drawable_padding_land);
				fragment.titleHeartRate.setCompoundDrawablePadding(drawable_padding_land);
				fragment.titleSlope.setCompoundDrawablePadding(drawable_padding_land);
				fragment.titleVideo.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.titleVideo.setWidth(drawable_width_land);
				fragment.titleMe.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.titleMe.setWidth(drawable_width_land);
				fragment.userCadence.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.userCadence.setWidth(drawable_width_land);
				fragment.userHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.userHeartRate.setWidth(drawable_width_land);
				fragment.userLength.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.userLength.setWidth(drawable_width_land);
				fragment.userPower.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.userPower.setWidth(drawable_width_land);
				fragment.userSlope.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.userSlope.setWidth(drawable_width_land);
				fragment.userSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.userSpeed.setWidth(drawable_width_land);
				fragment.videoCadence.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.videoCadence.setWidth(drawable_width_land);
				fragment.videoHeartRate.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.videoHeartRate.setWidth(drawable_width_land);
				fragment.videoLength.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.videoLength.setWidth(drawable_width_land);
				fragment.videoPower.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.videoPower.setWidth(drawable_width_land);
				fragment.videoSlope.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.videoSlope.setWidth(drawable_width_land);
				fragment.videoSpeed.setTextSize(TypedValue.COMPLEX_UNIT_PX, p3_1);
				fragment.videoSpeed.setWidth(drawable_width_land);
			}
		}
		if (summary.chartView != null) {
			summary.chartView.d();
		}
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public final void run() {
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						activityStats.fitBounds();
					}
				}, 100);
			}
		});
		if (!ignorePadding) {
			VideoPlayer2 videoPlayer = this.player;
			new StringBuilder("setSurfaceSize ").append(parent).append(" ").append(maxHeight);
			// The video size is sent through the player's handler as message 1, and only when
			// neither dimension is zero.
			if (parent * maxHeight != 0) {
				videoPlayer.videoHeight = maxHeight;
				videoPlayer.videoWidth = parent;
				Message message = videoPlayer.handler.obtainMessage(1);
				videoPlayer.handler.sendMessage(message);
			}
		}
	}

	public final void cancelCountdown() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
	}

	public Timer countdownTimer = null;
	public BackgroundCheckTask backgroundCheckTask = null;

	/**
	 * Clamps to maxVolume, then plays any positive level at full volume and mutes at 0 or below. A
	 * level of 3 gives 100. The VLC player is used below API 23 and the native player otherwise.
	 */
	public final void setVolume(int level) {
		if (level > maxVolume) {
			level = maxVolume;
		}
		int volumeLevel = level > 0 ? 100 : 0;
		if (Build.VERSION.SDK_INT < 23) {
			if (player.vlcPlayer != null) {
				player.vlcPlayer.setVolume(volumeLevel);
			}
		} else if (player.nativePlayer != null) {
			player.nativePlayer.setVolume(volumeLevel, volumeLevel);
		}
	}

	/**
	 * Playback position as a percentage of the duration, using long arithmetic: 90 s of 360 s
	 * gives 25. It returns 0 without a player or with a zero duration.
	 */
	public final int getProgressPercent() {
		int percent = 0;
		if (player != null) {
			if (player.getDurationSeconds() > 0) {
				percent = (int) (player.getPositionSeconds() * 100L / player.getDurationSeconds());
			}
		}
		return percent;
	}

	/**
	 * 15500 accumulated gives 15 kJ, because integer division drops the remainder.
	 */
	public final int getKilojoules() {
		if (wattAccumulator > 0) {
			return (int) (wattAccumulator / 1000);
		} else {
			return 0;
		}
	}

	public final int getTotalKilojoules() {
		return getKilojoules() + totalBonus;
	}

	/**
	 * Since the accumulator holds one watt reading per second, dividing by the elapsed seconds
	 * gives the mean watts. For example, 30000 over 120 s gives 250.
	 */
	public final int getAveragePower() {
		if (getElapsedSeconds() > 0) {
			return (int) (wattAccumulator / getElapsedSeconds());
		}
		return 0;
	}

	public final int getStepCount() {
		return (trainingState.laps != null) ? trainingState.laps.length : 0;
	}

	private TrainingStatus status = TrainingStatus.LOADING_DATA;

	/**
	 * Checks the top running task and flags the ride as backgrounded when that task belongs to
	 * another package. Only onLoadComplete clears the flag.
	 */
	public final class BackgroundCheckTask extends TimerTask {
		@Override
		public final void run() {
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
			if (!tasks.isEmpty()
					&& !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
				inBackground = true;
			}
		}
	}

	/**
	 * Stores the metadata and finds or creates the local video row by title. That row's id must be
	 * set before findActivity or startTraining read it. The handler then launches the URL loader,
	 * whose source choice comes from the "video_source" preference, and the route loader, which
	 * gets the duration in milliseconds, the length and the engine period.
	 */
	public VideoInfoListener videoListener = new VideoInfoListener() {
		@Override
		public final void onVideoLoaded(MediaItem result) {
			String str = TAG;
			dataLoader = null;
			videoInfo = result;
			// The activity row points at the local video row, made on the first ride of the video.
			VideoDao videos = new VideoDao(activityDatabase.database);
			Video video = videos.findByVidId(result.title);
			activityDatabase.activityDataSource = video != null ? video
					: videos.insert(result.title, result.summary, result.pageSize, result.duration, result.difficulty);
			boolean b = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("video_source", false);
			mediaLoader = new VideoUrlTask(mediaListener, settings, videoInfo.title, b);
			mediaLoader.execute();
			trackLoader = new TrainingDataTask(routeListener, settings, videoInfo.title,
					videoInfo.duration * 1000, videoInfo.pageSize, engine.periodMillis);
			trackLoader.execute();
			activityStats.setRoute(result.listId, result.thumbnail);
			UserManager avatarInfo = UserManager.getInstance();
			activityStats.loadStartImage(avatarInfo.getAvatarUrl(UserManager.AvatarType.TYPE_SMALL));
			new StringBuilder("contributor avatar is ").append(result.getDescription(MediaItem.Size.TYPE_SMALL));
			activityStats.loadEndImage(result.getDescription(MediaItem.Size.TYPE_SMALL));
			trainingState.totalLength = videoInfo.pageSize;
			callbacks.onSessionLoaded(result);
		}

		@Override
		public final void onError() {
			String str = TAG;
			dataLoader = null;
		}
	};
	MediaUrlListener mediaListener = new MediaUrlListener() {
		@Override
		public final void onUrls(final String vlcUrl, String androidUrl) {
			String logTag = TAG;
			mediaLoader = null;
			if (androidUrl != null) {
				playbackSetup.qualityChanged = true;
			}
			setVolume(0);
			VideoPlayer2 videoPlayer = player;
			String title = videoInfo.title;
			QualityMenu menu = playbackSetup;
			QualityMenu.VideoQuality quality = menu.hdEnabled && menu.qualityChanged
					? QualityMenu.VideoQuality.HD : QualityMenu.VideoQuality.SD;
			new StringBuilder("setMedia ").append(vlcUrl).append(" ").append(androidUrl).append(" ").append(title);
			videoPlayer.quality = quality;
			// A file named after the title with the "_720.mp4" suffix under external storage
			// Videos is played instead of the HD URL.
			if (androidUrl != null) {
				// A locally stored HD copy takes precedence over the stream
				File file = new File(Environment.getExternalStorageDirectory().getPath() + "/Videos/" + title
						+ "_720.mp4");
				if (file.isFile()) {
					Toast.makeText(videoPlayer.contextRef.get(), "HD is local", Toast.LENGTH_SHORT).show();
					videoPlayer.hdMediaUrl = file.getPath();
				} else {
					videoPlayer.hdMediaUrl = androidUrl;
				}
			}
			videoPlayer.mediaUrl = vlcUrl;
			videoPlayer.videoId = title;
			videoPlayer.loadMedia();
			onLoadComplete();
		}

		@Override
		public final void onError() {
			String str = TAG;
			mediaLoader = null;
		}
	};
	TrainingDataListener routeListener = new TrainingDataListener() {
		// Installs the route arrays and index maps into the tracker, then counts one load
		// completion before the chart and listener receive the data.
		@Override
		public final void onTrainingDataLoaded(final DistanceData[] markers, final DataPoint[] samples,
											   final ProgressSample[] laps, final HashMap<Integer, Long> trackerIndex,
											   final HashMap<Long, Integer> durationIndex, final HashMap<Long, Integer> trackerDuration) {
			String str = TAG;
			trackLoader = null;
			trainingState.markers = markers;
			trainingState.samples = samples;
			trainingState.laps = laps;
			trainingState.timeByIndex = trackerIndex;
			trainingState.indexByTime = durationIndex;
			trainingState.sampleIndexByTime = trackerDuration;
			onLoadComplete();
			summary.setData(markers, samples);
			callbacks.onDataLoaded(markers, samples);
		}

		@Override
		public final void onTrainingDataFailed() {
			String str = TAG;
			trackLoader = null;
		}
	};

	public boolean flagV = false;
	/**
	 * Set by BackgroundCheckTask. While set, onLoadComplete skips the resume prompt.
	 */
	private boolean inBackground = false;
	public EngineType engine = null;
	/**
	 * Forwards each timer tick, which arrives on the Timer's thread, to onTick.
	 */
	TickListener tickListener = new TickListener() {
		@Override
		public final void onTick(int time) {
			ActivityMode.this.onTick(time);
		}
	};
	public PlayerListener statusListener = new PlayerListener() {
		@Override
		public final void onReady() {
			onLoadComplete();
		}

		// Only SHOWCASE reacts to the video ending. The activity is marked complete so
		// findActivity stops offering it. The database is reopened if needed and closed again only
		// when it was reopened here. The ride then finishes with the full duration as its resume
		// time.
		@Override
		public final void onPlaybackFinished() {
			if (mode == TrainingMode.SHOWCASE) {
				if (callbacks != null) {
					player.pause();
					if (mode == TrainingMode.SHOWCASE) {
						ActivityTracker tracker = activityDatabase;
						boolean reopened = false;
						if (!tracker.databaseHelper.database.isOpen()) {
							tracker.databaseHelper = new DatabaseManager(tracker.context);
							tracker.databaseHelper.open();
							tracker.database = tracker.databaseHelper.database;
							tracker.equipmentDataSource.db = tracker.database;
							reopened = true;
						}
						tracker.activityObject.complete = true;
						tracker.equipmentDataSource.setComplete(tracker.activityObject, true);
						new StringBuilder("setForceComplete true result ").append(tracker.activityObject.isComplete());
						// Only a database reopened here is closed again
						if (reopened) {
							tracker.stop();
						}
					}
					finishTraining(true);
				}
			}
		}

		@Override
		public final void onProximity() {
			callbacks.onResume();
		}

		@Override
		public final void onMediaChanged() {

		}

		@Override
		public final void onBufferingChanged(boolean buffering) {
			callbacks.onBufferingChanged(buffering);
		}
	};
}
