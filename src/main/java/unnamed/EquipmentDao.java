/*
 * Reads and writes the equipment table and the profile_equipment link table on a database supplied
 * by the caller, such as DatabaseManager.database. Equipment rows are created with addEquipment
 * and then attached to a profile with linkProfileEquipment, which records whether the link is
 * primary. Queries join the two tables on pre_equ_id = equipment._id and copy pre_primary into
 * Equipment.primary. Unlinking by equipment id removes only non-primary links, while
 * unlinkAllEquipment removes every link of a profile; no method deletes rows from the equipment
 * table itself.
 */
package unnamed;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class EquipmentDao {

    public SQLiteDatabase database;
    public EquipmentDao(SQLiteDatabase database) { this.database = database; }

    /**
     * Inserts the row, then reads it back by its new id so the returned object carries the
     * generated _id and the values as stored.
     */
    public final Equipment addEquipment(String name, String connectionString, int jalriliaEquipmentId, String uniqueId) {
        Equipment equipment = null;
        ContentValues values = new ContentValues();
        values.put("equ_name", name);
        values.put("equ_connection_string", connectionString);
        values.put("equ_jalrilia_equipment_id", jalriliaEquipmentId);
        values.put("equ_unique_id", uniqueId);

        Cursor cursor = null;
        try {
            //noinspection HardCodedStringLiteral
            long insertId = this.database.insert("equipment", null, values);
            //noinspection HardCodedStringLiteral
            cursor = this.database.query("equipment", new String[] {
                            "_id",
                            "equ_name",
                            "equ_connection_string",
                            "equ_jalrilia_equipment_id",
                            "equ_unique_id"
                    }, "_id = " + insertId, null, null, null, null);
            cursor.moveToFirst();
            equipment = cursorToEquipment(cursor);
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return equipment;
    }

    /**
     * Columns are looked up by name, so this works both on the five-column read-back and on the
     * wider a.* join rows; the caller must have positioned the cursor on a row, and primary is
     * left false for callers to set.
     */
    private static Equipment cursorToEquipment(Cursor cursor) {
        Equipment equipment = new Equipment();
        equipment.id = cursor.getLong(cursor.getColumnIndex("_id"));
        equipment.name = cursor.getString(cursor.getColumnIndex("equ_name"));
        equipment.connectionString = cursor.getString(cursor.getColumnIndex("equ_connection_string"));
        equipment.jalriliaEquipmentId = cursor.getInt(cursor.getColumnIndex("equ_jalrilia_equipment_id"));
        equipment.uniqueId = cursor.getString(cursor.getColumnIndex("equ_unique_id"));
        if (!equipment.primary) {
            equipment.primary = false;
        }
        return equipment;
    }

    /**
     * Returns the new link row id, or -1 when SQLite rejects the insert; calling it twice for the
     * same pair adds a second link row.
     */
    public final long linkProfileEquipment(Profile profile, Equipment equipment, boolean primary) {
        ContentValues values = new ContentValues();
        values.put("pre_pro_id", profile.id);
        values.put("pre_equ_id", equipment.id);
        values.put("pre_primary", primary ? 1 : 0);
        //noinspection HardCodedStringLiteral
        return this.database.insert("profile_equipment", null, values);
    }

    /**
     * Matches only a non-primary link of this profile to this equipment and returns how many rows
     * were removed, so 0 means the link is primary or absent; the split "pre_" + "pro_id" forms
     * the column name pre_pro_id.
     */
    public final int unlinkProfileEquipment(Profile profile, long equipmentId) {
        //noinspection HardCodedStringLiteral
        return this.database.delete("profile_equipment", "pre_" +
                "pro_id = " + profile.id + " AND pre_equ_id = " + equipmentId + " AND pre_primary = 0", null);
    }

    /** @noinspection UnusedDeclaration*/
    public final int unlinkAllEquipment(Profile profile) {
        //noinspection HardCodedStringLiteral
        return this.database.delete("profile_equipment", "pre_pro_id = " + profile.id, null);
    }

    /**
     * Builds one Equipment per link row, so equipment linked twice to the same profile appears
     * twice; with no matching rows moveToFirst fails, isAfterLast is true at once, and the list
     * comes back empty.
     */
    public final List<Equipment> getEquipmentForProfile(long profileId) {
        List equipment = new ArrayList();
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT a.*, b.pre_primary FROM " +
                    "equipment a, profile_equipment b " +
                    "WHERE b.pre_pro_id = " + profileId + " AND b.pre_equ_id = a._id", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Equipment equ = cursorToEquipment(cursor);
                // Only a stored 1 marks the equipment primary; 0 or any other value leaves the
                // false set by cursorToEquipment.
                if (cursor.getInt(cursor.getColumnIndex("pre_primary")) == 1) {
                    equ.primary = true;
                }
                equipment.add(equ);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return equipment;
    }

    /**
     * Returns the first non-primary linked equipment of the given jalrilia id, or null when none
     * match; without ORDER BY, which of several matches comes first is up to SQLite.
     */
    public final Equipment getNonPrimaryEquipment(long profileId, int jalriliaEquipmentId) {
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery("SELECT a.*, b.pre_primary FROM equipment a, profile_equipment b WHERE b.pre_pro_id = " + profileId + " AND b.pre_equ_id = a._id AND equ_jalrilia_equipment_id = " + jalriliaEquipmentId + " AND pre_primary = 0", null);
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursorToEquipment(cursor);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true when at least one row with the equipment's id was updated; the passed Equipment
     * object keeps its old jalriliaEquipmentId.
     */
    public final boolean updateJalriliaEquipmentId(Equipment equipment, int jalriliaEquipmentId) {
        ContentValues values = new ContentValues();
        values.put("equ_jalrilia_equipment_id", jalriliaEquipmentId);
        //noinspection HardCodedStringLiteral
        if (this.database.update("equipment", values, "_id = " + equipment.id, null) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Filters the full linked list in Java rather than in SQL and returns the first match in list
     * order, or null; for example, with links [A type 2 primary, B type 2 non-primary], asking for
     * type 2 returns B.
     */
    public final Equipment findAvailableEquipment(long profileId, int jalriliaEquipmentId) {
        Equipment find = null;
        Iterator it = getEquipmentForProfile(profileId).iterator();
        while (it.hasNext()) {
            Equipment equ = (Equipment) it.next();
            if (!equ.primary && equ.jalriliaEquipmentId == jalriliaEquipmentId) {
                find = equ;
                break;
            }
        }
        return find;
    }
}
