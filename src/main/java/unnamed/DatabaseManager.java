/*
 * Opens the app's SQLite database through a nested SQLiteOpenHelper, naming the database after the
 * package name captured in the constructor and fixing the schema version at 29. A DatabaseManager
 * must be constructed before any DatabaseOpenHelper is built, because the helper reads the static
 * packageName field. open() creates a fresh helper and keeps it and the writable database in
 * public fields, the handle that EquipmentDao and ProfileDao take in their constructors. On a
 * brand-new database onCreate builds every table at once; when the stored version is older than
 * 29, onUpgrade runs per-table schema helpers instead.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseManager {

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Static so the nested static helper can read it without a DatabaseManager reference; it stays
     * null until the first constructor runs and is overwritten by each later one.
     */
    private static String packageName;

    private final Context context;

    /**
     * Both fields stay null until open() is called; after a failed open, dbHelper holds the new
     * helper but database keeps whatever value it had before.
     */
    public DatabaseOpenHelper dbHelper;
    public SQLiteDatabase database;


    public DatabaseManager(Context context) {
        this.context = context;
        packageName = context.getPackageName();
    }

    /**
     * Each call builds a new helper, and getWritableDatabase is what makes SQLiteOpenHelper run
     * onCreate or onUpgrade, so schema errors surface here; only SQLiteException is turned into
     * false, and any other runtime exception reaches the caller.
     */
    public final boolean open() {

        dbHelper = new DatabaseOpenHelper(context);

        try {
            database = dbHelper.getWritableDatabase();
        }
        catch (SQLiteException e) {
            return false;
        }
        return true;
    }

    public static final class DatabaseOpenHelper extends SQLiteOpenHelper  {

        DatabaseOpenHelper(Context context) {
            // Arguments are the database name (the package name), a null cursor factory so default
            // cursors are used, and the version; raising 29 is what makes existing installs go
            // through onUpgrade on their next open.
            super(context, packageName, null, 29);
        }

        /**
         * Runs only when the database has no version yet, inside the transaction SQLiteOpenHelper
         * opens, so a failing statement leaves no half-built schema; declared types such as
         * VARCHAR(100) or DECIMAL(5,1) only set SQLite type affinity and their lengths are not
         * enforced.
         */
        @Override
        public final void onCreate(SQLiteDatabase database) {

            // The profile definition is shared from ProfileDao, whose upgradeProfileTable adds the
            // same columns with the same defaults to older tables.
            database.execSQL(ProfileDao.CREATE_PROFILE_TABLE);

            // Besides the key, equ_jalrilia_equipment_id is the only required column; Equipment's
            // classification predicates test its value.
            database.execSQL("CREATE TABLE equipment (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " equ_name VARCHAR(100) DEFAULT ''," +
                    " equ_connection_string TEXT DEFAULT ''," +
                    " equ_jalrilia_equipment_id INTEGER NOT NULL," +
                    " equ_unique_id VARCHAR(40) DEFAULT ''" +
                    ");");

            // Link table between profile._id and equipment._id; nothing in the schema checks that
            // either id exists, so removing links is left to EquipmentDao's unlink methods.
            database.execSQL("CREATE TABLE profile_equipment (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " pre_pro_id INTEGER NOT NULL," + // profile ID
                    " pre_equ_id INTEGER NOT NULL," + // Equipment ID
                    " pre_primary TINYINT(1) DEFAULT 0" + // 0 secondary, 1 primary
                    ");");

            database.execSQL("CREATE TABLE video (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " vid_id CHAR(6) NOT NULL," +
                    " vid_title VARCHAR(100) NOT NULL," +
                    " vid_length INTEGER NOT NULL," +
                    " vid_duration INTEGER NOT NULL," +
                    " vid_positive_slope DECIMAL(5,1) NOT NULL" +
                    ");");

            database.execSQL("CREATE TABLE training_mode (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " tm_id INTEGER NOT NULL," +
                    " tm_name VARCHAR(100) NOT NULL," +
                    " tm_slug VARCHAR(100) NOT NULL" +
                    ");");

            // TINYINT(1) flag columns get INTEGER affinity in SQLite and are meant to hold 0 or 1.
            database.execSQL("CREATE TABLE activity (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " act_video_id INTEGER NOT NULL," +
                    " act_interval_training_id INTEGER DEFAULT NULL," +
                    " act_user_id CHAR(20) DEFAULT NULL," +
                    " act_jalrilia_sync_id CHAR(20) DEFAULT NULL," +
                    " act_comment TEXT DEFAULT ''," +
                    " act_push_in_progress TINYINT(1) DEFAULT 0," +
                    " act_training_mode TINYINT(1) DEFAULT 1," +
                    " act_complete TINYINT(1) DEFAULT 0" +
                    ");");

            // Rows point back to their activity by acs_act_id, by value only.
            database.execSQL("CREATE TABLE activity_session (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " acs_act_id INTEGER NOT NULL," +
                    " acs_timezone_offset INTEGER NOT NULL," +
                    " acs_start_date TIME NOT NULL," +
                    " acs_end_date TIME DEFAULT NULL," +
                    " acs_video_resume_time INTEGER NOT NULL," +
                    " acs_real_training_time INTEGER DEFAULT NULL," +
                    " acs_jalrilia_equipment_id INTEGER NOT NULL," +
                    " acs_jalrilia_additional_ids VARCHAR(40) DEFAULT NULL," +
                    " acs_jalrilia_manufacturer_id INTEGER DEFAULT NULL," +
                    " acs_jalrilia_model_id INTEGER DEFAULT NULL," +
                    " acs_jalrilia_sync_id CHAR(20) DEFAULT NULL," +
                    " acs_user_latitude DECIMAL(10,7) DEFAULT NULL," +
                    " acs_user_longitude DECIMAL(10,7) DEFAULT NULL," +
                    " acs_wheel_circumference DECIMAL(5,1) DEFAULT NULL," +
                    " acs_bike_type INTEGER DEFAULT NULL," +
                    " acs_simulation_engine_enabled TINYINT(1) DEFAULT 0," +
                    " acs_equipment_weight INTEGER DEFAULT NULL," +
                    " acs_crash TINYINT(1) DEFAULT 0," +
                    " aca_push_in_progress TINYINT(1) DEFAULT 0" +
                    ");");

            // Rows belong to a session through asd_session_id, which holds an activity_session._id
            // value.
            database.execSQL("CREATE TABLE activity_session_data (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " asd_session_id INTEGER NOT NULL," +
                    " asd_elapsed_time INTEGER NOT NULL," +
                    " asd_distance INTEGER NOT NULL," +
                    " asd_speed DECIMAL(4,1) NOT NULL," +
                    " asd_cadence INTEGER DEFAULT NULL," +
                    " asd_power INTEGER DEFAULT NULL," +
                    " asd_heart_rate INTEGER DEFAULT NULL," +
                    " asd_current_kinos INTEGER DEFAULT NULL," +
                    " asd_current_avg_power INTEGER DEFAULT NULL," +
                    " asd_current_kinos_bonus INTEGER DEFAULT NULL," +
                    " asd_step INTEGER DEFAULT 0," +
                    " asd_accumulated_joule INTEGER DEFAULT NULL," +
                    " asd_current_equipment_level INTEGER DEFAULT NULL" +
                    ");");

            // Export rows point back to their activity by aex_act_id, by value only.
            database.execSQL("CREATE TABLE activity_export (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    " aex_act_id INTEGER NOT NULL," +
                    " aex_platform_id INTEGER DEFAULT NULL," +
                    " aex_platform_activity_id TEXT DEFAULT NULL," +
                    " aex_platform_user_id TEXT DEFAULT ''," +
                    " aex_need_update TINYINT(1) DEFAULT 0" +
                    ");");
        }

        /**
         * newVersion is not used, and every helper is called whatever oldVersion is, so each must
         * accept any older schema; only the profile helper receives oldVersion.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            VideoDao.createTable(database);
            TrainingModeDao.createTable(database);
            ActivityDao.createOrUpgrade(database);
            ActivitySessionTable.ensureSchema(database);
            ActivitySessionDataTable.ensureSchema(database);
            ActivityExportDao.createTableIfMissing(database);
            // Runs last, after the other tables have been handled, inside the same upgrade
            // transaction.
            ProfileDao.upgradeProfileTable(database, oldVersion);
        }
    }
}
