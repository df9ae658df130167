package se.tortenix.smspark.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.api.model.RawPolygon;

/**
 * Stores each polygon as one row per coordinate value, keyed by zone, polygon, ring and value
 * index.
 */
class PolygonDao extends DatabaseHolder {
    protected PolygonDao(SQLiteDatabase database) {
        super(database);
    }

    /**
     * The cursor must be on the first row of a ring. Reads that row and the following ones until
     * value_index drops back to 0 or the rows run out. It leaves the cursor on the first row of
     * the next ring, or after the last row.
     */
    private List<Float> readFloatValues(Cursor cursor) {
        int valueColumn = cursor.getColumnIndex("value");
        int valueIndexColumn = cursor.getColumnIndex("value_index");

        List<Float> values = new ArrayList<>();
        values.add(cursor.getFloat(valueColumn));
        cursor.moveToNext();

        while (!cursor.isAfterLast() && cursor.getInt(valueIndexColumn) != 0) {
            float value = cursor.getFloat(valueColumn);
            values.add(value);
            cursor.moveToNext();
        }

        return values;
    }

    /**
     * Ring 0 is the exterior and interiors are numbered from 1 in list order. For example, 6
     * exterior values and one interior of 4 give ring 0 with value_index 0..5 and ring 1 with
     * value_index 0..3. The same ContentValues is reused, so each put overwrites the previous
     * row's field.
     */
    private void insertPolygon(RawPolygon polygon, int zoneCode, int polygonIndex) {
        ContentValues values = new ContentValues();
        values.put("zone_code", zoneCode);
        values.put("polygon_index", polygonIndex);
        values.put("ring_index", 0);

        for (int i = 0; i < polygon.getExterior().size(); i++) {
            float numberValue = polygon.getExterior().get(i);
            values.put("value_index", i);
            values.put("value", numberValue);
            // With CONFLICT_FAIL a repeated key throws, and the exception leaves savePolygons
            // before setTransactionSuccessful, so the delete and every insert roll back.
            getDatabase().insertWithOnConflict("polygons", null, values, SQLiteDatabase.CONFLICT_FAIL);
        }

        int ringIndex = 0;
        for (List<Float> interiorValues : polygon.getInteriors()) {
            ringIndex++;
            values.put("ring_index", ringIndex);
            for (int i = 0; i < interiorValues.size(); i++) {
                float numberValue = interiorValues.get(i);
                values.put("value_index", i);
                values.put("value", numberValue);
                getDatabase().insertWithOnConflict("polygons", null, values, SQLiteDatabase.CONFLICT_FAIL);
            }
        }
    }

    /**
     * Saves polygons with the following index strucutre:
     * <p>
     * - zone_code integer
     * - polygon_index integer
     * - ring_index integer
     * - value_index integer
     * - value float
     * <p>
     * This structure is required to be able to distinguish and recreate <b><i>polygon -> rings -> values</i></b> structure.
     *
     * @param zoneCode The polygon zone code
     * @param polygons The zone polygons
     */
    public void savePolygons(int zoneCode, List<RawPolygon> polygons) {
        // The delete and all inserts share one transaction, so a failure keeps the zone's previous
        // polygons.
        getDatabase().beginTransaction();

        try {
            deletePolygons(zoneCode);

            // A null list only clears the zone's stored polygons.
            if (polygons != null) {
                for (RawPolygon polygon : polygons) {
                    insertPolygon(polygon, zoneCode, polygons.indexOf(polygon));
                }
            }

            getDatabase().setTransactionSuccessful();
        } finally {
            getDatabase().endTransaction();
        }
    }

    /**
     * Deletes all polygons in the database for the zone specified
     *
     * @param zoneCode the zone_code to delete
     */
    public void deletePolygons(int zoneCode) {
        String[] args = {String.valueOf(zoneCode)};
        getDatabase().delete("polygons", "zone_code=?", args);
    }

    /**
     * The sort brings each polygon's exterior (ring 0) first, followed by its interiors. A
     * ring_index of 0 on the next row therefore starts the next polygon. With no rows, the result
     * is an empty list.
     */
    public List<RawPolygon> loadPolygons(int zoneCode) {
        Cursor cursor = getDatabase().query("polygons", PolygonTable.getColumns(), "zone_code = " + zoneCode, null, null, null, "polygon_index, ring_index, value_index ASC");

        cursor.moveToFirst();
        int ringIndexColumn = cursor.getColumnIndex("ring_index");

        List<RawPolygon> polygons = new ArrayList<>();
        List<Float> exterior = new ArrayList<>();
        List<List<Float>> interiors = new ArrayList<>();

        //For each ring..
        while (!cursor.isAfterLast()) {

            int ringIndex = cursor.getInt(ringIndexColumn);
            List<Float> values = readFloatValues(cursor);

            //Determine whether the polygon values are a ring or an exterior
            if (ringIndex == 0) {
                exterior = values;
            } else {
                interiors.add(values);
            }

            //If it is the final value of the polygon, insert a polygon
            boolean isFinalValue = cursor.isAfterLast() || cursor.getInt(ringIndexColumn) == 0;
            if (isFinalValue) {
                polygons.add(new RawPolygon(exterior, interiors));
                // Interiors start fresh for each polygon; the exterior is replaced when the next
                // ring 0 is read.
                interiors = new ArrayList<>();
            }
        }

        cursor.close();
        return polygons;
    }
}
