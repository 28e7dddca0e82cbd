/*
 * Keeps rows in the SQLite table activity_export that link an activity to an id on an external
 * platform, identified by a platform code and a platform user. createTableIfMissing creates the
 * table when sqlite_master has no entry for it. upsertExport looks up the row for an activity,
 * platform and platform user and either updates its platform activity id or inserts a new row.
 * getByActivity feeds ActivityDao.readCursor and leaves out rows flagged by setNeedUpdate, and
 * readExport turns each row back into an ActivityExport.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class ActivityExportDao {
    private static final String TAG = ActivityExportDao.class.getSimpleName();
    private SQLiteDatabase db;
    private static final String TABLE_NAME = "activity_export";
    public static final String ID_FIELD = "_id";
    public static final String ACT_ID_FIELD = "aex_act_id";
    public static final String PLATFORM_ID_FIELD = "aex_platform_id";
    public static final String PLATFORM_ACT_ID_FIELD = "aex_platform_activity_id";
    public static final String PLATFORM_USER_ID_FIELD = "aex_platform_user_id";
    public static final String NEED_UPDATE_FIELD = "aex_need_update";
    private static final String[] COLUMNS = new String[]{"_id", "aex_act_id", "aex_platform_id", "aex_platform_activity_id", "aex_platform_user_id", "aex_need_update"};

    public ActivityExportDao(SQLiteDatabase sqLiteDatabase) {
        this.db = sqLiteDatabase;
    }

    public static void createTableIfMissing(SQLiteDatabase sqLiteDatabase) {
        Cursor cursor = null;
        try {
            // sqlite_master lists each table by name, so no row means the table is missing; an
            // existing table is left unchanged.
            cursor = sqLiteDatabase.rawQuery("select name from sqlite_master where name = '" + TABLE_NAME + "'", null);
            if (!cursor.moveToFirst()) {
                sqLiteDatabase.execSQL("CREATE TABLE activity_export (_id INTEGER PRIMARY KEY AUTOINCREMENT, aex_act_id INTEGER NOT NULL, aex_platform_id INTEGER DEFAULT NULL, aex_platform_activity_id TEXT DEFAULT NULL, aex_platform_user_id TEXT DEFAULT '', aex_need_update TINYINT(1) DEFAULT 0);");
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keyed by activity, platform code and platform user: a second call for the same three only
     * replaces the platform activity id and leaves the need-update flag as it was.
     */
    public final void upsertExport(long activityId, Brands.DeviceBrand deviceBrand, String platformActivityId, String platformUserId) {
        ActivityExport activityExport = this.findByPlatform(activityId, deviceBrand, platformUserId);
        if (activityExport == null) {
            this.insertExport(activityId, deviceBrand, platformActivityId, platformUserId);
            return;
        }
        long exportId = activityExport.id;
        ContentValues contentValues = new ContentValues();
        contentValues.put("aex_platform_activity_id", platformActivityId);
        this.db.update("activity_export", contentValues, "_id = " + exportId, null);
    }

    /**
     * New rows start with need-update 0, so getByActivity lists them at once; the row is read back
     * by its rowid.
     */
    private ActivityExport insertExport(long activityId, Brands.DeviceBrand deviceBrand, String platformActivityId, String platformUserId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("aex_act_id", activityId);
        contentValues.put("aex_platform_id", deviceBrand.code);
        contentValues.put("aex_platform_activity_id", platformActivityId);
        contentValues.put("aex_platform_user_id", platformUserId);
        contentValues.put("aex_need_update", 0);
        Cursor cursor = null;
        try {
            long insertedId = this.db.insert("activity_export", null, contentValues);
            cursor = this.db.query("activity_export", COLUMNS, "_id = " + insertedId, null, null, null, null);
            cursor.moveToFirst();
            ActivityExport activityExport = ActivityExportDao.readExport(cursor);
            return activityExport;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public final List<ActivityExport> getByActivity(long activityId) {
        List<ActivityExport> exports = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Newest first; rows with the need-update flag set are skipped, so setNeedUpdate(id,
            // true) hides an export from Activity.exports.
            cursor = this.db.query("activity_export", COLUMNS, "aex_act_id = " + activityId, null, null, null, "_id DESC");
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ActivityExport activityExport = ActivityExportDao.readExport(cursor);
                if (!activityExport.needUpdate) {
                    exports.add(activityExport);
                }
                cursor.moveToNext();
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return exports;
    }

    private ActivityExport findByPlatform(long activityId, Brands.DeviceBrand deviceBrand, String platformUserId) {
        ActivityExport activityExport = null;
        // A null platform user needs IS NULL, because = NULL is never true in SQL; other values
        // are quoted. E.g. activity 7, code 2, user null gives aex_act_id = 7 AND aex_platform_id
        // = 2 AND aex_platform_user_id IS NULL.
        String selection = "aex_act_id = " + activityId + " AND " + "aex_platform_id" + " = " + deviceBrand.code + " AND " + "aex_platform_user_id" + (platformUserId == null ? " IS NULL" : " = " + DatabaseUtils.sqlEscapeString(platformUserId));
        Cursor cursor = null;
        try {
            cursor = this.db.query("activity_export", COLUMNS, selection, null, null, null, null);
            if (cursor.moveToFirst()) {
                activityExport = ActivityExportDao.readExport(cursor);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return activityExport;
    }

    private static ActivityExport readExport(Cursor cursor) {
        ActivityExport activityExport = new ActivityExport();
        activityExport.id = cursor.getLong(cursor.getColumnIndex("_id"));
        activityExport.activityId = cursor.getLong(cursor.getColumnIndex("aex_act_id"));
        // The stored code is compared with each DeviceBrand code; the first match wins, and an
        // unknown code leaves platform null.
        for (Brands.DeviceBrand deviceBrand : Brands.DeviceBrand.values()) {
            if (deviceBrand.code == cursor.getInt(cursor.getColumnIndex("aex_platform_id"))) {
                activityExport.platform = deviceBrand;
                break;
            }
        }
        activityExport.platformActivityId = cursor.getString(cursor.getColumnIndex("aex_platform_activity_id"));
        activityExport.platformUserId = cursor.getString(cursor.getColumnIndex("aex_platform_user_id"));
        // Any nonzero stored value counts as needing an update.
        int needUpdate = cursor.getInt(cursor.getColumnIndex("aex_need_update"));
        activityExport.needUpdate = true;
        if (needUpdate == 0) {
            activityExport.needUpdate = false;
        }
        return activityExport;
    }

    /**
     * Returns whether a row with this id was updated.
     */
    public final boolean setNeedUpdate(long id, boolean needUpdate) {
        boolean updated;
        ContentValues contentValues = new ContentValues();
        int value = needUpdate ? 1 : 0;
        contentValues.put("aex_need_update", Integer.valueOf(value));
        if (this.db.update("activity_export", contentValues, "_id = " + id, null) > 0) {
            updated = true;
            return updated;
        }
        updated = false;
        return updated;
    }

}
