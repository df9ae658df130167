/*
 * Stores the user's vehicles in the regnum table, one row per unique registration number. Every
 * read goes through readVehicle, which copes with cursors that lack the later columns. Writes turn
 * the vehicle's color into text with VehicleIcons, and reads parse it back.
 */
package se.tortenix.smspark.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.model.Vehicle;
import se.tortenix.smspark.util.VehicleIcons;

public class VehicleDao extends DatabaseHolder {
    public VehicleDao(SQLiteDatabase database) {
        super(database);
    }

    /**
     * Shared with RegnumTable.removeInvalidRegnums, whose cursor has only _id and regnum; a
     * missing column makes getColumnIndex return -1, so nickname becomes "", color falls back to
     * DKGRAY and type to "sedan".
     */
    protected static Vehicle readVehicle(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        String regnum = cursor.getString(cursor.getColumnIndex("regnum"));
        
        int nicknameIdx = cursor.getColumnIndex("nickname");
        String nickname = nicknameIdx >= 0 ? cursor.getString(nicknameIdx) : "";
        // A stored NULL nickname is also turned into an empty string.
        nickname = nickname == null ? "" : nickname;

        int colorIdx = cursor.getColumnIndex("color");
        String colorStr = colorIdx >= 0 ? cursor.getString(colorIdx) : "";
        int color = VehicleIcons.Companion.parseColorOrDefault(colorStr, Color.DKGRAY);

        int typeIdx = cursor.getColumnIndex("vehicletype");
        String vehicleType = (typeIdx >= 0 && !cursor.isNull(typeIdx)) ? cursor.getString(typeIdx) : "sedan";

        return new Vehicle(regnum, nickname, color, vehicleType);
    }

    public void deleteAll() {
        SQLiteDatabase db = getDatabase();
        db.execSQL("DELETE FROM regnum");
    }

    public Vehicle insert(Vehicle vehicle) {
        ContentValues values = new ContentValues();
        values.put("regnum", vehicle.getRegnum());
        values.put("nickname", vehicle.getNickname());
        values.put("color", VehicleIcons.Companion.colorToString(vehicle.getColor()));
        values.put("vehicletype", vehicle.getVehicleType());
        SQLiteDatabase database = getDatabase();

        Vehicle inserted = null;

        // regnum is unique, so inserting a plate that is already stored is ignored and returns -1,
        // which makes this method return null; otherwise the new row is read back by its _id.
        long key = database.insertWithOnConflict("regnum", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        if (key != -1) {
            Cursor cursor = database.query("regnum", RegnumTable.getColumns(), "_id = " + key, null, null, null, null);
            cursor.moveToFirst();
            inserted = readVehicle(cursor);
            cursor.close();
        }

        return inserted;
    }

    public boolean deleteByRegnum(String regnum) {
        SQLiteDatabase database = getDatabase();
        return database.delete("regnum", "regnum=?", new String[]{regnum}) > 0;
    }

    public List<Vehicle> getAll() {
        List<Vehicle> vehicles = new ArrayList<>();

        Cursor cursor = getDatabase().query("regnum", RegnumTable.getColumns(), null, null, null, null, null);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            vehicles.add(readVehicle(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return vehicles;
    }

    /**
     * Returns null when the plate is not stored; because regnum is unique, at most one row can
     * match.
     */
    public Vehicle findByRegnum(String regnum) {
        Cursor cursor = getDatabase().query("regnum", RegnumTable.getColumns(), "regnum=?", new String[]{regnum}, null, null, null);
        cursor.moveToLast();

        Vehicle vehicle = null;

        if (!cursor.isAfterLast()) {
            vehicle = readVehicle(cursor);
        }

        cursor.close();
        return vehicle;
    }

    /**
     * Runs in one transaction, so a failure keeps the previous vehicles. A plate repeated in the
     * list keeps only its first occurrence, because insert ignores conflicts.
     */
    public void replaceAll(List<Vehicle> vehicles) {
        SQLiteDatabase database = getDatabase();
        database.beginTransaction();

        try {
            database.delete("regnum", null, null);

            for (Vehicle vehicle : vehicles) {
                insert(vehicle);
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Matches on the old regnum and may change it. A new regnum already used by another row breaks
     * the unique constraint, and CONFLICT_ABORT aborts the statement. Returns true if a row was
     * updated.
     */
    public boolean updateByRegnum(String regnum, Vehicle vehicle) {
        ContentValues values = new ContentValues();
        values.put("regnum", vehicle.getRegnum());
        values.put("nickname", vehicle.getNickname());
        values.put("color", VehicleIcons.Companion.colorToString(vehicle.getColor()));
        values.put("vehicletype", vehicle.getVehicleType());
        SQLiteDatabase database = getDatabase();
        return database.updateWithOnConflict("regnum", values, "regnum=?", new String[]{regnum}, SQLiteDatabase.CONFLICT_ABORT) > 0;
    }
}
