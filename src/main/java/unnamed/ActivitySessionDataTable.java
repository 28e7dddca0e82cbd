/*
 * Stores per-sample measurements of a session in the SQLite table activity_session_data and reads
 * them back as ActivitySessionData objects. ensureSchema either creates the table or adds the
 * columns an older table lacks, and it must have run before insert or findBySessionId touch those
 * columns. insert writes one sample and leaves out optional columns that hold a marker value.
 * findBySessionId returns all samples of one session, and ActivitySessionTable.readCursor uses it
 * to attach samples to each session it reads.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ActivitySessionDataTable
{
    private static final String TAG = ActivitySessionDataTable.class.getSimpleName();

    /**
     * Columns requested by findBySessionId; each name must also exist in the CREATE TABLE and
     * migration steps, otherwise the query fails on an older table.
     */
    private static final String[] COLUMNS = {
            "_id",
            "asd_session_id",
            "asd_elapsed_time",
            "asd_distance",
            "asd_speed",
            "asd_cadence",
            "asd_power",
            "asd_heart_rate",
            "asd_current_kinos",
            "asd_current_avg_power",
            "asd_current_kinos_bonus",
            "asd_step",
            "asd_accumulated_joule",
            "asd_current_equipment_level"
    };
    private int pendingCount = 0;


    /**
     * Shared handle: this class neither opens nor closes it, so the caller owns its lifetime.
     */
    public SQLiteDatabase database;

    public ActivitySessionDataTable(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Runs in two passes with separate cursors. The first creates the full current table when
     * sqlite_master has no entry of that name. The second checks every column, so tables made by
     * older schemas gain the later columns.
     */
    public static void ensureSchema(SQLiteDatabase database) {
        Cursor cursor = null;

        try {
            // An empty result means the table does not exist yet; the name is matched exactly.
            cursor = database.rawQuery("select name from sqlite_master where name = 'activity_session_data'", null);
            if (!cursor.moveToFirst()) {
                String sql = "CREATE TABLE activity_session_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "asd_session_id INTEGER NOT NULL, "
                        + "asd_elapsed_time INTEGER NOT NULL, "
                        + "asd_distance INTEGER NOT NULL, "
                        + "asd_speed DECIMAL(4,1) NOT NULL, "
                        + "asd_cadence INTEGER DEFAULT NULL, "
                        + "asd_power INTEGER DEFAULT NULL, "
                        + "asd_heart_rate INTEGER DEFAULT NULL, "
                        + "asd_current_kinos INTEGER DEFAULT NULL, "
                        + "asd_current_avg_power INTEGER DEFAULT NULL, "
                        + "asd_current_kinos_bonus INTEGER DEFAULT NULL, "
                        + "asd_step INTEGER DEFAULT 0, "
                        + "asd_accumulated_joule INTEGER DEFAULT NULL, "
                        + "asd_current_equipment_level INTEGER DEFAULT NULL);";
                // A freshly created table already has every column, so the migration pass below
                // finds all six and adds nothing.
                database.execSQL(sql);
            }
        }
        finally
        {
            if(cursor != null)
                cursor.close();
        }

        /* databases migrations and backwards compatibility */
        try {
            cursor = database.rawQuery("PRAGMA table_info(activity_session_data)", null);

            /* ckeck if kinos column is available */
            boolean isKinosAvailable = false;
            boolean isAverageAvailable = false;
            boolean isKinosBonusAvailable = false;
            boolean isStepAvailable = false;
            boolean isAccuJoule = false;
            boolean isEquipmentLevel = false;
            // Each flag turns true when a row names that column; an empty result leaves all six
            // false, so all six are added.
            if (cursor.moveToFirst()) {
                int nameColIndex = cursor.getColumnIndex("name");
                do {
                    StringBuilder builder = new StringBuilder();
                    builder.append("Name: ").append(cursor.getString(nameColIndex));
                    builder.append(" => ").append("type: ").append(cursor.getString(2));

                    if (cursor.getString(nameColIndex).equals("asd_current_kinos")) {
                        isKinosAvailable = true;
                    }
                    if (cursor.getString(nameColIndex).equals("asd_current_avg_power")) {
                        isAverageAvailable = true;
                    }
                    if (cursor.getString(nameColIndex).equals("asd_current_kinos_bonus")) {
                        isKinosBonusAvailable = true;
                    }
                    if (cursor.getString(nameColIndex).equals("asd_step")) {
                        isStepAvailable = true;
                    }
                    if (cursor.getString(nameColIndex).equals("asd_accumulated_joule")) {
                        isAccuJoule = true;
                    }
                    if (cursor.getString(nameColIndex).equals("asd_current_equipment_level")) {
                        isEquipmentLevel = true;
                    }
                } while (cursor.moveToNext());
            }

            /* add kinos column if not available */
            if(!isKinosAvailable)
            {
                // Each missing column is added with the same default as in CREATE TABLE, so
                // existing rows read NULL for these values and 0 for asd_step.
                String sql = "ALTER TABLE activity_session_data ADD COLUMN asd_current_kinos INTEGER DEFAULT NULL";
                database.execSQL(sql);
            }
            if(!isAverageAvailable)
            {
                String sql = "ALTER TABLE activity_session_data ADD COLUMN asd_current_avg_power INTEGER DEFAULT NULL";
                database.execSQL(sql);
            }
            if(!isKinosBonusAvailable)
            {
                String sql = "ALTER TABLE activity_session_data ADD COLUMN asd_current_kinos_bonus INTEGER DEFAULT NULL";
                database.execSQL(sql);
            }
            if(!isStepAvailable)
            {
                String sql = "ALTER TABLE activity_session_data ADD COLUMN asd_step INTEGER DEFAULT 0";
                database.execSQL(sql);
            }
            if(!isAccuJoule)
            {
                String sql = "ALTER TABLE activity_session_data ADD COLUMN asd_accumulated_joule INTEGER DEFAULT NULL";
                database.execSQL(sql);
            }
            if(!isEquipmentLevel)
            {
                String sql = "ALTER TABLE activity_session_data ADD COLUMN asd_current_equipment_level INTEGER DEFAULT NULL";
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
     * Writes one sample for the given session. The four required columns are always written, and
     * each optional value is left out when it equals -1 (or 0 for current_step), so that column
     * keeps its default. For example, power -1 with heartRate 72 stores a NULL power and a heart
     * rate of 72.
     */
    public final void insert(long activitySessionId, int elapsedTime, int distance, float speed, int cadence, short power, int heartRate, int current_kino, int current_kinos_bonus, int current_average_power, int current_step, long accumulated_joule, int current_equipment_level)
    {
        ContentValues values = new ContentValues();

        values.put("asd_elapsed_time", elapsedTime);
        values.put("asd_session_id", activitySessionId);
        values.put("asd_distance", distance);
        values.put("asd_speed", speed);

        if(cadence != -1)
            values.put("asd_cadence", cadence);
        if(power != -1)
            values.put("asd_power", power);
        if(heartRate != -1)
            values.put("asd_heart_rate", heartRate);
        if(current_kino != -1)
            values.put("asd_current_kinos", current_kino);
        if(current_average_power != -1)
            values.put("asd_current_avg_power", current_average_power);
        if(current_kinos_bonus != -1)
            values.put("asd_current_kinos_bonus", current_kinos_bonus);
        // asd_step uses 0 as its marker, matching its column default, so a real step of 0 and an
        // absent step store the same value.
        if(current_step != 0)
            values.put("asd_step", current_step);
        if(accumulated_joule != -1)
            values.put("asd_accumulated_joule", accumulated_joule);
        if(current_equipment_level != -1)
            values.put("asd_current_equipment_level", current_equipment_level);

        database.insert("activity_session_data", null, values);
    }

    /**
     * Returns every sample whose asd_session_id equals the id, in the order the query yields them
     * because no ordering is requested; an unknown id gives an empty list, not null.
     */
    public final List<ActivitySessionData> findBySessionId(long activitySessionId)
    {
        List<ActivitySessionData> ActivitySessionDataList = new ArrayList<>();

        Cursor cursor = null;
        try
        {
            // The id is a long, so concatenating it produces a plain numeric comparison such as
            // asd_session_id = 42.
            cursor = database.query("activity_session_data", COLUMNS, "asd_session_id = " + activitySessionId, null, null, null, null);
            // isAfterLast is true for an empty cursor, so an empty result skips the loop.
            cursor.moveToFirst();
            while (!cursor.isAfterLast())
            {
                ActivitySessionData activitySessionData = new ActivitySessionData();

                // Column indexes are looked up by name on each row, so the order of COLUMNS does
                // not matter.
                activitySessionData.id = cursor.getLong(cursor.getColumnIndex("_id"));
                activitySessionData.sessionId = cursor.getLong(cursor.getColumnIndex("asd_session_id"));
                activitySessionData.elapsedTime = cursor.getInt(cursor.getColumnIndex("asd_elapsed_time"));
                activitySessionData.distance = cursor.getLong(cursor.getColumnIndex("asd_distance"));
                activitySessionData.speed = cursor.getFloat(cursor.getColumnIndex("asd_speed"));
                // Optional columns stored as NULL are read through getLong/getInt, and SQLite
                // cursors return 0 for them, so a missing cadence and a cadence of 0 look alike.
                activitySessionData.cadence = cursor.getLong(cursor.getColumnIndex("asd_cadence"));
                activitySessionData.power = cursor.getLong(cursor.getColumnIndex("asd_power"));
                activitySessionData.heartRate = cursor.getLong(cursor.getColumnIndex("asd_heart_rate"));
                activitySessionData.currentKinos = cursor.getInt(cursor.getColumnIndex("asd_current_kinos"));
                activitySessionData.currentAvgPower = cursor.getInt(cursor.getColumnIndex("asd_current_avg_power"));
                activitySessionData.currentKinosBonus = cursor.getInt(cursor.getColumnIndex("asd_current_kinos_bonus"));
                activitySessionData.step = cursor.getInt(cursor.getColumnIndex("asd_step"));
                activitySessionData.accumulatedJoule = cursor.getLong(cursor.getColumnIndex("asd_accumulated_joule"));
                activitySessionData.currentEquipmentLevel = cursor.getInt(cursor.getColumnIndex("asd_current_equipment_level"));
                ActivitySessionDataList.add(activitySessionData);
                cursor.moveToNext();
            }
        }
        finally
        {
            // The cursor is closed even when the query or a read throws; the partly filled list is
            // then not returned.
            if(cursor != null)
                cursor.close();
        }
        return ActivitySessionDataList;
    }
}
