/*
 * Maps the profile table to Profile objects and owns its schema: DatabaseManager.onCreate uses
 * CREATE_PROFILE_TABLE, and onUpgrade calls upgradeProfileTable to bring an older table up to the
 * same columns. Both insert methods stamp pro_date_used, insert, and then read the new row back
 * through the same fifteen-column projection that the read methods use. cursorToProfile reads
 * almost every column by position, so that projection's order and the mapping must change
 * together. Update methods match one row by _id and report whether a row changed, without touching
 * the caller's Profile object.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("HardCodedStringLiteral")
public class ProfileDao {

    private static final String TAG = ProfileDao.class.getSimpleName();

    /**
     * Initialized when ProfileDao is first used, which includes DatabaseManager.onCreate reading
     * CREATE_PROFILE_TABLE: that string embeds enum values, so it is not a compile-time constant
     * and reading it initializes the class.
     */
    private static AppConfig settings = AppConfig.getInstance();

    public SQLiteDatabase database;

    public ProfileDao(SQLiteDatabase _database) {
        this.database = _database;
    }

    /**
     * Defaults here must match the ALTER statements in upgradeProfileTable so new and upgraded
     * databases agree, for example a wheel circumference of 2096.0, bike weight 10 and stride
     * coefficient 21; pro_date_used is NOT NULL with no default, so every insert has to supply it.
     */
    public static final String CREATE_PROFILE_TABLE = "CREATE TABLE profile ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + " pro_name VARCHAR(100) DEFAULT '',"
            + " pro_date_used TIME NOT NULL,"
            + " pro_bike_type INTEGER DEFAULT "+Trainer.BikeType.TRI_BIKE.id+","
            + " pro_wheel_circumference DECIMAL(5,1) DEFAULT 2096.0,"
            + " pro_bike_weight INTEGER DEFAULT 10,"
            + " pro_equipment_manufacturer_id INTEGER DEFAULT -1,"
            + " pro_equipment_manufacturer_id_fixed TINYINT(1) DEFAULT 0,"
            + " pro_equipment_model_id INTEGER DEFAULT -1,"
            + " pro_equipment_model_filter VARCHAR(40) DEFAULT '',"
            + " pro_equipment_sensor_type INTEGER DEFAULT "+EquipmentLoader.SensorKind.SPEED.code+","

            + " pro_simulation_engine_enabled TINYINT(1) DEFAULT 0,"
            + " pro_stride_effort_coefficient INTEGER DEFAULT 21,"
            + " pro_equipment_manufacturer_name VARCHAR(100) DEFAULT '',"
            + " pro_equipment_model_name VARCHAR(100) DEFAULT ''"

            + ");";

    /**
     * Reads the current column names first and adds only the missing ones, so running it again on
     * an up-to-date table issues no ALTER statements and changes nothing.
     */
    public static void upgradeProfileTable(SQLiteDatabase database, int oldVersion) {

        boolean hasPro_simulation_engine_enabled = false;
        boolean hasPro_bike_weight = false;
        boolean hasPro_equipment_manufacturer_id = false;
        boolean hasPro_stride_efforts_coefficient = false;
        boolean hasPro_equipment_model_name = false;
        boolean hasPro_equipment_manufacturer_name = false;

        Cursor columnCursor = null;
        try {
            columnCursor = database.rawQuery("PRAGMA table_info(profile)", null);
            if (columnCursor.moveToFirst()) {
                int nameIndex = columnCursor.getColumnIndex("name");
                do {
                    if (columnCursor.getString(nameIndex).equals("pro_bike_weight")) {
                        hasPro_bike_weight = true;
                    }
                    if (columnCursor.getString(nameIndex).equals("pro_equipment_manufacturer_id")) {
                        hasPro_equipment_manufacturer_id = true;
                    }
                    if (columnCursor.getString(nameIndex).equals("pro_simulation_engine_enabled")) {
                        hasPro_simulation_engine_enabled = true;
                    }
                    if (columnCursor.getString(nameIndex).equals("pro_stride_effort_coefficient")) {
                        hasPro_stride_efforts_coefficient = true;
                    }
                    if (columnCursor.getString(nameIndex).equals("pro_equipment_manufacturer_name")) {
                        hasPro_equipment_manufacturer_name = true;
                    }
                    if (columnCursor.getString(nameIndex).equals("pro_equipment_model_name")) {
                        hasPro_equipment_model_name = true;
                    }
                } while (columnCursor.moveToNext());
            }
        } finally {
            if (columnCursor != null) {
                columnCursor.close();
            }
        }

        if (!hasPro_bike_weight) {
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_bike_weight INTEGER DEFAULT 10");
        }

        // Presence of pro_equipment_manufacturer_id alone is taken to mean all five equipment
        // columns exist; a table without it gets all five added, for example a table that has
        // pro_bike_weight but no manufacturer column.
        if (!hasPro_equipment_manufacturer_id) {
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_manufacturer_id INTEGER DEFAULT -1");
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_manufacturer_id_fixed TINYINT(1) DEFAULT 0");
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_model_id INTEGER DEFAULT -1");
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_model_filter VARCHAR(40) DEFAULT ''");
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_sensor_type INTEGER DEFAULT " + EquipmentLoader.SensorKind.SPEED.code);
        }

        if (!hasPro_simulation_engine_enabled) {
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_simulation_engine_enabled TINYINT(1) DEFAULT 0");
        }

        // Must come after the block above, because the update writes pro_equipment_model_id, which
        // that block may have just created; for databases older than version 20, rows whose model
        // id is 1 get settings.lastCacheId instead.
        if (oldVersion < 20) {
            ContentValues values = new ContentValues();
            values.put("pro_equipment_model_id", settings.lastCacheId);
            database.update("profile", values, "pro_equipment_model_id = 1", null);
        }

        // SQLite fills existing rows of an added column with its constant default, so upgraded
        // profiles read 21 here.
        if (!hasPro_stride_efforts_coefficient) {
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_stride_effort_coefficient INTEGER DEFAULT 21");
        }
        if (!hasPro_equipment_manufacturer_name) {
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_manufacturer_name VARCHAR(100) DEFAULT ''");
        }
        if (!hasPro_equipment_model_name) {
            database.execSQL("ALTER TABLE profile ADD COLUMN pro_equipment_model_name VARCHAR(100) DEFAULT ''");
        }
    }

    /**
     * Sets only creation-time fields; the name, bike settings and model id come from the column
     * defaults, while the simulation engine is switched on explicitly even though the column
     * default is 0.
     */
    public final Profile addProfile(int manufacturerId, boolean manufacturerIdFixed, String modelFilter, EquipmentLoader.SensorKind sensorType) {
        Profile profile = null;

        ContentValues values = new ContentValues();
        // Epoch milliseconds, stored as an integer in the TIME-declared column and read back with
        // getLong.
        values.put("pro_date_used", System.currentTimeMillis());
        values.put("pro_equipment_manufacturer_id", manufacturerId);
        values.put("pro_equipment_manufacturer_id_fixed", manufacturerIdFixed ? 1 : 0);
        values.put("pro_equipment_model_filter", modelFilter);
        values.put("pro_equipment_sensor_type", sensorType.code);
        values.put("pro_simulation_engine_enabled", 1);

        Cursor cursor = null;
        try {
            long insertId = this.database.insert("profile", null, values);
            cursor = this.database.query("profile", new String[]{
                            "_id", "pro_name", "pro_date_used",
                            "pro_bike_type", "pro_wheel_circumference", "pro_bike_weight",
                            "pro_equipment_manufacturer_id", "pro_equipment_manufacturer_id_fixed", "pro_equipment_model_id", "pro_equipment_model_filter", "pro_equipment_sensor_type",
                            "pro_simulation_engine_enabled",
                            "pro_stride_effort_coefficient",
                            "pro_equipment_manufacturer_name",
                            "pro_equipment_model_name"
            }, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            profile = cursorToProfile(cursor);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    /**
     * Marks the manufacturer as fixed and leaves the model filter at its '' default; a null name
     * is not put at all, so the column keeps its '' default instead of storing NULL.
     */
    public final Profile addProfileWithEquipment(int manufacturerId, String manufacturerName, int modelId, String modelName, EquipmentLoader.SensorKind sensorType) {
        Profile profile = null;

        ContentValues values = new ContentValues();
        values.put("pro_date_used", System.currentTimeMillis());

        values.put("pro_equipment_manufacturer_id", manufacturerId);
        if (manufacturerName != null) {
            values.put("pro_equipment_manufacturer_name", manufacturerName);
        }
        values.put("pro_equipment_manufacturer_id_fixed", 1);
        values.put("pro_equipment_model_id", modelId);
        if (modelName != null) {
            values.put("pro_equipment_model_name", modelName);
        }
        values.put("pro_equipment_sensor_type", sensorType.code);
        values.put("pro_simulation_engine_enabled", 1);

        Cursor cursor = null;
        try {
            long insertId = this.database.insert("profile", null, values);
            cursor = this.database.query("profile", new String[]{
                            "_id", "pro_name", "pro_date_used",
                            "pro_bike_type", "pro_wheel_circumference", "pro_bike_weight",
                            "pro_equipment_manufacturer_id", "pro_equipment_manufacturer_id_fixed", "pro_equipment_model_id", "pro_equipment_model_filter", "pro_equipment_sensor_type",
                            "pro_simulation_engine_enabled",
                            "pro_stride_effort_coefficient",
                            "pro_equipment_manufacturer_name",
                            "pro_equipment_model_name"
            }, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            profile = cursorToProfile(cursor);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    /**
     * Deletes only the profile row; links in profile_equipment are handled by EquipmentDao.
     */
    public final void deleteProfile(Profile profile) {
        this.database.delete("profile", "_id = " + profile.id, null);
    }

    /**
     * No filter or ORDER BY, so rows come back in whatever order SQLite returns them; an empty
     * table gives an empty list.
     */
    public final List<Profile> getAllProfiles() {
        List profiles = new ArrayList();
        Cursor cursor = null;

        try {
            cursor = this.database.query("profile", new String[]{
                            "_id", "pro_name", "pro_date_used",
                            "pro_bike_type", "pro_wheel_circumference", "pro_bike_weight",
                            "pro_equipment_manufacturer_id", "pro_equipment_manufacturer_id_fixed", "pro_equipment_model_id", "pro_equipment_model_filter", "pro_equipment_sensor_type",
                            "pro_simulation_engine_enabled",
                            "pro_stride_effort_coefficient",
                            "pro_equipment_manufacturer_name",
                            "pro_equipment_model_name"
            }, null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                profiles.add(cursorToProfile(cursor));
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return profiles;
    }

    /**
     * Returns null when no row has the given id.
     */
    public final Profile getProfile(long id) {
        Profile profile = null;
        Cursor cursor = null;
        try {
            cursor = this.database.query("profile", new String[]{
                            "_id", "pro_name", "pro_date_used",
                            "pro_bike_type", "pro_wheel_circumference", "pro_bike_weight",
                            "pro_equipment_manufacturer_id", "pro_equipment_manufacturer_id_fixed", "pro_equipment_model_id", "pro_equipment_model_filter", "pro_equipment_sensor_type",
                            "pro_simulation_engine_enabled",
                            "pro_stride_effort_coefficient",
                            "pro_equipment_manufacturer_name",
                            "pro_equipment_model_name"
            }, "_id = " + id, null, null, null, null);
            if (cursor.moveToFirst()) {
                profile = cursorToProfile(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    /**
     * Indexes 0 to 14 follow the projection order used by every query in this class; inserting a
     * column in the middle of that projection would shift every later index here.
     */
    private static Profile cursorToProfile(Cursor cursor) {

        Profile profile = new Profile();

        profile.id = cursor.getLong(0);
        profile.name = cursor.getString(1);

        profile.dateUsed = cursor.getLong(2);
        profile.bikeType = cursor.getInt(3);
        profile.wheelCircumference = cursor.getFloat(4);
        profile.bikeWeight = cursor.getInt(5);

        profile.manufacturerIdFixed = cursor.getInt(7) == 1;
        profile.manufacturerId = cursor.getInt(6);

        profile.modelId = cursor.getInt(8);
        profile.modelFilter = cursor.getString(9);
        // Picks the SensorKind whose code equals the stored value; when no constant matches,
        // sensorType stays null.
        EquipmentLoader.SensorKind[] sensorTypes = EquipmentLoader.SensorKind.values();
        for (EquipmentLoader.SensorKind sensorType : sensorTypes) {
            if (sensorType.code == cursor.getInt(10)) {
                profile.sensorType = sensorType;
                break;
            }
        }

        // The only field read by name; it resolves to index 11 in the shared projection.
        profile.simulationEngineEnabled = cursor.getInt(cursor.getColumnIndex("pro_simulation_engine_enabled")) == 1;

        profile.strideEffortCoefficient = cursor.getInt(12);

        profile.manufacturerName = cursor.getString(13);
        profile.modelName = cursor.getString(14);

        return profile;
    }

    /**
     * Refreshes the last-used time to now and returns true when the row exists and was updated.
     */
    public final boolean markUsed(long id) {
        ContentValues values = new ContentValues();
        values.put("pro_date_used", System.currentTimeMillis());

        //noinspection HardCodedStringLiteral
        if (this.database.update("profile", values, "_id = " + id, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * ContentValues binds a Boolean as 1 or 0, which matches the == 1 test in cursorToProfile; the
     * passed Profile keeps its old simulationEngineEnabled value.
     */
    public final boolean setSimulationEngineEnabled(Profile profile, boolean enabled) {
        ContentValues values = new ContentValues();
        values.put("pro_simulation_engine_enabled", enabled);
        //noinspection HardCodedStringLiteral
        if (this.database.update("profile", values, "_id = " + profile.id,
                null
        ) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Changes only the stored name, so the passed Profile, and its toString, still show the old
     * one until it is read again.
     */
    public final boolean renameProfile(Profile profile, String name) {
        ContentValues values = new ContentValues();
        values.put("pro_name", name);
        //noinspection HardCodedStringLiteral
        if (this.database.update("profile", values, "_id = " + profile.id,
                null
        ) > 0) {
            return true;
        }
        return false;
    }
}
