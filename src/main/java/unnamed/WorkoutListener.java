/*
 * Callbacks for the training screen: messages, workout start and stop, pause, resume, reset and
 * finish, and changes of state, status, mode, type, lock and power zone. It also covers loaded
 * data and media, saves, buffering, position jumps and WorkoutTracker updates.
 */
package unnamed;

public interface WorkoutListener
{
	public abstract void onNamedMessage(String messageId, String messageText);
    public abstract void onWorkoutStart();
    public abstract void onStateChanged(TrainingController.ProfileState state);
    public abstract void onMessage(String textToShow);
    public abstract void onDataLoaded(DistanceData distanceData[], DataPoint dataPoints[]);
    /**
     * Carries the mode, the activity, user and session ids as strings, a details-visibility value
     * and the status of the saved workout.
     */
    public abstract void onWorkoutSaved(TrainingController.TrainingMode mode, String activityId, String userId, String sessionId, int detailsVisible, int status);
    public abstract void onSessionLoaded(MediaItem media);
    public abstract void onStatusChanged(TrainingController.TrainingStatus status);
    public abstract void onLockChanged(boolean isLocked);
    public abstract void onTypeChanged(TrainingController.PowerState type);
    public abstract void onPausedChanged(boolean isPaused);
    public abstract void onResume();
    /**
     * Passes the tracker itself, so receivers can read its current values such as distance and
     * progressPercent.
     */
    public abstract void onTrackerUpdate(WorkoutTracker tracker, float deltaSeconds);
    public abstract void onModeChanged(TrainingController.TrainingMode newMode);
    public abstract void onPause();
    public abstract void onReset();
    public abstract void onFinish();
    public abstract void onWorkoutStop();
    public abstract void onActivityOpened(boolean opened);
    public abstract void onPositionJump();
    public abstract void onBufferingChanged(boolean buffering);
    public abstract void onPowerZoneChanged(int level);
}
