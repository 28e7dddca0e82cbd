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
        VideoDao.createTable(db);
        VideoDao dao = new VideoDao(db);
        Video inserted = dao.insert("abc123", "Alpe", 12000, 3600, 4.5);
        Video found = dao.findByVidId("abc123");
        assertEquals(inserted.id, found.id);
        assertEquals("Alpe", found.title);
        assertNull(dao.findById(inserted.id + 1));
    }
}
