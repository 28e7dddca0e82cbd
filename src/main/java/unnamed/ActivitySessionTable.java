/*
 * Persists training sessions in the SQLite table activity_session and rebuilds them as
 * ActivitySession objects. ensureSchema creates or upgrades the table and must have run before the
 * other methods use it. Every lookup, and create too, passes rows through readCursor. readCursor
 * also loads the session's samples through ActivitySessionDataTable on the same database and may
 * write back a derived training time and the acs_crash flag, so reads can change stored rows. The
 * setters and clearPushInProgress each update one column of the row that matches a session id.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class ActivitySessionTable
{
    private static final String TAG = ActivitySessionTable.class.getSimpleName();

    /**
     * Column set for every query here. readCursor looks each one up by name, so dropping a name
     * from this list makes that lookup return -1 and the read fail.
     */
    private static final String[] COLUMNS = {
            "_id",
            "acs_act_id",
            "acs_timezone_offset",
            "acs_start_date",
            "acs_end_date",
            "acs_video_resume_time",
            "acs_real_training_time",
            "acs_jalrilia_equipment_id",
            "acs_jalrilia_additional_ids",
            "acs_jalrilia_manufacturer_id",
            "acs_jalrilia_model_id",
            "acs_jalrilia_sync_id",
            "acs_user_latitude",
            "acs_user_longitude",
            "acs_wheel_circumference",
            "acs_bike_type",
            "acs_simulation_engine_enabled",
            "acs_equipment_weight",
            "acs_crash",
            "aca_push_in_progress"
    };


    /**
     * Shared handle owned by the caller; readCursor passes the same handle to
     * ActivitySessionDataTable.
     */
    public SQLiteDatabase database;

    public ActivitySessionTable(SQLiteDatabase database) {
        this.database = database;
    }


    /**
     * Follows the same pattern as the samples table: create the table when absent, then add
     * acs_jalrilia_additional_ids if an older table lacks it.
     */
    public static void ensureSchema(SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            // No row means the table is missing, so the full current schema is created in one
            // statement.
            cursor = database.rawQuery("select name from sqlite_master where name = 'activity_session'", null);
            if (!cursor.moveToFirst()) {
                String sql = "CREATE TABLE activity_session (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "acs_act_id INTEGER NOT NULL, "
                        + "acs_timezone_offset INTEGER NOT NULL, "
                        + "acs_start_date TIME NOT NULL, "
                        + "acs_end_date TIME DEFAULT NULL, "
                        + "acs_video_resume_time INTEGER NOT NULL, "
                        + "acs_real_training_time INTEGER DEFAULT NULL, "
                        + "acs_jalrilia_equipment_id INTEGER NOT NULL, "
                        + "acs_jalrilia_additional_ids VARCHAR(40) DEFAULT NULL, "
                        + "acs_jalrilia_manufacturer_id INTEGER DEFAULT NULL, "
                        + "acs_jalrilia_model_id INTEGER DEFAULT NULL, "
                        + "acs_jalrilia_sync_id CHAR(20) DEFAULT NULL, "
                        + "acs_user_latitude DECIMAL(10,7) DEFAULT NULL, "
                        + "acs_user_longitude DECIMAL(10,7) DEFAULT NULL, "
                        + "acs_wheel_circumference DECIMAL(5,1) DEFAULT NULL, "
                        + "acs_bike_type INTEGER DEFAULT NULL, "
                        + "acs_simulation_engine_enabled TINYINT(1) DEFAULT 0, "
                        + "acs_equipment_weight INTEGER DEFAULT NULL, "
                        + "acs_crash TINYINT(1) DEFAULT 0, "
                        + "aca_push_in_progress TINYINT(1) DEFAULT 0);";
                // A table created here already has acs_jalrilia_additional_ids, so the check below
                // finds it and adds nothing.
                database.execSQL(sql);
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        /* databases migrations and backwards compatibility */
        try
        {
            cursor = database.rawQuery("PRAGMA table_info(activity_session)", null);

            /* check if jalrilia additional ids column is available */
            boolean isColAdditionalIdsAvailable = false;
            if (cursor.moveToFirst()) {
                int nameColIndex = cursor.getColumnIndex("name");
                do {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Name: ").append(cursor.getString(nameColIndex));
                    builder.append(" => ").append("type: ").append(cursor.getString(2));

                    if (cursor.getString(nameColIndex).equals("acs_jalrilia_additional_ids")) {
                        isColAdditionalIdsAvailable = true;
                        // Scanning stops once the column is found. Only this one column is
                        // checked, so no other column is added by this pass.
                        break;
                    }
                }
                while (cursor.moveToNext());
            }

            /* add jalrilia additional ids */
            if(!isColAdditionalIdsAvailable)
            {
                // Existing rows get NULL in the new column, which readCursor reads as a null
                // jalriliaAdditionalIds.
                String sql = "ALTER TABLE activity_session ADD COLUMN acs_jalrilia_additional_ids VARCHAR(40) DEFAULT NULL";
                database.execSQL(sql);
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

    }

    /**
     * Inserts a new session stamped with the current time and returns it as read back from the
     * table. It returns null when the database is closed or an IllegalStateException occurs. End
     * date and real training time are not written, so both start as NULL.
     */
    public final ActivitySession create(long activityId, long videoResumeTime, int machineEquipmentId, String jalriliaAdditionalIds, int machineManufacturerId, int machineModelId, LatLng location, float wheel_circumference, Trainer.BikeType bikeType, boolean activateSimulationEngine, int equipmentWeight, int timezone_offset)
    {
        if(!database.isOpen())
            return null;

        ContentValues values = new ContentValues();

        long date = AppUtils.getCurrentTimestamp();
        values.put("acs_start_date", date);

        values.put("acs_act_id", activityId);
        // Negative resume times are clamped, so -5 is stored as 0 and 120 as 120.
        values.put("acs_video_resume_time", (videoResumeTime < 0) ? 0 : videoResumeTime);

        values.put("acs_jalrilia_equipment_id", machineEquipmentId);

        // A null ids string is left out, so the column keeps its NULL default.
        if(jalriliaAdditionalIds != null)
            values.put("acs_jalrilia_additional_ids", jalriliaAdditionalIds);
        values.put("acs_jalrilia_manufacturer_id", machineManufacturerId);
        values.put("acs_jalrilia_model_id", machineModelId);

        // Latitude and longitude are either both written or both left NULL; readCursor builds a
        // location only when both are present.
        if(location != null)
        {
            values.put("acs_user_latitude", (Double)location.latitude);
            values.put("acs_user_longitude", (Double)location.longitude);
        }

        values.put("acs_wheel_circumference", wheel_circumference);
        // Only the enum's id is stored; readCursor maps it back by searching BikeType.values().
        if(bikeType != null)
            values.put("acs_bike_type", bikeType.id);
        if(activateSimulationEngine)
            values.put("acs_simulation_engine_enabled", 1);
        else
            values.put("acs_simulation_engine_enabled", 0);
        values.put("acs_equipment_weight", equipmentWeight);
        values.put("acs_timezone_offset", timezone_offset);

        Cursor cursor = null;
        try
        {
            // The row is read back by its new _id rather than built from the arguments, so the
            // database fills in defaults such as aca_push_in_progress 0.
            long insertId = database.insert("activity_session", null, values);

            cursor = database.query("activity_session", COLUMNS, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            // readCursor also loads samples for this id and runs the crash check. A new row has a
            // real training time of 0 but normally no samples, so the check does not fire unless
            // samples already carry this id.
            return readCursor(cursor);
        }
        catch(IllegalStateException e)
        {
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
    }

    /**
     * Removes only the session row with this id; samples in activity_session_data that point to it
     * are not deleted here.
     */
    public final void delete(ActivitySession activitySession)
    {
        database.delete("activity_session", "_id = " + activitySession.id, null);
    }

    /**
     * Returns all sessions of an activity, or an empty list when there are none. Each one passes
     * through readCursor, so each loads its samples and may be updated by the crash check.
     */
    public final List<ActivitySession> findByActivityId(long activityId)
    {
        List<ActivitySession> activitySessionList = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = database.query("activity_session", COLUMNS, "acs_act_id = " + activityId, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ActivitySession activitySession = readCursor(cursor);
                activitySessionList.add(activitySession);
                cursor.moveToNext();
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
        return activitySessionList;
    }


    /**
     * Returns the first matching row in the order SQLite yields it, since no ordering is
     * requested, or null when the activity has no session.
     */
    public final ActivitySession findFirstByActivityId(long activityId)
    {
        Cursor cursor = null;
        try
        {
            cursor = database.query("activity_session", COLUMNS, "acs_act_id = " + activityId, null, null, null, null);
            if(cursor.moveToFirst())
                return readCursor(cursor);
            else
                //No activity session
                return null;
        }
        catch(IllegalStateException e)
        {
            // An IllegalStateException from the query or read becomes null, so callers cannot tell
            // it apart from having no session.
            return null;
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }
    }


    /**
     * Looks up one session by primary key and returns null when no row has that id.
     */
    public final ActivitySession findById(long id)
    {
        ActivitySession activitySession = null;
        Cursor cursor = null;

        try
        {
            cursor = database.query("activity_session", COLUMNS, "_id = " + id, null, null, null, null);
            if (cursor.moveToFirst())
            {
                activitySession = readCursor(cursor);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return activitySession;
    }

    /**
     * Matches on acs_jalrilia_sync_id through a bound argument. String.valueOf turns a null
     * argument into the text null, so a null id matches only rows whose sync id is that literal
     * text, not rows where the column is NULL.
     */
    public final ActivitySession findBySyncId(String sync_id)
    {
        ActivitySession activitySession = null;
        Cursor cursor = null;

        try
        {
            cursor = database.query("activity_session", COLUMNS, "acs_jalrilia_sync_id = ?", new String[]{String.valueOf(sync_id)}, null, null, null);
            if (cursor.moveToFirst())
            {
                activitySession = readCursor(cursor);
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }
        return activitySession;
    }


    /**
     * Builds one ActivitySession from the cursor's current row, so the cursor must already be
     * positioned on a row. Besides mapping columns, it loads the samples and writes to the table
     * for an interrupted session.
     */
    private ActivitySession readCursor(Cursor cursor)
        {
            ActivitySession activitySession = new ActivitySession();

            activitySession.id = cursor.getLong(cursor.getColumnIndex("_id"));
            activitySession.activityId = cursor.getLong(cursor.getColumnIndex("acs_act_id"));
            activitySession.timezoneOffset = cursor.getInt(cursor.getColumnIndex("acs_timezone_offset"));

            activitySession.startDate = cursor.getLong(cursor.getColumnIndex("acs_start_date"));
            // acs_end_date may be NULL; the value read here is used later only when isNull
            // confirms a stored end date.
            activitySession.endDate = cursor.getLong(cursor.getColumnIndex("acs_end_date"));
            activitySession.videoResumeTime = cursor.getLong(cursor.getColumnIndex("acs_video_resume_time"));
            activitySession.realTrainingTime = cursor.getLong(cursor.getColumnIndex("acs_real_training_time"));

            activitySession.jalriliaEquipmentId = cursor.getLong(cursor.getColumnIndex("acs_jalrilia_equipment_id"));
            activitySession.jalriliaAdditionalIds = cursor.getString(cursor.getColumnIndex("acs_jalrilia_additional_ids"));
            activitySession.jalriliaManufacturerId = cursor.getLong(cursor.getColumnIndex("acs_jalrilia_manufacturer_id"));
            activitySession.jalriliaModelId = cursor.getLong(cursor.getColumnIndex("acs_jalrilia_model_id"));
            activitySession.jalriliaSyncId = cursor.getString(cursor.getColumnIndex("acs_jalrilia_sync_id"));

            // Any nonzero value, not just 1, counts as a push in progress.
            int pushInProgress = cursor.getInt(cursor.getColumnIndex("aca_push_in_progress"));
            activitySession.pushInProgress = true;
            if(pushInProgress == 0) activitySession.pushInProgress = false;

            // Both coordinates must be non-null; a row with only one of them gets no userLocation.
            if(!cursor.isNull(cursor.getColumnIndex("acs_user_latitude")) && !cursor.isNull(cursor.getColumnIndex("acs_user_longitude")))
            {
                float lat = cursor.getFloat(cursor.getColumnIndex("acs_user_latitude"));
                float lng = cursor.getFloat(cursor.getColumnIndex("acs_user_longitude"));
                activitySession.userLocation = new LatLng(lat, lng);
            }

            activitySession.wheelCircumference = cursor.getFloat(cursor.getColumnIndex("acs_wheel_circumference"));

            // Linear search over the enum ids; when no id matches, bikeType stays null.
            for(Trainer.BikeType bikeType : Trainer.BikeType.values())
            {
                if(bikeType.id == cursor.getInt(cursor.getColumnIndex("acs_bike_type")))
                {
                    activitySession.bikeType = bikeType;
                    break;
                }
            }

            activitySession.simulationEngineEnabled = cursor.getLong(cursor.getColumnIndex("acs_simulation_engine_enabled"));
            activitySession.equipmentWeight = cursor.getLong(cursor.getColumnIndex("acs_equipment_weight"));

            ActivitySessionDataTable activitySessionDataSource = new ActivitySessionDataTable(database);
            // Samples are loaded with a fresh ActivitySessionDataTable on the same database, keyed
            // by this row's _id.
            activitySession.sessionDataList = activitySessionDataSource.findBySessionId(cursor.getLong(cursor.getColumnIndex("_id")));

            // Session has data but no training time: it was interrupted, mark it as crashed
            if(activitySession.realTrainingTime == 0 && activitySession.getLastSessionData() != null)
            {
                // When an end date is stored, training time becomes end minus start, so start 1000
                // and end 4000 give 3000. acs_crash is set. Once a nonzero time is stored, later
                // reads skip this branch.
                if(!cursor.isNull(cursor.getColumnIndex("acs_end_date")))
                {
                    activitySession.realTrainingTime = activitySession.endDate - activitySession.startDate;
                    // setRealTrainingTime updates by activitySession.id, which is already filled
                    // in above.
                    setRealTrainingTime(activitySession, activitySession.realTrainingTime);
                }
                // acs_crash is set whether or not an end date exists. Without an end date the
                // training time stays 0, so every later read repeats this update.
                ContentValues args = new ContentValues();
                args.put("acs_crash", 1L);
                database.update("activity_session", args, "_id = " + activitySession.id, null);
            }

            return activitySession;
        }


    /**
     * Sets aca_push_in_progress to 0 for that id and reports whether any row was updated; the
     * result is false for an unknown id.
     */
    public final boolean clearPushInProgress(long activitysessionId)
    {
        new StringBuilder("ActivitySessionDataSource.setPushInProgress ").append(activitysessionId).append(" false");

        ContentValues values = new ContentValues();
        values.put("aca_push_in_progress", 0);
        return database.update("activity_session", values, "_id = " + activitysessionId, null) > 0;
    }

    /**
     * Stores the given time in the session's row and returns true when a row matched; the
     * in-memory object is not changed.
     */
    public final boolean setRealTrainingTime(ActivitySession activitySession, long realTrainingTime)
    {
        ContentValues values = new ContentValues();
        values.put("acs_real_training_time", realTrainingTime);
        return database.update("activity_session", values, "_id = " + activitySession.id, null) > 0;
    }


    /**
     * Same update pattern as setRealTrainingTime, writing acs_video_resume_time exactly as given.
     */
    public final boolean setVideoResumeTime(ActivitySession activitySession, long videoResumeTime)
    {
        ContentValues values = new ContentValues();
        values.put("acs_video_resume_time", videoResumeTime);
        return database.update("activity_session", values, "_id = " + activitySession.id, null) > 0;
    }

}
