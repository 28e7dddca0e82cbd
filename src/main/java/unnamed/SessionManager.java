/*
 * Synchronises locally stored training activities and their sessions with a remote API, and passes
 * finished activities on to an export platform. A sync pass starts with connect: SyncChecker reads
 * the database and creates remote activities for sessions that have no sync id. It saves sessions
 * that were created but not yet saved, queues activities ready for export, and then asks the
 * server for activities missing locally. Each network task reports to one of the listener fields,
 * which write the returned ids and dates back to the database and chain the next step. These steps
 * share four pieces of state: pendingSessions links a create to its save, pendingSaves counts
 * unanswered saves, pendingActivities holds the export queue, and the failed flag with logBuffer
 * forms the error report. start must run before any of this, because every step opens the database
 * with the stored context.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TrainingController.TrainingMode;

/**
 * A single instance is kept and shared by the UI and the task callbacks, so the queues and
 * counters below live across sync passes until the process ends.
 */
public class SessionManager {

    private final static String TAG = SessionManager.class.getSimpleName();

    /**
     * Created lazily by getInstance on its first call.
     */
    static private SessionManager instance = null;
    private Context context;
    /**
     * Set by any step that hits a JSON or database problem. Each reporting block resets it to
     * false before it turns logBuffer into an Exception, so one failure is reported once.
     */
    private boolean failed;
    private ApiClient apiClient;
    private UserManager userAccount;
    private AppConfig appConfig;
    /**
     * Receives reload and refresh requests. Most callbacks check it for null before calling it, so
     * it may stay unset.
     */
    public WaveListener listener = null;
    /**
     * Export queue filled by SyncChecker. Entries are deduplicated by jalriliaSyncId and drained
     * from the front by importNextPending, one export at a time.
     */
    private List<Activity> pendingActivities;
    /**
     * Step-by-step trace text. On a failure it becomes the message of the Exception passed to
     * errorListener, and after each report it is reset to an empty string.
     */
    private LogBuffer logBuffer;
    /**
     * Number of SaveSessionTask requests started but not yet answered. A reload is requested only
     * when this returns to zero, for example two saves in flight give 2, then 1, then 0 and one
     * reload.
     */
    private int pendingSaves = 0;
    /**
     * Sessions whose remote activity was requested by SyncChecker. onCreateSucceeded looks one up
     * by local id to send its save once the server has assigned a session sync id.
     */
    private List<ActivitySession> pendingSessions;
    /**
     * -1 means no rejection is recorded. It is set by onImportRejected and reset by
     * importNextPending and by a successful save.
     */
    private long rejectedActivityId = -1;

    /**
     * Only collects the other singletons and empty queues. The context stays null until start is
     * called.
     */
    private SessionManager() {
        apiClient = ApiClient.getInstance();
        userAccount = UserManager.getInstance();
        appConfig = AppConfig.getInstance();
        pendingActivities = new ArrayList<Activity>();
        logBuffer = LogBuffer.getInstance();
        pendingSessions = new ArrayList<ActivitySession>();
    }

    public void start(Context context) {
        // The application context is stored so that this long-lived singleton holds no Activity.
        // start must be called before any method that opens the database.
        this.context = context.getApplicationContext();
    }

    static public SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }

        return instance;
    }

    /**
     * run is called directly, not start, so the whole scan executes on the calling thread before
     * connect returns.
     */
    public void connect() {
        SyncChecker syncer = new SyncChecker();
        syncer.run();
    }

    /**
     * The training log's refresh asks for the same sync under this name.
     */
    public void stop() {
        connect();
    }

    /**
     * Runs two database passes. The first creates, saves or queues local data, and the second
     * builds the list of sessions the server should not send back.
     */
    public class SyncChecker extends Thread {

        public void run() {
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();
            ActivityDao activityDao = new ActivityDao(dbManager.database);
            ActivitySessionTable activitySessionTable = new ActivitySessionTable(dbManager.database);
            List<Activity> allActivities = activityDao.getAll();

            for (Activity activity : allActivities) {
                List<ActivitySession> sessions = activitySessionTable.findByActivityId(activity.id);
                // This flag is overwritten for each session, so after the loop it reflects only
                // the last session returned. An activity with no sessions leaves it false.
                boolean hasEntries = false;
                for (ActivitySession session : sessions) {
                    if (session.getLastSessionData() != null) {
                        hasEntries = true;
                    } else {
                        hasEntries = false;
                    }

                    // acs_end_date is written only when a save succeeds or when the server reports
                    // an end date for a downloaded session. A zero value therefore keeps the
                    // session in this retry branch on every connect.
                    if(session.endDate == 0) {
                        // This session hasn't been saved on Jalrilia, we need to create and/or save it
                        new StringBuilder().append("endDate == 0 syncId = ").append(session.jalriliaSyncId);

                        // The session is added to pendingSessions only after createActivity has
                        // returned. If it has no last data, onCreateSucceeded finds it but skips
                        // the save.
                        if (session.jalriliaSyncId == null) {
                            // This session activity hasn't been created yet
                            createActivity(activity.id, session.id, activity.mode);
                            pendingSessions.add(session);
                        } else if (session.endDate == 0 &&
                                session.getLastSessionData() != null &&
                                session.jalriliaSyncId != null &&
                                !session.jalriliaSyncId.equalsIgnoreCase("1")) {
                            // Created but not saved
                            saveSession(activity, session.id, session.getLastSessionData().elapsedTime, 1);
                        }
                    }
                }

                // Tracks whether an activity with the same sync id is already queued, so a
                // repeated connect does not queue it twice.
                boolean alreadyExists = false;

                // If the activity is not yet exported, has been synced and has data,
                // queue it for export unless it is already queued
                if (activity.exports.size() == 0 &&
                    activity.jalriliaSyncId != null &&
                    hasEntries) {

                    // Linear scan over the queue, which normally holds only the few activities not
                    // yet exported.
                    for (Activity pendingActivity : pendingActivities) {
                        if (activity != null) {
                            // Activities enter pendingActivities only through the check above,
                            // which requires a non-null jalriliaSyncId. That makes equals here safe
                            // to call, and it dedupes by sync id rather than by object.
                            if (pendingActivity.jalriliaSyncId.equals(activity.jalriliaSyncId)) {
                                alreadyExists = true;
                            }
                        }
                    }

                    if (!alreadyExists) {
                        pendingActivities.add(activity);
                    }
                }
            }

            // The first connection is closed before the export chain and the second pass, which
            // each open their own.
            dbManager.dbHelper.close();

            // Starts exporting the head of the queue. Later entries follow one by one from
            // onImportSucceeded.
            importNextPending();

            new StringBuilder().append("trainingckecksync user is connected ").append(userAccount.isLoggedIn()).append(" hashid ").append(userAccount.hashId);

            // Ask the server for the activities missing locally, listing the sessions we already have
            if (userAccount.isLoggedIn() && userAccount.hashId != null) {
                // Skipped entirely when the user is not logged in or has no hashId, so no
                // missing-activities request is made and the listener gets no reload from this
                // pass.
                DatabaseManager syncDbManager = new DatabaseManager(context);
                syncDbManager.open();
                ActivityDao userActivityDao = new ActivityDao(syncDbManager.database);
                ActivitySessionTable userSessionTable = new ActivitySessionTable(syncDbManager.database);
                List<Activity> userActivities = userActivityDao.getByUser(userAccount.hashId);
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
                nvp.add(new BasicNameValuePair("userId", userAccount.hashId));
                // Built as a JSON list such as [{"id":"abcdefg","isSaved":true}]. Only sessions of
                // activities that have a sync id are listed, and sessions whose id is null or
                // equals "1" are skipped. isSaved is true when endDate is non-zero.
                JSONArray existingSessions = new JSONArray();

                // A JSONException stops filling the list, but whatever was added so far is still
                // sent.
                try {
                    for (Activity userActivity : userActivities) {
                        if (userActivity.jalriliaSyncId != null) {
                            for (ActivitySession session : userSessionTable.findByActivityId(userActivity.id)) {
                                JSONObject entry = new JSONObject();
                                if (session.jalriliaSyncId != null && !session.jalriliaSyncId.equalsIgnoreCase("1")) {
                                    entry.put("id", session.jalriliaSyncId);
                                    entry.put("isSaved", session.endDate != 0);
                                    existingSessions.put(entry);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                nvp.add(new BasicNameValuePair("existingSessions", existingSessions.toString()));
                syncDbManager.dbHelper.close();
                nvp.toString();
                // The server's answer arrives in missingActivitiesListener, which inserts the
                // activities and sessions that were not listed.
                MissingActivitiesTask missingTask = new MissingActivitiesTask(missingActivitiesListener, apiClient, nvp);
                missingTask.execute();
            }
        }
    }

    /**
     * Like connect, this calls run directly, so the request is built on the caller's thread.
     */
    public void createActivity(long activityId, long sessionId, TrainingController.TrainingMode mode) {
        ActivityCreator creator = new ActivityCreator(activityId, sessionId, mode);
        creator.run();
    }

    /**
     * Builds the create request for one local activity and session and marks the activity as
     * push-in-progress. The server's ids come back through activityCreateListener.
     */
    public class ActivityCreator extends Thread {
        private long activityId = 0;
        private long sessionId = 0;
        /**
         * These defaults are always replaced by the constructor.
         */
        private TrainingMode mode = TrainingMode.DEFAULT;

        public ActivityCreator (long activityId, long sessionId, TrainingMode mode) {
            this.activityId = activityId;
            this.sessionId = sessionId;
            this.mode = mode;
        }

		public void run() {
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();
            logBuffer.append("CreateActivity database is " + dbManager.database.isOpen() + "\r\n");
            ActivityDao activityDao = new ActivityDao(dbManager.database);
            ActivitySessionTable activitySessionTable = new ActivitySessionTable(dbManager.database);
            // A missing activity takes the error branch below. The session is dereferenced without
            // a null check, so sessionId must refer to an existing row.
            Activity ca = activityDao.getTraining(activityId);
            ActivitySession session = activitySessionTable.findById(sessionId);
            if (ca != null) {
                List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);

                for (int i = 0; i < Trainer.EquipmentModel.values().length; ++i) {
                    Trainer.EquipmentModel model = Trainer.EquipmentModel.values()[i];
                    // Only the first matching model is sent. When none matches,
                    // jalriliaPrimaryEquipment is left out of the request.
                    if (model.id == Long.valueOf(session.jalriliaEquipmentId)) {
                        nvp.add(new BasicNameValuePair("jalriliaPrimaryEquipment", model.key));
                        break;
                    }
                }

                // Concatenate multiple Sensors
                List<String> sensors = null;
                new StringBuilder().append("ADDITIONAL fullstring is ").append(session.jalriliaAdditionalIds);
                // The pipe is escaped because split takes a regular expression. For "3|7|", split
                // returns ["3","7"], since trailing empty strings are dropped. A non-numeric piece
                // makes parseLong throw NumberFormatException, which is not caught here.
                if (session.jalriliaAdditionalIds != null) {
                    sensors = Arrays.asList(session.jalriliaAdditionalIds.split("\\|"));
                }

                if (sensors != null) {
                    String additionalString = "";
                    for (String sensor : sensors) {
                        if (!sensor.isEmpty()) {
                            long id = Long.parseLong(sensor);
                            for (Trainer.SensorType sensorType : Trainer.SensorType.values()) {
                                // Each numeric id is matched against every SensorType, and each
                                // match appends its key and a separator. For ids 3 and 7 mapping
                                // to keys a and b, the string becomes "a|b|", and then "a|b" after
                                // the cut below.
                                if (sensorType.id == id) {
                                    additionalString += sensorType.key + "|";
                                }
                            }
                        }
                    }

                    // additionalString still refers to the initial literal only when nothing was
                    // appended, so the field is sent only when at least one key matched. The
                    // substring then removes the trailing separator.
                    if (additionalString != "") {
                        additionalString = additionalString.substring(0, additionalString.length() - 1);
                        nvp.add(new BasicNameValuePair("additionnalSensors", additionalString));
                    }
                }

                nvp.add(new BasicNameValuePair("simulationEngineEnabled", Long.toString(session.simulationEngineEnabled)));
                nvp.add(new BasicNameValuePair("timezoneOffset", Integer.toString(session.timezoneOffset)));

                if (ca.video != null) {
                    nvp.add(new BasicNameValuePair("videoId", ca.video.vidId));
                }

                nvp.add(new BasicNameValuePair("bikeType", session.bikeType.label));

                // -1 means the model is unknown, which is the same value missingActivitiesListener
                // stores when the server omits equipmentId or manufacturerId.
                if (session.jalriliaModelId != -1) {
                    nvp.add(new BasicNameValuePair("equipmentId", Long.toString(session.jalriliaModelId)));
                }

                nvp.add(new BasicNameValuePair("equipmentWeight", Long.toString(session.equipmentWeight)));

                if (session.jalriliaManufacturerId != -1) {
                    nvp.add(new BasicNameValuePair("manufacturerId", Long.toString(session.jalriliaManufacturerId)));
                }

                if (ca.jalriliaSyncId != null) {
                    nvp.add(new BasicNameValuePair("activityId", ca.jalriliaSyncId));
                }

                if(userAccount.homeLocation != null) {
                    nvp.add(new BasicNameValuePair("userLocation", userAccount.homeLocation.latitude + "," + userAccount.homeLocation.longitude));
                }

                nvp.add(new BasicNameValuePair("userId", userAccount.hashId));
                nvp.add(new BasicNameValuePair("wheelCircumference", Float.toString(session.wheelCircumference)));
                // The mode is sent as its enum ordinal, so reordering the TrainingMode constants
                // changes the numbers the server receives.
                int idMode = mode.ordinal();
                nvp.add(new BasicNameValuePair("trainingMode", Integer.toString(idMode)));

                // If it's interval training let's send the interval training id
                if(mode == TrainingMode.INTERVAL_TRAINING) {
                    nvp.add(new BasicNameValuePair("intervalTrainingId", String.valueOf(ca.intervalTrainingId)));
                }

                // The push-in-progress flag is set before the request starts. Both
                // onCreateSucceeded and onCreateFailed clear it through clearPushInProgress.
                ContentValues values = new ContentValues();
                values.put("act_push_in_progress", 1);
                activityDao.db.update("activity",
                        values, "_id = " + ca.id, null);

                logBuffer.append("Creating Activity with\r\n");
                for (int i = 0; i < nvp.size(); ++i) {
                    new StringBuilder().append("  ").append(nvp.get(i).getName()).append(": ").append(nvp.get(i).getValue());
                    logBuffer.append("  " + nvp.get(i).getName() + ": " + nvp.get(i).getValue() + "\r\n");
                }

                // The connection is closed before the task starts. The callbacks open their own,
                // since they may run after this method returns.
                dbManager.dbHelper.close();
                // The local activity and session ids travel with the task so the callback knows
                // which rows to update.
                ActivityCreateTask act = new ActivityCreateTask(activityCreateListener, apiClient, nvp, ca.id, session.id);
                act.execute();
            } else {
                logBuffer.append("CreateActivity trainingObject was NULL" + "\r\n");

                // The report is sent to errorListener only when hasConnectivity returns false. The
                // buffer is emptied in either case.
                failed = false;

                Exception e = new Exception(logBuffer.buffer);
                new StringBuilder().append("Exception is ").append(e.getMessage());

                if (!AppUtils.hasConnectivity(context)) {
                    appConfig.errorListener.onException(e);
                }

                logBuffer.buffer = "";
            }
        }
    }

    /**
     * Handles the reply to ActivityCreateTask by storing the remote activity id, session id and
     * start date, then sending any save that was waiting on this create.
     */
    ActivityCreateListener activityCreateListener = new ActivityCreateListener() {
		@Override
        public void onCreateSucceeded(JSONObject data, long activityId, long activitySessionId) {
            logBuffer.append("onCreateActivitySuccess activityId:" + activityId + " activitySessionId:" + activitySessionId + "\r\n");
            logBuffer.append("Opening Database...\r\n");
            new StringBuilder().append("onCreateActivitySuccess ").append(activityId).append(" ").append(activitySessionId).append(" ").append(data.toString());

            DatabaseManager dbManager = new DatabaseManager(context);
            if (dbManager.open()) {
                logBuffer.append("Database is " + dbManager.database.isOpen() + "\r\n");
                ActivityDao activityDao = new ActivityDao(dbManager.database);
                ActivitySessionTable activitySessionTable = new ActivitySessionTable(dbManager.database);

                try {
                    // The expected reply has the shape {"id":..., "session":{"id":...,
                    // "startDateUnixTimestamp":...}}. Any missing key throws, the remaining
                    // updates in this block are skipped, and failed is set.
                    String kinId = data.getString("id");

                    // Ids of 6 characters or fewer are not stored. For example, "abc123" leaves
                    // act_jalrilia_sync_id unchanged, while "abc1234" is written.
                    if (kinId.length() > 6) {
                        ContentValues values = new ContentValues();
                        values.put("act_jalrilia_sync_id", kinId);
                        activityDao.db.update("activity", values, "_id = " + activityId, null);
                    }

                    JSONObject sessionObject = data.getJSONObject("session");
                    String sessionSyncId = sessionObject.getString("id");

                    if (sessionSyncId.length() > 6) {
                        ContentValues values = new ContentValues();
                        values.put("acs_jalrilia_sync_id", sessionSyncId);
                        activitySessionTable.database.update("activity_session", values, "_id = " + activitySessionId, null);
                    }

                    // The start date is written even when the session id above was too short to
                    // store.
                    long startDate = sessionObject.getLong("startDateUnixTimestamp");

                    ContentValues values = new ContentValues();
                    values.put("acs_start_date", startDate);
                    activitySessionTable.database.update("activity_session", values, "_id = " + activitySessionId, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                    logBuffer.append("JSONException saving activity on create with e " + e.getMessage() + "\r\n");
                    failed = true;
                }

                // The flag is cleared whether or not the JSON was complete, so the activity is not
                // left marked as pushing.
                activityDao.clearPushInProgress(activityId);

                // The activity is reread after the sync id update, so the save below sends the new
                // id.
                Activity training = activityDao.getTraining(activityId);
                new StringBuilder().append("saveAfterObjects is ").append(pendingSessions.size());
                if (pendingSessions.size() > 0) {
                    ActivitySession foundSession = null;

                    for (ActivitySession session : pendingSessions) {
                        new StringBuilder().append("found session with id ").append(session.id).append(
                                " activitySessionId ").append(activitySessionId);
                        if (session.id == activitySessionId) {
                            foundSession = session;
                            break;
                        }
                    }

                    new StringBuilder().append("ads is ").append(activityDao).append(" training is ").append(training);

                    if (foundSession != null && foundSession.getLastSessionData() != null && training != null) {
                        // This save must come after the acs_jalrilia_sync_id update above.
                        // SessionSaver reloads the session from the database and refuses to upload
                        // when its sync id is null. If the id was 6 characters or fewer it was not
                        // stored, so this save goes to the failure report instead.
                        saveSession(training, foundSession.id, foundSession.getLastSessionData().elapsedTime, 1);
                        // Only a session that was actually saved leaves the queue. One with no
                        // last data, or whose activity could not be read, stays in
                        // pendingSessions.
                        pendingSessions.remove(foundSession);
                    }
                }

                dbManager.dbHelper.close();
            } else {
                // The open failure is recorded so the report below includes the trace gathered so
                // far.
                failed = true;
                logBuffer.append("Failed to open database: isOpen " + dbManager.database.isOpen() + "\r\n");
            }

            // The same report pattern as in ActivityCreator: send only without connectivity, then
            // clear the buffer.
            if (failed) {
                failed = false;

                Exception e = new Exception(logBuffer.buffer);
                new StringBuilder().append("Exception is ").append(e.getMessage());

                if (!AppUtils.hasConnectivity(context)) {
                    // Send Error
                    appConfig.errorListener.onException(e);
                }

                logBuffer.buffer = "";
            }

        }

        // A failed create only clears the push flag and reports. The session keeps its null sync
        // id, so the next connect requests the create again.
        @Override
        public void onCreateFailed(long activityId) {
            logBuffer.append("onCreateActivityError activityId:" + activityId + "\r\n");
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();
            ActivityDao activityDao = new ActivityDao(dbManager.database);
            activityDao.clearPushInProgress(activityId);

            dbManager.dbHelper.close();

            failed = false;

            Exception e = new Exception(logBuffer.buffer);
            new StringBuilder().append("Exception is ").append(e.getMessage());

            if (!AppUtils.hasConnectivity(context)) {
                // Send Error
                appConfig.errorListener.onException(e);
            }

            logBuffer.buffer = "";
        }
    };

    /**
     * This overload leaves mode null, so the interval-only fields accumulatedJoule and
     * equipmentLevel are never added to the data.
     */
    public void saveSession(Activity activity, long sessionId, int elapsedSeconds, int sendDelayed) {
        SessionSaver sessionSaver = new SessionSaver(activity, sessionId, elapsedSeconds, sendDelayed);
        sessionSaver.run();
    }

    /**
     * This overload always sends sendDelayed as 0 and adds the interval fields when mode is
     * INTERVAL_TRAINING.
     */
    public void saveSession(Activity activity, long sessionId, int elapsedSeconds, TrainingMode mode) {
        SessionSaver sessionSaver = new SessionSaver(activity, sessionId, elapsedSeconds, mode);
        sessionSaver.run();
    }

    /**
     * Uploads all stored data points of one session and marks it push-in-progress. The answer is
     * handled by saveSessionListener.
     */
    public class SessionSaver extends Thread {
        private Activity activity;
        private long sessionId = 0;
        private int elapsedSeconds = 0;
        private int sendDelayed = 0;
        private TrainingMode mode;

        public SessionSaver(Activity activity, long sessionId, int elapsedSeconds, int sendDelayed) {
            this.activity = activity;
            this.sessionId = sessionId;
            this.elapsedSeconds = elapsedSeconds;
            this.sendDelayed = sendDelayed;
            // activity must not be null, because its sync id is read here before run checks it.
            logBuffer.append("SaveSession3 activityId:" + activity.jalriliaSyncId + " sessionId:" + sessionId + " timeElapsed:" + elapsedSeconds + " sendDelayed:" + sendDelayed);
        }

        public SessionSaver(Activity activity, long sessionId, int elapsedSeconds, TrainingMode mode) {
            this.activity = activity;
            this.sessionId = sessionId;
            this.elapsedSeconds = elapsedSeconds;
            this.sendDelayed = 0;
            this.mode = mode;
            logBuffer.append("SaveSession4 activityId:" + activity.jalriliaSyncId + " sessionId:" + sessionId + " timeElapsed:" + elapsedSeconds + " sendDelayed:0");
        }

        public void run() {
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();
            logBuffer.append("SaveSession.run database is " + dbManager.database.isOpen() + "\r\n");
            ActivitySessionTable ast = new ActivitySessionTable(dbManager.database);
            ActivitySessionDataTable asdt = new ActivitySessionDataTable(dbManager.database);
            // The session is reloaded from the database, so a sync id written by onCreateSucceeded
            // just before this call is visible.
            ActivitySession session = ast.findById(sessionId);
            List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);

            new StringBuilder().append("jalriliaSyncId is ").append(session.jalriliaSyncId);

            logBuffer.append("SaveSession activityId is " + session.jalriliaSyncId + "\r\n");

            // Without a sync id the server has no session to attach data to, so nothing is sent
            // and the trace is reported.
            if (session.jalriliaSyncId != null) {
                List<ActivitySessionData> datas = asdt.findBySessionId(sessionId);
                JSONArray array = new JSONArray();
                logBuffer.append("Making session data array" + "\r\n");
                try {
                    for (ActivitySessionData data : datas) {
                        JSONObject entry = new JSONObject();
                        entry.put("distance", data.distance);
                        // Negative speeds are sent as -1. For example, -5 becomes -1, while 0 and
                        // 12 stay as they are.
                        entry.put("speed", data.speed >= 0 ? data.speed : -1);
                        entry.put("elapsedTime", data.elapsedTime);

                        // Cadence, heart rate and power are omitted when they are 0 or below, so
                        // the server receives only measured values.
                        if (data.cadence > 0) {
                            entry.put("cadence", data.cadence);
                        }

                        if (data.heartRate > 0) {
                            entry.put("heartRate", data.heartRate);
                        }

                        if (data.power > 0) {
                            entry.put("power", data.power);
                        }

                        // Unlike the fields above, a workout load of 0 is still sent. Only
                        // negative values are left out, and the bonus is sent together with the
                        // load.
                        if (data.currentKinos >= 0) {
                            entry.put("workoutLoad", data.currentKinos);
                            entry.put("workoutLoadBonus", data.currentKinosBonus);
                        }

                        if (mode == TrainingMode.INTERVAL_TRAINING) {
                            new StringBuilder().append("db accumulatedJoule is ").append(data.accumulatedJoule);
                            entry.put("accumulatedJoule", data.accumulatedJoule);
                            entry.put("equipmentLevel", data.currentEquipmentLevel);
                        }

                        array.put(entry);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new StringBuilder().append("CATCHED JSON EXCEPTION ").append(e.getMessage());
                    logBuffer.append("JSONException making json array e is " + e.getMessage() + "\r\n");
                    failed = true;
                }

                // If a JSONException interrupted the loop, the points built before it are still
                // sent, and failed is also set.
                nvp.add(new BasicNameValuePair("data", array.toString()));
                nvp.add(new BasicNameValuePair("realActivityTime", Integer.toString(elapsedSeconds)));
                nvp.add(new BasicNameValuePair("videoResumeTime", Long.toString(session.videoResumeTime)));
                nvp.add(new BasicNameValuePair("activitySessionId", session.jalriliaSyncId));
                // The crash field carries session.reserved unchanged.
                nvp.add(new BasicNameValuePair("crash", Long.toString(session.reserved)));
                nvp.add(new BasicNameValuePair("sendDelayed", Integer.toString(sendDelayed)));

                // forceComplete is added only when the activity reports itself complete. Otherwise
                // the field is absent rather than sent as 0.
                if (activity != null) {
                    if (activity.isComplete()) {
                        nvp.add(new BasicNameValuePair("forceComplete", "1"));
                    }
                }

                // Get our device info and identify the primary device
                Trainer primaryDevice = TrainingSession2.getInstance().primary;

                if (primaryDevice != null)
                {
					// Check if we got a FEC trainer
                	if (primaryDevice instanceof FecTrainerDevice) {
                		FecTrainerDevice fec = (FecTrainerDevice) primaryDevice;
                		
                		// Check if we got the manufacturer id
                		if (fec.manufacturerId >= 0)
                			nvp.add(new BasicNameValuePair("antManufacturerId",  String.valueOf(fec.manufacturerId)));
                	}
                }

                logBuffer.append("Save session data is" + "\r\n");
                for (int i = 0; i < nvp.size(); ++i) {
                    new StringBuilder().append("  ").append(nvp.get(i).getName()).append(": ").append(nvp.get(i).getValue());
                    logBuffer.append(nvp.get(i).getName() + ": " + nvp.get(i).getValue() + "\r\n");
                }

                // This flag is cleared by both saveSessionListener callbacks.
                ContentValues values = new ContentValues();
                values.put("aca_push_in_progress", 1);
                ast.database.update("activity_session", values, "_id = " + session.id, null);
                // The counter goes up only when a SaveSessionTask is actually started. Both
                // saveSessionListener callbacks bring it back down, and onReloadRequested fires once
                // it reaches zero.
                pendingSaves++;
                SaveSessionTask sst = new SaveSessionTask(saveSessionListener, apiClient, nvp, session.id);
                sst.execute();
            } else {
                failed = true;
            }

            // This is reached with failed set either after a JSON problem or when the session had
            // no sync id.
            if (failed) {
                failed = false;

                Exception e = new Exception(logBuffer.buffer);
                new StringBuilder().append("Exception is ").append(e.getMessage());

                if (!AppUtils.hasConnectivity(context)) {
                    // Send Error
                    appConfig.errorListener.onException(e);
                }

                logBuffer.buffer = "";
            }

            // Closed after reporting, so the trace above can still read the database state if
            // needed.
            dbManager.dbHelper.close();
        }
    }

    /**
     * Handles replies to SaveSessionTask, keeping pendingSaves, the push flag and the listener
     * notifications in step for both outcomes.
     */
    SaveSessionListener saveSessionListener = new SaveSessionListener() {
		@Override
        public void onSaveSessionSucceeded(JSONObject data, long activitySessionId) {
            logBuffer.append("onSaveSessionSuccess sessionId:" + activitySessionId + "\r\n");
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();

            logBuffer.append("SaveSession database is " + dbManager.database.isOpen() + "\r\n");
            ActivityDao activityDao = new ActivityDao(dbManager.database);
            ActivitySessionTable sessionTable = new ActivitySessionTable(dbManager.database);

            try {
                // The end date arrives as a string and is parsed, so "12345" becomes 12345L. A
                // non-numeric value throws NumberFormatException, which this catch does not
                // handle.
                long endDate = Long.parseLong(data.getString("endDateUnixTimestamp"));
                ContentValues values = new ContentValues();
                values.put("acs_end_date", endDate);
                sessionTable.database.update("activity_session", values, "_id = " + activitySessionId, null);

                // Find the Activity which this session belongs to
                ActivitySession session = sessionTable.findById(activitySessionId);
                Activity training = activityDao.getTraining(session.activityId);
                rejectedActivityId = -1;

                // If we are configured to export new activities, and if we are
                // connected, export the relevant training
                if (appConfig.retryCount == LoginDialog.Mode.FIRST) {
                    GeonauteSession geonauteSession = GeonauteSession.getInstance();
                    if (geonauteSession.isLoggedIn()) {
                        ActivityImportTask imp = new ActivityImportTask(context, activityImportListener,
                                training.jalriliaSyncId, geonauteSession.ldid, geonauteSession.requestKey, training.id);
                        imp.execute();
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
                logBuffer.append("JSONException SaveSession with e " + e.getMessage() + "\r\n");
                failed = true;
            }

            // Cleared after the try block, so the flag is dropped even when the reply was
            // malformed.
            sessionTable.clearPushInProgress(activitySessionId);

            dbManager.dbHelper.close();

            // The guard keeps the counter from going below zero if a reply arrives without a
            // matching increment.
            if (pendingSaves > 0) {
                pendingSaves--;
            }

            // onReloadRequested fires only when no save request is still awaiting a reply.
            if (pendingSaves == 0 && listener != null) {
                listener.onReloadRequested();
            }

            if (failed) {
                failed = false;

                Exception e = new Exception(logBuffer.buffer);
                new StringBuilder().append("Exception is ").append(e.getMessage());

                if (!AppUtils.hasConnectivity(context)) {
                    // Send Error
                    appConfig.errorListener.onException(e);
                }

                logBuffer.buffer = "";
            } else {
                // The trace is discarded after a successful save as well, so the next operation
                // starts with an empty buffer.
                logBuffer.buffer = "";
            }
        }

        @Override
        public void onSaveSessionFailed(long activitySessionId) {
            logBuffer.append("saveSessionError sessionId:" + activitySessionId + "\r\n");
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();

            ActivitySessionTable sessionTable = new ActivitySessionTable(dbManager.database);

            sessionTable.clearPushInProgress(activitySessionId);

            dbManager.dbHelper.close();

            // A failed save still counts as answered, so the counter and the onReloadRequested check
            // match the success path.
            if (pendingSaves > 0) {
                pendingSaves--;
            }

            if (pendingSaves == 0 && listener != null) {
                listener.onReloadRequested();
            }

            // A failed save is always turned into a report, and it is sent only when
            // hasConnectivity returns false.
            failed = false;
            Exception e = new Exception(logBuffer.buffer);
            new StringBuilder().append("Exception is ").append(e.getMessage());

            if (!AppUtils.hasConnectivity(context)) {
                // Send Error
                appConfig.errorListener.onException(e);
            }

            logBuffer.buffer = "";
        }
    };

    /**
     * Takes the head of pendingActivities in FIFO order and removes it before any export starts.
     * Only onImportSucceeded calls this again, so after a failure, a rejection, another export
     * mode or a disconnected session, the remaining entries wait for the next connect.
     */
    public void importNextPending() {
        // Clearing this value here lets each new export attempt start with no recorded rejection.
        rejectedActivityId = -1;
        if (pendingActivities.size() > 0) {
            Activity activity = pendingActivities.get(0);
            if (activity != null) {
                // The entry is removed before the export starts, so a failure or a rejection does
                // not retry the same activity in this chain.
                pendingActivities.remove(0);

                // If we are configured to export new activities, and if we are
                // connected, export the relevant training
                if (appConfig.retryCount == LoginDialog.Mode.FIRST) {
                    GeonauteSession geonauteSession = GeonauteSession.getInstance();
                    if (geonauteSession.isLoggedIn()) {
                        ActivityImportTask imp = new ActivityImportTask(context, activityImportListener,
                                activity.jalriliaSyncId, geonauteSession.ldid, geonauteSession.requestKey, activity.id);
                        imp.execute();
                    }
                }
            }
        }
    }

    /**
     * Reacts to export results. Only a success advances the queue, while a failure or a rejection
     * asks the listener for a refresh instead.
     */
    ActivityImportListener activityImportListener = new ActivityImportListener() {
        // The export session is read once, when this listener is created, and reused for every
        // callback.
        GeonauteSession geonauteSession = GeonauteSession.getInstance();

        @Override
        public void onImportSucceeded(String activityId, long localId) {
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();
            ActivityExportDao exportDao = new ActivityExportDao(dbManager.database);
            // Records the export of the local activity under the remote activity id and the export
            // session's user id, so SyncChecker no longer queues it because its exports list is no
            // longer empty.
            exportDao.upsertExport(localId, Brands.DeviceBrand.GEONAUTE, activityId, geonauteSession.ldid);

            // Sets the export to be up to date
            exportDao.setNeedUpdate(localId, false);

            dbManager.dbHelper.close();

            listener.onRefreshCancelled();
            // Chains the next queued activity. Exports therefore run one after another, each
            // waiting for the previous success.
            importNextPending();
        }

        @Override
        public void onImportFailed() {
            if (listener != null) {
                listener.onRefreshRequested();
            }
        }

        @Override
        public void onImportRejected(long activityId) {
            // The local id is kept in rejectedActivityId, and its export is flagged as needing an
            // update instead of being removed.
            rejectedActivityId = activityId;
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();
            ActivityExportDao exportDao = new ActivityExportDao(dbManager.database);

            // Marks the export as needing an update
            exportDao.setNeedUpdate(activityId, true);

            listener.onRefreshRequested();
        }
    };

    StatusListener statusListener = new StatusListener() {
        @Override
        public void onMessage(String message) {

        }

        @Override
        public void onDone() {
        }
    };

    /**
     * Imports the server's list of activities that the device lacks, adding videos, interval
     * programs, activities, sessions, last data points and export records as needed.
     */
    MissingActivitiesListener missingActivitiesListener = new MissingActivitiesListener() {
        @Override
        public void onMissingLoaded(JSONArray objects) {
            DatabaseManager dbManager = new DatabaseManager(context);
            dbManager.open();

            ActivityDao activityDao = new ActivityDao(dbManager.database);
            ActivitySessionTable activitySessionTable = new ActivitySessionTable(dbManager.database);
            ActivitySessionDataTable activitySessionDataTable = new ActivitySessionDataTable(dbManager.database);
            VideoDao videoDao = new VideoDao(dbManager.database);
            TrainingModeDao trainingModeDao = new TrainingModeDao(dbManager.database);
            ActivityExportDao activityExportDao = new ActivityExportDao(dbManager.database);

            try {

                for (int i = 0; i < objects.length(); ++i) {

                    JSONObject object = objects.getJSONObject(i);
                    new StringBuilder().append("response: ").append(object);
                    JSONArray sessions = object.getJSONArray("sessions");
                    String jalriliaSyncId = object.getString("id");
                    // An activity already known by sync id is reused, and only its sessions and
                    // exports below are updated.
                    Activity activity = activityDao.getBySyncId(jalriliaSyncId);

                    // A new activity is created only from a video or an interval program. An
                    // object with neither is skipped together with its sessions and exports.
                    if (activity == null) {

                        if (!object.isNull("video")) {
                            JSONObject videoObject = object.getJSONObject("video");

                            // First fetch the video id or create it
                            Video video = videoDao.findByVidId(videoObject.getString("id"));

                            // Videos are shared between activities, so an existing row with the
                            // same vidId is reused instead of duplicated.
                            if (video == null) {
                                video = videoDao.insert(videoObject.getString("id"),
                                        videoObject.getString("title"),
                                        videoObject.getInt("length"),
                                        videoObject.getInt("duration"),
                                        videoObject.getDouble("positiveSlope"));
                            }

                            long videoId = video.id;
                            String userId = userAccount.hashId;

                            ContentValues createValues = new ContentValues();
                            createValues.put("act_video_id", videoId);
                            createValues.put("act_user_id", userId);

                            new StringBuilder().append("createTraining ").append(videoId).append(" ").append(userId).append(" ").append(createValues);

                            activity = activityDao.insertTraining(createValues);
                        } else if (!object.isNull("interval_program")) {
                            JSONObject intervalProgramObject = object.getJSONObject("interval_program");

                            // First fetch the interval program or create it
                            unnamed.TrainingMode intervalProgram = trainingModeDao.findByTmId(intervalProgramObject.getInt("id"));

                            // Interval programs are likewise reused by tmId and inserted only when
                            // unknown.
                            if (intervalProgram == null) {
                                intervalProgram = trainingModeDao.insert(intervalProgramObject.getInt("id"),
                                        intervalProgramObject.getString("name"),
                                        intervalProgramObject.getString("slug"));
                            }

                            activity = activityDao.createTraining(intervalProgram.tmId, userAccount.hashId, TrainingController.TrainingMode.INTERVAL_TRAINING);
                        } else {
                            continue;
                        }

                        String kinId = object.getString("id");

                        // The same rule as in onCreateSucceeded: ids of 6 characters or fewer are
                        // not written to act_jalrilia_sync_id.
                        if (kinId.length() > 6) {
                            ContentValues values = new ContentValues();
                            values.put("act_jalrilia_sync_id", kinId);
                            activityDao.db.update("activity", values, "_id = " + activity.id, null);
                        }

                        // The value 1 marks the activity complete, and any other integer marks it
                        // not complete.
                        if (!object.isNull("complete")) {
                            activityDao.setComplete(activity, object.getInt("complete") == 1);
                        }

                        // Check if we've got a comment

                        if (!object.isNull("comment")) {
                            String comment = object.getString("comment");
                            ContentValues values = new ContentValues();
                            values.put("act_comment", comment);
                            activityDao.db.update("activity", values, "_id = " + activity.id, null);
                        }
                    }

                    new StringBuilder().append("activity is ").append(activity);

                    new StringBuilder().append("Have to save ").append(sessions.length()).append(" sessions");
                    new StringBuilder().append("Have to save ").append(sessions.length()).append(" sessions");

                    for (int j = 0; j < sessions.length(); ++j) {
                        JSONObject sessionObject = sessions.getJSONObject(j);
                        JSONObject lastDataObject = null;

                        if (!sessionObject.isNull("lastData")) {
                            lastDataObject = sessionObject.getJSONObject("lastData");
                        }

                        new StringBuilder().append("lastData fetched ").append(lastDataObject);

                        // The value stays 0 when the key is absent or null, and it is written to
                        // the session below in either case.
                        int videoResumeTime = 0;

                        if (sessionObject.has("videoResumeTime") && !sessionObject.isNull("videoResumeTime")) {
                            videoResumeTime = sessionObject.getInt("videoResumeTime");
                        }

                        // Looking sessions up by sync id means an existing session is updated in
                        // place rather than inserted again.
                        ActivitySession session = activitySessionTable.findBySyncId(sessionObject.getString("id"));

                        new StringBuilder().append("sessionObject is ").append(session);

                        if (session == null) {

                            // Stays 0 when no EquipmentModel matches the server's
                            // jalriliaPrimaryEquipment.
                            int eqId = 0;

                            for (int u = 0; u < Trainer.EquipmentModel.values().length; ++u) {
                                Trainer.EquipmentModel eq = Trainer.EquipmentModel.values()[u];
                                // jalriliaPrimaryEquipment is required. A missing key throws and
                                // ends the whole import.
                                if (eq.key.equalsIgnoreCase(sessionObject.getString("jalriliaPrimaryEquipment"))) {
                                    eqId = eq.id;
                                    break;
                                }
                            }

                            String additionalSensors = null;

                            if (sessionObject.has("additionnalSensors")) {
                                additionalSensors = sessionObject.getString("additionnalSensors");
                            }

                            // -1 marks an absent manufacturer or equipment id, the value
                            // ActivityCreator checks before sending these fields.
                            int manufacturerId = -1;

                            if (sessionObject.has("manufacturerId") && !sessionObject.isNull("manufacturerId")) {
                                manufacturerId = sessionObject.getInt("manufacturerId");
                            }

                            int equipmentId = -1;

                            if (sessionObject.has("equipmentId") && !sessionObject.isNull("equipmentId")) {
                                equipmentId = sessionObject.getInt("equipmentId");
                            }

                            // A null wheelCircumference becomes 0. simulationEngineEnabled,
                            // equipmentWeight and timezoneOffset are required, and a missing one
                            // throws and ends the import.
                            session = activitySessionTable.create(activity.id, videoResumeTime, eqId, additionalSensors, manufacturerId, equipmentId, null,
                                    sessionObject.isNull("wheelCircumference") ? 0 : (float) sessionObject.getDouble("wheelCircumference"),
                                    null,
                                    sessionObject.getBoolean("simulationEngineEnabled"),
                                    sessionObject.getInt("equipmentWeight"),
                                    sessionObject.getInt("timezoneOffset"));
                        }

                        long activityId = activity.id;
                        ContentValues values = new ContentValues();
                        // The session is attached to this activity even when it already existed,
                        // so a session the server moved is reassigned.
                        values.put("acs_act_id", activityId);
                        activitySessionTable.database.update("activity_session", values, "_id = " + session.id, null);

                        activitySessionTable.setVideoResumeTime(session, videoResumeTime);

                        if (!sessionObject.isNull("realActivityTime")) {
                            int realTrainingTime = sessionObject.getInt("realActivityTime");
                            activitySessionTable.setRealTrainingTime(session, realTrainingTime);
                        }

                        // startDate is required, while endDate is optional. A session without an
                        // end date keeps 0 and is treated by SyncChecker as not yet saved.
                        long startDate = sessionObject.getLong("startDate");
                        ContentValues values1 = new ContentValues();
                        values1.put("acs_start_date", startDate);
                        activitySessionTable.database.update("activity_session", values1, "_id = " + session.id, null);

                        if (!sessionObject.isNull("endDate")) {
                            long endDate = sessionObject.getLong("endDate");
                            ContentValues values6 = new ContentValues();
                            values6.put("acs_end_date", endDate);
                            activitySessionTable.database.update("activity_session", values6, "_id = " + session.id, null);
                        }

                        String jalriliaId = sessionObject.getString("id");

                        // Session sync ids of 6 characters or fewer are not stored, matching the
                        // rule for activity ids.
                        if (jalriliaId.length() > 6) {
                            ContentValues values2 = new ContentValues();
                            values2.put("acs_jalrilia_sync_id", jalriliaId);
                            activitySessionTable.database.update("activity_session", values2, "_id = " + session.id, null);
                        }

                        new StringBuilder().append("lastData is ").append(lastDataObject);

                        // Every listed key of lastData is required, and a missing one throws and
                        // stops the import.
                        if (lastDataObject != null) {
                            activitySessionDataTable.insert(session.id, lastDataObject.getInt("time"), lastDataObject.getInt("distance"),
                                    lastDataObject.getInt("speed"), lastDataObject.getInt("cadence"), (short) lastDataObject.getInt("power"),
                                    lastDataObject.getInt("heart_rate"), lastDataObject.getInt("workoutLoad"), lastDataObject.getInt("workoutLoadBonus"),
                                    lastDataObject.getInt("avgPower"), 1, lastDataObject.getInt("accumulatedPower"), -1);
                        }
                    }

                    // Lastly, check the exports
                    if (appConfig.retryCount == LoginDialog.Mode.FIRST) {
                        // The export array is required in this mode. Only entries whose
                        // platformUserId matches the logged-in export user, ignoring case, are
                        // recorded locally.
                        JSONArray exports = object.getJSONArray("export");
                        for (int j = 0; j < exports.length(); ++j) {
                            JSONObject exportObject = exports.getJSONObject(j);

                            GeonauteSession geonauteSession = GeonauteSession.getInstance();
                            if (geonauteSession.isLoggedIn()) {
                                if (exportObject.getString("platformUserId").equalsIgnoreCase(geonauteSession.ldid)) {
                                    activityExportDao.upsertExport(activity.id, Brands.DeviceBrand.GEONAUTE,
                                            exportObject.getString("platformActivitId"), geonauteSession.ldid);
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // The first JSONException stops the loop, so the objects after it are not
                // processed in this pass.
                e.printStackTrace();
                new StringBuilder().append("CATCH ").append(e.toString());
            }

            // No reload is requested while saves are still pending. The last save callback
            // requests it instead.
            if (pendingSaves == 0 && listener != null) {
                listener.onReloadRequested();
            }

            dbManager.dbHelper.close();
        }

        @Override
        public void onMissingFailed() {
            if (pendingSaves == 0 && listener != null) {
                listener.onReloadRequested();
            }
        }
    };

}
