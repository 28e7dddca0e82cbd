/*
 * Persists video records in a SQLite table named video and reads them back as Video objects.
 * createTable must run before insert or the find methods, and it creates the table only if
 * sqlite_master lacks it. insert writes a row and re-reads it by its new _id, while findById and
 * findByVidId each look up a single row and return null when none matches. Every read goes through
 * fromCursor, which copies the COLUMNS projection onto Video fields by column name.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class VideoDao {
    private static final String TAG = VideoDao.class.getSimpleName();
    /**
     * Same six columns as the table definition; fromCursor resolves each one by name, so it can
     * only read columns listed here.
     */
    private static final String[] COLUMNS =
            {"_id", "vid_id", "vid_title", "vid_length", "vid_duration", "vid_positive_slope"};

    private SQLiteDatabase database = null;

    public VideoDao(SQLiteDatabase db) {
        database = db;
    }

    /**
     * Can be called repeatedly: an existing table is found in sqlite_master and left untouched.
     */
    public static void createTable(SQLiteDatabase db) {
        Cursor c = null;
        try {
            c = db.rawQuery("select name from sqlite_master where name = 'video'", null);
            if (!c.moveToFirst()) {
                // create table
                db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "vid_id CHAR(6) NOT NULL, vid_title VARCHAR(100) NOT NULL, "
                        + "vid_length INTEGER NOT NULL, vid_duration INTEGER NOT NULL, "
                        + "vid_positive_slope DECIMAL(5,1) NOT NULL);"
                );
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * length and duration are written as ints and read back as longs, while positiveSlope is
     * written as a double and read back as a float.
     */
    public final Video insert(String vidId, String title, int length, int duration,
            double positiveSlope) {
        ContentValues v = new ContentValues();
        v.put("vid_id", vidId);
        v.put("vid_title", title);
        v.put("vid_length", length);
        v.put("vid_duration", duration);
        v.put("vid_positive_slope", positiveSlope);
        long rowId;
        Cursor c = null;
        try {
            rowId = database.insert("video", null, v);
            // Re-reading by the generated _id returns the row as stored, including the id the
            // database assigned.
            c = database.query("video", COLUMNS, "_id = " + rowId, null, null, null, null);
            c.moveToFirst();
            return fromCursor(c);
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * Returns null when no row has this _id.
     */
    public final Video findById(long rowId) {
        Video v = null;
        Cursor c = null;
        try {
            c = database.query("video", COLUMNS, "_id = " + rowId, null, null, null, null);
            if (c.moveToFirst()) {
                v = fromCursor(c);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return v;
    }

    /**
     * If several rows share a vid_id, the first row the cursor yields is returned; null when none
     * match.
     */
    public final Video findByVidId(String vidId) {
        Video v = null;
        Cursor c = null;
        try {
            // bound argument instead of string concatenation
            c = database.query("video", COLUMNS, "vid_id = ?",
                    new String[]{String.valueOf(vidId)}, null, null, null);
            if (c.moveToFirst()) {
                v = fromCursor(c);
            }
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return v;
    }

    /**
     * The caller must position the cursor on a row first; each column is located by its name.
     */
    private static Video fromCursor(Cursor c) {
        Video v;
        v = new Video();
        v.id = c.getLong(c.getColumnIndex("_id"));
        v.vidId = c.getString(c.getColumnIndex("vid_id"));
        v.title = c.getString(c.getColumnIndex("vid_title"));
        v.length = c.getLong(c.getColumnIndex("vid_length"));
        v.duration = c.getLong(c.getColumnIndex("vid_duration"));
        v.positiveSlope = c.getFloat(c.getColumnIndex("vid_positive_slope"));
        return v;
    }
}
