/*
 * Opens the app database through DatabaseManager and checks its version, its file name and its
 * tables. The second test sets an older version number over a schema that is already current,
 * which drives the upgrade path. Each test closes dbHelper before ending or reopening, so a new
 * manager opens the file afresh.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    @Test
    public void opensTheAppDatabaseWithEveryTable() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseManager manager = new DatabaseManager(app);
        assertTrue(manager.open());
        assertEquals(29, manager.database.getVersion());
        // The database file is named after the application package.
        assertEquals(app.getPackageName(), new File(manager.database.getPath()).getName());
        Set<String> tables = new HashSet<>();
        // sqlite_master lists every table; containsAll allows extra tables that the platform adds.
        Cursor cursor = manager.database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        assertTrue(tables.containsAll(Arrays.asList("profile", "equipment", "profile_equipment", "video", "training_mode",
                "activity", "activity_session", "activity_session_data", "activity_export")));
        manager.dbHelper.close();
    }

    /** Every upgrade reruns each table's own create or update, which must accept a current schema. */
    @Test
    public void upgradesADatabaseWhoseSchemaIsAlreadyCurrent() {
        Context app = RuntimeEnvironment.getApplication();
        DatabaseManager manager = new DatabaseManager(app);
        assertTrue(manager.open());
        // Only the stored version goes back; the tables stay as created, so reopening runs the
        // upgrade against a schema that is already current.
        manager.database.setVersion(28);
        manager.dbHelper.close();
        DatabaseManager reopened = new DatabaseManager(app);
        // open() must still succeed when every table already exists, and it must leave the version
        // at 29.
        assertTrue(reopened.open());
        assertEquals(29, reopened.database.getVersion());
        reopened.dbHelper.close();
    }
}
