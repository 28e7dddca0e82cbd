/*
 * Stores activities in the SQLite table activity and rebuilds Activity objects from its rows.
 * createOrUpgrade needs to have run first, since it creates the table or adds the columns that the
 * reads expect. Every read goes through readCursor, which also loads the linked video, interval
 * training, segments and exports through their own DAOs, so one row costs several queries. Inserts
 * read their row back so the returned Activity carries the column defaults, and findResumable
 * deletes activities without data while searching for one to continue.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ActivityDao {
    private static final String TAG = ActivityDao.class.getSimpleName();
    private static final String TABLE_NAME = "activity";
    public static final String ID_FIELD = "_id";
    public static final String VIDEO_ID_FIELD = "act_video_id";
    public static final String INTERVAL_TRAINING_ID_FIELD = "act_interval_training_id";
    public static final String USER_ID_FIELD = "act_user_id";
    public static final String JALRILIA_SYNC_ID_FIELD = "act_jalrilia_sync_id";
    public static final String COMMENT_FIELD = "act_comment";
    public static final String PUSH_IN_PROGRESS_FIELD = "act_push_in_progress";
    public static final String TRAINING_MODE_FIELD = "act_training_mode";
    public static final String COMPLETE_FIELD = "act_complete";
    /**
     * Columns fetched by every query; readCursor looks each one up by name, so their order here
     * does not matter.
     */
    private static final String[] COLUMNS = new String[]{"_id", "act_video_id", "act_interval_training_id", "act_user_id", "act_jalrilia_sync_id", "act_comment", "act_push_in_progress", "act_training_mode", "act_complete"};
    public SQLiteDatabase db;

    public ActivityDao(SQLiteDatabase db) {
        this.db = db;
    }

    public static void createOrUpgrade(SQLiteDatabase database) {
        Cursor cursor = null;
        boolean hasIntervalTrainingId = false;
        boolean hasComplete = false;
        boolean hasTrainingMode = false;
        try {
            cursor = database.rawQuery("PRAGMA table_info(activity)", null);
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex("name");
                do {
                    new StringBuilder("Name: ").append(cursor.getString(nameIndex)).append(" => type: ").append(cursor.getString(2));
                    if (cursor.getString(nameIndex).equals(TRAINING_MODE_FIELD)) {
                        hasTrainingMode = true;
                    }
                    if (cursor.getString(nameIndex).equals(INTERVAL_TRAINING_ID_FIELD)) {
                        hasIntervalTrainingId = true;
                    }
                    if (cursor.getString(nameIndex).equals(COMPLETE_FIELD)) {
                        hasComplete = true;
                    }
                } while (cursor.moveToNext());
            } else {
                database.execSQL("CREATE TABLE activity (_id INTEGER PRIMARY KEY AUTOINCREMENT, act_video_id INTEGER NOT NULL, act_interval_training_id INTEGER DEFAULT NULL, act_user_id CHAR(20) DEFAULT NULL, act_jalrilia_sync_id CHAR(20) DEFAULT NULL, act_comment TEXT DEFAULT '', act_push_in_progress TINYINT(1) DEFAULT 0, act_training_mode TINYINT(1) DEFAULT 1, act_complete TINYINT(1) DEFAULT 0);");
                // the freshly created table already has every column
                hasIntervalTrainingId = true;
                hasComplete = true;
                hasTrainingMode = true;
            }
            // add the columns missing from tables created by older versions
            if (!hasTrainingMode) {
                // Rows that predate the column take the default 1 as their stored mode ordinal.
                database.execSQL("ALTER TABLE activity ADD COLUMN act_training_mode TINYINT(1) DEFAULT 1");
            }
            if (!hasIntervalTrainingId) {
                database.execSQL("ALTER TABLE activity ADD COLUMN act_interval_training_id INTEGER DEFAULT NULL");
            }
            if (!hasComplete) {
                // Older rows read back as not complete, since the default is 0.
                database.execSQL("ALTER TABLE activity ADD COLUMN act_complete TINYINT(1) DEFAULT 0");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * An interval training stores its id in act_interval_training_id and 0 as the video id,
     * because act_video_id is NOT NULL; any other mode stores the id as the video id. E.g. id 12
     * with INTERVAL_TRAINING writes video 0 and interval 12.
     */
    public Activity createTraining(long id, String userId, TrainingController.TrainingMode trainingMode) {
        ContentValues contentValues = new ContentValues();
        if (trainingMode == TrainingController.TrainingMode.INTERVAL_TRAINING) {
            contentValues.put(VIDEO_ID_FIELD, Integer.valueOf(0));
            contentValues.put(INTERVAL_TRAINING_ID_FIELD, id);
        } else {
            contentValues.put(VIDEO_ID_FIELD, id);
        }
        contentValues.put(USER_ID_FIELD, userId);
        // The mode is stored as its enum ordinal and decoded by modeFromOrdinal, so stored rows
        // depend on the declaration order of TrainingMode.
        contentValues.put(TRAINING_MODE_FIELD, trainingMode.ordinal());
        new StringBuilder("createTraining ").append(id).append(" ").append(userId).append(" ").append(trainingMode.ordinal()).append(" ").append(contentValues);
        return this.insertTraining(contentValues);
    }

    /**
     * Same split as createTraining but without a user, so act_user_id stays NULL and getByUser
     * never matches the row.
     */
    public Activity createTrainingForMode(long id, TrainingController.TrainingMode trainingMode) {
        ContentValues contentValues = new ContentValues();
        if (trainingMode == TrainingController.TrainingMode.INTERVAL_TRAINING) {
            contentValues.put(VIDEO_ID_FIELD, Integer.valueOf(0));
            contentValues.put(INTERVAL_TRAINING_ID_FIELD, id);
        } else {
            contentValues.put(VIDEO_ID_FIELD, id);
        }
        contentValues.put(TRAINING_MODE_FIELD, trainingMode.ordinal());
        return this.insertTraining(contentValues);
    }

    final Activity insertTraining(ContentValues contentValues) {
        Cursor cursor = null;
        try {
            // insert returns the new rowid, which for an INTEGER PRIMARY KEY column is the _id
            // itself.
            long insertedId = this.db.insert(TABLE_NAME, null, contentValues);
            // Reading the row back fills comment, push flag and complete flag with their column
            // defaults and loads the linked objects.
            cursor = this.db.query(TABLE_NAME, COLUMNS, "_id = " + insertedId, null, null, null, null);
            cursor.moveToFirst();
            return this.readCursor(cursor);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Writes the activity's row under its own id, as createTraining stored it. A row that is
     * still there is kept as it is.
     */
    public final void insertActivity(Activity activity) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(ID_FIELD, activity.id);
        contentValues.put(VIDEO_ID_FIELD, activity.videoId);
        // For other modes the interval column is left to its NULL default.
        if (activity.mode == TrainingController.TrainingMode.INTERVAL_TRAINING) {
            contentValues.put(INTERVAL_TRAINING_ID_FIELD, activity.intervalTrainingId);
        }
        // Sync id, comment, push flag and complete flag are not written, so a newly inserted row
        // takes their defaults.
        contentValues.put(USER_ID_FIELD, activity.userId);
        contentValues.put(TRAINING_MODE_FIELD, activity.mode.ordinal());
        this.db.insertWithOnConflict(TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public final void deleteTraining(Activity activity) {
        // Removes only the activity row; segments and exports live in other tables and are not
        // deleted here.
        this.db.delete(TABLE_NAME, "_id = " + activity.id, null);
    }

    public final void deleteTrainingById(long id) {
        this.db.delete(TABLE_NAME, "_id = " + id, null);
    }

    public final List<Activity> getAll() {
        List<Activity> activities = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Newest first, since AUTOINCREMENT ids grow with each insert.
            cursor = this.db.query(TABLE_NAME, COLUMNS, null, null, null, null, "_id DESC");
            cursor.moveToFirst();
            // An empty result leaves the cursor after the last row at once, giving an empty list.
            while (!cursor.isAfterLast()) {
                activities.add(this.readCursor(cursor));
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activities;
    }

    public final List<Activity> getByUser(String userId) {
        // The user id is quoted by sqlEscapeString; String.valueOf turns null into the text null,
        // so a null argument matches rows holding that text, not rows where the column is NULL.
        return this.queryTrainings("act_user_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(userId)));
    }

    /**
     * selection goes into the WHERE clause as raw SQL, so values must already be quoted, as
     * getByUser does; a null selection returns every row.
     */
    public final List<Activity> queryTrainings(String selection) {
        List<Activity> activities = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = this.db.query(TABLE_NAME, COLUMNS, selection, null, null, null, "_id DESC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                activities.add(this.readCursor(cursor));
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activities;
    }

    public final Activity getTraining(long id) {
        Activity activity = null;
        new StringBuilder("getTraining db is ").append(this.db.isOpen());
        Cursor cursor = null;
        try {
            // Returns null when no row has this id.
            cursor = this.db.query(TABLE_NAME, COLUMNS, "_id = " + id, null, null, null, null);
            if (cursor.moveToFirst()) {
                activity = this.readCursor(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activity;
    }

    public final Activity getBySyncId(String syncId) {
        Activity activity = null;
        Cursor cursor = null;
        try {
            // Returns the first matching row or null; a null syncId is searched as the text null,
            // as in getByUser.
            cursor = this.db.query(TABLE_NAME, COLUMNS, "act_jalrilia_sync_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(syncId)), null, null, null, null);
            if (cursor.moveToFirst()) {
                activity = this.readCursor(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activity;
    }

    private Activity readCursor(Cursor cursor) {
        Activity activity = new Activity();
        activity.id = cursor.getLong(cursor.getColumnIndex("_id"));
        activity.videoId = cursor.getLong(cursor.getColumnIndex("act_video_id"));
        activity.intervalTrainingId = cursor.getInt(cursor.getColumnIndex("act_interval_training_id"));
        activity.userId = cursor.getString(cursor.getColumnIndex("act_user_id"));
        activity.jalriliaSyncId = cursor.getString(cursor.getColumnIndex("act_jalrilia_sync_id"));
        activity.comment = cursor.getString(cursor.getColumnIndex("act_comment"));
        // Any nonzero stored value counts as a push in progress.
        int pushInProgress = cursor.getInt(cursor.getColumnIndex("act_push_in_progress"));
        activity.pushInProgress = true;
        if (pushInProgress == 0) {
            activity.pushInProgress = false;
        }
        activity.video = new VideoDao(this.db).findById(cursor.getLong(cursor.getColumnIndex("act_video_id")));
        activity.intervalTraining = new TrainingModeDao(this.db).findByTmId(cursor.getInt(cursor.getColumnIndex("act_interval_training_id")));
        activity.segments = new ActivitySessionTable(this.db).findByActivityId(cursor.getLong(cursor.getColumnIndex("_id")));
        activity.exports = new ActivityExportDao(this.db).getByActivity(cursor.getLong(cursor.getColumnIndex("_id")));
        activity.mode = TrainingController.modeFromOrdinal(cursor.getInt(cursor.getColumnIndex("act_training_mode")));
        // Only the value 1 counts as complete; setComplete writes 1 or 0.
        activity.complete = cursor.getInt(cursor.getColumnIndex("act_complete")) == 1;
        return activity;
    }

    /**
     * Returns true only if a row with this id existed and was updated.
     */
    public final boolean clearPushInProgress(long id) {
        boolean updated;
        ContentValues contentValues = new ContentValues();
        contentValues.put("act_push_in_progress", Integer.valueOf(0));
        if (this.db.update(TABLE_NAME, contentValues, "_id = " + id, null) > 0) {
            updated = true;
            return updated;
        }
        updated = false;
        return updated;
    }

    /**
     * Looks at the newest row matching the raw selection, one row at a time. A row whose last
     * segment has no data is deleted and the search repeats with the same selection, which now
     * yields the next newest row. A row with data is returned only if its last segment's equipment
     * type equals equipmentType and its distance is below the video length; otherwise null is
     * returned without looking at older rows.
     */
    public final Activity findResumable(Trainer.EquipmentType equipmentType, String selection, long id) {
        Cursor cursor = null;
        Activity activity;
        try {
            cursor = this.db.query(TABLE_NAME, COLUMNS, selection, null, null, null, "_id DESC", "1");
            if (cursor.moveToFirst()) {
                activity = this.readCursor(cursor);
                ActivitySession lastSegment = activity.lastSegment();
                ActivitySessionData lastSessionData;
                if (lastSegment != null) {
                    lastSessionData = lastSegment.getLastSessionData();
                } else {
                    lastSessionData = null;
                }
                Activity olderActivity;
                // With no segments lastSegment is null, so lastSessionData is null too and both
                // conditions fail together; the recursion depth grows with the number of
                // consecutive rows without data.
                if (activity.hasSegments() && lastSessionData != null) {
                    olderActivity = null;
                } else {
                    // an activity without recorded data is dropped and the next newest one is checked
                    this.deleteTraining(activity);
                    olderActivity = this.findResumable(equipmentType, selection, id);
                }
                if (lastSessionData != null) {
                    // Each equipment model whose id equals the segment's equipment id overrides
                    // the type, so the last match wins and TYPE_NONE remains when none match.
                    Trainer.EquipmentType segmentType = Trainer.EquipmentType.TYPE_NONE;
                    for (Trainer.EquipmentModel model : Trainer.EquipmentModel.values()) {
                        if (model.id == Long.valueOf(lastSegment.jalriliaEquipmentId).longValue()) {
                            segmentType = model.equipmentType;
                        }
                    }
                    // E.g. matching equipment and distance 3000 against a video length of 5000
                    // returns the activity; at 5000 it counts as finished and falls through.
                    if (segmentType == equipmentType && lastSessionData.distance < activity.video.length) {
                        return activity;
                    }
                }
                // For a row with data olderActivity is null, so a non-matching newest activity
                // ends the search; for a deleted row it holds the recursive result.
                activity = olderActivity;
            } else {
                activity = null;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activity;
    }

    /**
     * Stores 1 or 0 and returns whether a row with the activity's id was updated.
     */
    public final boolean setComplete(Activity activity, boolean complete) {
        boolean updated;
        ContentValues contentValues = new ContentValues();
        int value = complete ? 1 : 0;
        contentValues.put(COMPLETE_FIELD, Integer.valueOf(value));
        if (this.db.update(TABLE_NAME, contentValues, "_id = " + activity.id, null) > 0) {
            updated = true;
            return updated;
        }
        updated = false;
        return updated;
    }

}
