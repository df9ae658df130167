/*
 * Describes the regnum table: its create statement, the columns of the current schema and the
 * column-adding migration, plus a one-off cleanup that deletes rows whose registration text fails
 * PlateValidator.
 */
package se.tortenix.smspark.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.PlateValidator;

public class RegnumTable {
    public static String[] getColumns() {
        String[] columns = new String[]{
                "_id",
                "regnum",
                "nickname",
                "color",
                "vehicletype"
        };

        return columns;
    }

    public static void removeInvalidRegnums(SQLiteDatabase db) {
        //We need to use the VehicleDao method readVehicle, so we have to query it ourselves.
        List<Vehicle> regnums = new ArrayList<>();
        // Only _id and regnum are queried because this cleanup runs at schema step 17, before step
        // 21 adds the vehicle columns; readVehicle fills in defaults for the rest.
        String[] columns = RegnumTable.getRegnumColumns();
        Cursor cursor = db.query("regnum", columns, null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Vehicle vehicle = VehicleDao.readVehicle(cursor);
            regnums.add(vehicle);
            cursor.moveToNext();
        }

        // All rows are collected and the cursor closed before any delete, so no row is removed
        // while the cursor is still walking the table.
        cursor.close();

        for (Vehicle vehicle : regnums) {
            //A valid regnum is always allowed
            if (PlateValidator.isValidText(vehicle.getRegnum())) {
                continue;
            }

            //Delete invalids
            String[] args = new String[]{vehicle.getRegnum()};
            // regnum is unique, so each delete removes only that vehicle's row.
            db.delete("regnum", "regnum=?", args);
        }
    }

    public static String[] getVehicleColumnMigrations() {
        return new String[]{
                "ALTER TABLE regnum ADD COLUMN nickname text",
                "ALTER TABLE regnum ADD COLUMN color text",
                "ALTER TABLE regnum ADD COLUMN vehicletype text"
        };
    }

    public static String[] getRegnumColumns() {
        String[] columns = new String[]{
                "_id",
                "regnum"
        };

        return columns;
    }

    public static String getCreateSql() {
        return "create table regnum(" +
                "_id integer primary key autoincrement, " +
                "regnum text unique" +
                ");";
    }
}
