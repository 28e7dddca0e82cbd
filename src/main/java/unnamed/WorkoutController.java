/*
 * Manages one interval-training activity and its stored session. The constructor opens the
 * database and builds three table stores on the same handle. startWorkout creates or reuses the
 * activity, loads equipment and profile, refreshes the database handle and creates the session
 * row. finishWorkout then either saves through the session manager or tidies up through
 * saveIfNeeded, guarded by activityFinished so that it acts once.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;

public final class WorkoutController
{
    private boolean initialized = false;
    /**
     * When true, finishWorkout marks the activity finished without saving anything.
     */
    public boolean isReady;
    private Context context;
    public Activity currentWorkout = null;
    public ActivitySession savedSession = null;
    public Equipment summary = null;
    public List<Equipment> summaries = null;
    public Profile settings = null;
    int currentId = -1;
    /**
     * Cleared by startWorkout. finishWorkout saves through the session manager only when this is
     * true.
     */
    public boolean hasData = false;
    boolean dataSaved = false;
    /**
     * Must be set before startWorkout, which reads its id when it creates the activity.
     */
    Record workout;
    /**
     * Set by finishWorkout and saveIfNeeded. While it is true, later finishWorkout calls return at
     * once.
     */
    public boolean activityFinished = false;
    private int defaultType;
    public DatabaseManager databaseHelper;
    public SQLiteDatabase database;
    public ActivityDao sessionStore;
    public ActivitySessionTable workoutStore;
    public ActivitySessionDataTable lapStore;
    private UserManager trainingConfig;
    public TrainingSession2 userProfile;
    public SessionManager sessionRecorder;

    public WorkoutController(Context context)
    {
        databaseHelper = null;
        database = null;
        sessionStore = null;
        workoutStore = null;
        lapStore = null;
        trainingConfig = UserManager.getInstance();
        userProfile = TrainingSession2.getInstance();
        sessionRecorder = SessionManager.getInstance();
        defaultType = TrainingController.EngineType.DEFAULT.periodMillis;
        this.context = context;
        // The three stores below share this one SQLiteDatabase, and startWorkout repoints all of
        // them when it reopens.
        databaseHelper = new DatabaseManager(this.context);
        databaseHelper.open();
        database = databaseHelper.database;
        sessionStore = new ActivityDao(database);
        workoutStore = new ActivitySessionTable(database);
        lapStore = new ActivitySessionDataTable(database);
        this.sessionRecorder.start(this.context);
    }

    public final void startWorkout()
    {
        // An existing activity is reused. A new one is tied to the user's hash id only when the
        // user is logged in.
        if(currentWorkout == null)
            if(trainingConfig.isLoggedIn())
                currentWorkout = sessionStore.createTraining(workout.id, trainingConfig.hashId, TrainingController.TrainingMode.INTERVAL_TRAINING);
            else
                currentWorkout = sessionStore.createTrainingForMode(workout.id, TrainingController.TrainingMode.INTERVAL_TRAINING);
        summary = userProfile.findPrimaryEquipment();
        summaries = userProfile.getActiveEquipment();
        settings = userProfile.getProfile();
        hasData = false;
        // With a non-null databaseHelper this branch always runs: it reopens the database and
        // hands the new handle to all three stores so none keeps the old one.
        if(databaseHelper != null || !databaseHelper.database.isOpen())
        {
            databaseHelper.open();
            database = databaseHelper.database;
            sessionStore.db = database;
            workoutStore.database = database;
            lapStore.database = database;
        }
        ActivitySessionTable tableWorkouts = workoutStore;
        long activityId = currentWorkout.id;
        long lastSessionId = 0L;
        // findPrimaryEquipment must return an object, since its id is read here without a check.
        int primaryEquipmentId = summary.jalriliaEquipmentId;
        // Example: equipment ids 3 and 7 build "3|7|", and the trailing separator is cut to give
        // "3|7".
        String activeEquipmentIds = "";
        if(summaries != null)
        {
            for(Iterator iterator = summaries.iterator(); iterator.hasNext();)
            {
                Equipment equipmentOption = (Equipment)iterator.next();
                activeEquipmentIds = (new StringBuilder(String.valueOf(activeEquipmentIds))).append(equipmentOption.jalriliaEquipmentId).append("|").toString();
            }

            if(activeEquipmentIds != "")
                activeEquipmentIds = activeEquipmentIds.substring(0, activeEquipmentIds.length() - 1);
        }
        savedSession = tableWorkouts.create(activityId, lastSessionId, primaryEquipmentId, activeEquipmentIds, settings.manufacturerId, settings.modelId, null, settings.wheelCircumference, userProfile.profileSettings, false, settings.bikeWeight, AppUtils.getTimezoneOffset());
        dataSaved = false;
        initialized = true;
    }

    public final void finishWorkout(int status)
    {
        (new StringBuilder("finish ")).append(status).append(" wassaved ").append(isReady);
        // A repeated call returns here, so saving happens at most once while activityFinished
        // stays true.
        if(activityFinished)
            return;
        (new StringBuilder("mActivityFinished ")).append(activityFinished);
        (new StringBuilder("hasData ")).append(hasData);
        // With isReady set, nothing is saved. Otherwise, without data the empty rows are tidied
        // up; with data the session is saved with the given status.
        if(!isReady)
            if(!hasData)
                saveIfNeeded();
            else
                sessionRecorder.saveSession(currentWorkout, savedSession.id, status, TrainingController.TrainingMode.INTERVAL_TRAINING);
        activityFinished = true;
        (new StringBuilder("mActivityFinished ")).append(activityFinished);
    }

    /**
     * Marks the activity finished and deletes the session row if it never received data. It then
     * inserts the activity when no session row refers to it.
     */
    public final void saveIfNeeded()
    {
        activityFinished = true;
        if(savedSession != null && savedSession.getLastSessionData() == null)
            workoutStore.delete(savedSession);
        if(currentWorkout != null && workoutStore.findFirstByActivityId(currentWorkout.id) == null)
            sessionStore.insertActivity(currentWorkout);
    }
}
