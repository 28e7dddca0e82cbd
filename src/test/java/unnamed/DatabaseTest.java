/*
 * Writes rows through the DAOs on a raw SQLiteDatabase file and reads them back, creating each
 * table directly instead of through DatabaseManager. The checks cover creating a table twice,
 * lookups by external and internal id, the training time of a session without an end, and
 * duplicate exports.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Test
    public void videoRowIsStoredAndReadBack() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("test.db"), null);
        VideoDao.createTable(db);
        // Called twice on purpose: creating the table must work when the table already exists.
        VideoDao.createTable(db);
        VideoDao dao = new VideoDao(db);
        Video inserted = dao.insert("abc123", "Alpe", 12000, 3600, 4.5);
        Video found = dao.findByVidId("abc123");
        assertEquals(inserted.id, found.id);
        assertEquals("Alpe", found.title);
        // Only one row exists, so the next id finds nothing and gives null.
        assertNull(dao.findById(inserted.id + 1));
    }

    @Test
    public void unfinishedSessionGetsNoNegativeTimeAndAnExportWithoutUserIsKeptOnce() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("test.db"), null);
        // A session with samples but no end date (the app stopped mid-ride) reads back as crashed, not negative.
        ActivitySessionTable.ensureSchema(db);
        ActivitySessionDataTable.ensureSchema(db);
        ActivitySessionTable sessions = new ActivitySessionTable(db);
        ActivitySession session = sessions.create(1, 0, 1, null, -1, -1, null, 2.1f, Trainer.BikeType.ROAD_BIKE, false, 10, 60);
        new ActivitySessionDataTable(db).insert(session.id, 10, 100, 20f, 80, (short) 200, 120, 5, 1, 190, 1, 2000, -1);
        assertEquals(0, sessions.findById(session.id).realTrainingTime);
        // An export whose partner user id is unknown is found again, not added twice.
        ActivityExportDao.createTableIfMissing(db);
        ActivityExportDao exports = new ActivityExportDao(db);
        exports.upsertExport(1, Brands.DeviceBrand.GEONAUTE, "a1", null);
        // A second export for the same activity and brand, with a different id but a null user,
        // must match the first row.
        exports.upsertExport(1, Brands.DeviceBrand.GEONAUTE, "a2", null);
        assertEquals(1, exports.getByActivity(1).size());
    }
}
