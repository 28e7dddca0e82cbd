/*
 * Stores and reads training-mode rows in a local SQLite table named training_mode. createTable
 * must run against the database before an instance inserts or queries, because it creates the
 * table only when sqlite_master has no entry of that name. insert and findByTmId both build their
 * results through fromCursor, so the returned objects carry the database-assigned _id along with
 * the stored values.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Training Mode DAO.
 *
 */
public final class TrainingModeDao {

    /**
     * Projection used by every query here; fromCursor looks each column up by name, so any column
     * it reads must appear in this list.
     */
    private static final String[] COLUMNS = {"_id", "tm_id", "tm_name", "tm_slug"};

    private SQLiteDatabase database;

    public TrainingModeDao(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Can be called repeatedly: once the table exists, the sqlite_master lookup finds it and
     * nothing is executed.
     */
    public static void createTable(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT name FROM sqlite_master WHERE name = 'training_mode'", null);
            if (!c.moveToFirst()) {
                // create table
                db.execSQL("CREATE TABLE training_mode (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "tm_id INTEGER NOT NULL, tm_name VARCHAR(100) NOT NULL, "
                        + "tm_slug VARCHAR(100) NOT NULL);");
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Inserts the row, then queries it back by the new _id so the returned object holds the
     * generated id.
     */
    public final TrainingMode insert(int tmId, String name, String slug) {
        ContentValues v = new ContentValues();
        v.put("tm_id", tmId);
        v.put("tm_name", name);
        v.put("tm_slug", slug);
        long rowId;
        Cursor c = null;
        try {
            rowId = database.insert("training_mode", null, v);
            c = database.query("training_mode", COLUMNS, "_id = " + rowId, null, null, null,
                    null);
            c.moveToFirst();
            return fromCursor(c);
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Returns null when no row has this tm_id; if several rows share it, only the first row the
     * cursor yields is returned.
     */
    public final TrainingMode findByTmId(int tmId) {
        TrainingMode tm = null;
        Cursor c = null;
        try {
            c = database.query("training_mode", COLUMNS, "tm_id = " + tmId,
                    null, null, null, null);
            if (c.moveToFirst()) {
                tm = fromCursor(c);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return tm;
    }

    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     */
    private static TrainingMode fromCursor(Cursor c) {
        TrainingMode trainingMode;
        trainingMode = new TrainingMode();
        trainingMode.id = c.getInt(c.getColumnIndex("_id"));
        trainingMode.tmId = c.getInt(c.getColumnIndex("tm_id"));
        trainingMode.name = c.getString(c.getColumnIndex("tm_name"));
        trainingMode.slug = c.getString(c.getColumnIndex("tm_slug"));
        return trainingMode;
    }
}
