/*
 * Reads and writes parking zones together with their child rows: rate descriptions in rate_desc,
 * boundary points in zone_positions, and polygons through a PolygonDao that shares the same
 * database. save clears and rewrites each child set for the zone code, then inserts or updates the
 * zones row. readZone rebuilds a Zone from one zones row plus three more queries keyed by its zone
 * code. The tables are linked only by zone_code, so a read finds a zone's children only when the
 * codes match.
 */
package se.tortenix.smspark.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

import se.tortenix.smspark.api.model.Position;
import se.tortenix.smspark.api.model.RawPolygon;
import se.tortenix.smspark.api.model.Zone;

public class ZoneDao extends DatabaseHolder {

    private final PolygonDao polygonDao;

    public ZoneDao(SQLiteDatabase database) {
        super(database);
        this.polygonDao = new PolygonDao(database);
    }

    private int insertRateDescriptions(Zone zone, SQLiteDatabase database) {
        List<List<String>> rateDescriptions = zone.getRateDescription();
        // Existing rows for this zone are removed before the empty check, so saving a zone with no
        // descriptions also clears any it had before.
        database.delete("rate_desc", "zone_code = " + zone.getZoneCode(), null);

        // Returns -1 when nothing was written and 1 otherwise.
        if (rateDescriptions.isEmpty()) {
            return -1;
        }

        // One ContentValues is reused; each pass overwrites every key, so no value carries over
        // from one row into the next.
        ContentValues values = new ContentValues();

        //One database row per position in every description row
        for (int rowIndex = 0; rowIndex < rateDescriptions.size(); rowIndex++) {
            //Every position in the row
            List<String> row = rateDescriptions.get(rowIndex);

            for (int positionIndex = 0; positionIndex < row.size(); positionIndex++) {

                values.put("zone_code", zone.getZoneCode());

                values.put("row_index", rowIndex);
                values.put("position_index", positionIndex);
                values.put("rate_desc", row.get(positionIndex));
                // Each cell becomes one row keyed by its row and position: [["a","b"],["c"]] is
                // written as (0,0,a), (0,1,b), (1,0,c). The unique constraint on row, zone and
                // position makes a repeated key be skipped rather than fail.
                database.insertWithOnConflict("rate_desc", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            }
        }

        return 1;
    }

    /**
     * Uses the same clear-then-insert pattern as the rate descriptions, but a null list is also
     * treated as empty.
     */
    private int insertPositions(Zone zone, SQLiteDatabase database) {
        List<Position> positions = zone.getPositions();
        database.delete("zone_positions", "zone_code = " + zone.getZoneCode(), null);

        if (positions == null || positions.isEmpty()) {
            return -1;
        }

        ContentValues values = new ContentValues();

        for (int i = 0; i < positions.size(); i++) {
            Position position = positions.get(i);

            values.put("zone_code", zone.getZoneCode());

            values.put("lat", position.getLatitude());
            values.put("lng", position.getLongitude());
            // The table's unique(zone_code, lat, lng) means CONFLICT_IGNORE drops a repeated
            // coordinate within a zone, so fewer rows than list entries may be stored.
            database.insertWithOnConflict("zone_positions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }

        return 1;
    }

    /**
     * Builds a Zone from the cursor's current row; the cursor must already be on a row queried
     * with ZoneTable.getColumns, since every column read here has to be in that projection.
     */
    private Zone readZone(Cursor cursor) {
        int zoneCode = cursor.getInt(cursor.getColumnIndex("zone_code"));
        String location = cursor.getString(cursor.getColumnIndex("location"));
        String city = cursor.getString(cursor.getColumnIndex("city"));
        String company = cursor.getString(cursor.getColumnIndex("company"));

        // toContentValues stores flags as 1/0, so any other value reads as false.
        Boolean hasLabels = cursor.getInt(cursor.getColumnIndex("label_required")) == 1;
        Boolean isFavorite = cursor.getInt(cursor.getColumnIndex("favorite")) == 1;

        int dayPrice = cursor.getInt(cursor.getColumnIndex("day_price"));
        int weekPrice = cursor.getInt(cursor.getColumnIndex("week_price"));
        int twoWeekPrice = cursor.getInt(cursor.getColumnIndex("two_week_price"));
        int monthPrice = cursor.getInt(cursor.getColumnIndex("month_price"));
        int seasonalPrice = cursor.getInt(cursor.getColumnIndex("seasonal_price"));

        int maximumOccupants = cursor.getInt(cursor.getColumnIndex("max_occupancy"));
        int lastUsedTimestamp = cursor.getInt(cursor.getColumnIndex("last_used_timestamp"));

        // Each zone read runs three more queries, so getAll costs one query plus three per zone.
        List<List<String>> rateDescriptions = loadRateDescriptions(zoneCode);
        List<Position> positions = loadPositions(zoneCode);
        List<RawPolygon> polygons = polygonDao.loadPolygons(zoneCode);

        int zoneEvc = cursor.getInt(cursor.getColumnIndex("zone_evc"));
        boolean isZoneMigrated = cursor.getInt(cursor.getColumnIndex("zone_migrated")) == 1;
        int easyParkZoneCode = cursor.getInt(cursor.getColumnIndex("easypark_zone_code"));
        String easyParkZoneLink = cursor.getString(cursor.getColumnIndex("easypark_zone_link"));

        return new Zone(
                zoneCode, location, city, company, rateDescriptions,
                dayPrice, weekPrice, twoWeekPrice, monthPrice, seasonalPrice, hasLabels, isFavorite, positions,
                polygons, maximumOccupants, lastUsedTimestamp, zoneEvc, isZoneMigrated, easyParkZoneCode, easyParkZoneLink
        );
    }

    /**
     * Returns an empty list, not null, when the zone has no stored points.
     */
    private List<Position> loadPositions(int zoneCode) {
        Cursor cursor = getDatabase().query("zone_positions", ZonePositionTable.getColumns(), "zone_code = " + zoneCode, null, null, null, null);
        List<Position> positions = new ArrayList<>();
        cursor.moveToFirst();

        if (cursor.getCount() == 0) {
            cursor.close();
            return positions;
        }

        while (!cursor.isAfterLast()) {
            // Columns are read by their position in ZonePositionTable.getColumns (id, zone_code,
            // lat, lng), so index 2 is lat and index 3 is lng; reordering that array changes what
            // is read here.
            float latitude = cursor.getFloat(2);
            float longitude = cursor.getFloat(3);
            positions.add(new Position(latitude, longitude));
            cursor.moveToNext();
        }

        cursor.close();

        return positions;
    }

    /**
     * Loads the rate descriptions from the SQLite database and returns them in a nested list.
     *
     * @param zoneCode zone code
     * @return the rate descriptions as a nested list of rows and their positions.
     */
    private List<List<String>> loadRateDescriptions(int zoneCode) {
        // Sorting by row and then by position lets the loop append cells in order; the padding
        // below matters only when an index is skipped.
        Cursor cursor = getDatabase().query("rate_desc", RateDescTable.getColumns(), "zone_code = " + zoneCode, null, null, null, "row_index, position_index ASC");

        List<List<String>> rateDescription = new ArrayList<>();
        cursor.moveToFirst();
        if (cursor.getCount() == 0) {
            cursor.close();
            return rateDescription;
        }

        try {
            while (!cursor.isAfterLast()) {
                // Rows are created on demand, so if the first row index seen is 2, rows 0 and 1
                // are added as empty lists.
                int rowIndex = cursor.getInt(cursor.getColumnIndex("row_index"));
                int positionIndex = cursor.getInt(cursor.getColumnIndex("position_index"));

                //Create empty rows until the current row index exists
                while (rateDescription.size() <= rowIndex) {
                    rateDescription.add(new ArrayList<String>());
                }

                String value = cursor.getString(cursor.getColumnIndex("rate_desc"));

                //Pad the row with nulls up to the current position
                while (rateDescription.get(rowIndex).size() < positionIndex) {
                    // Gaps become null entries: stored cells (0,0,a) and (0,2,c) give row 0 as [a,
                    // null, c].
                    rateDescription.get(rowIndex).add(null);
                }

                // A position equal to the row length is appended; a smaller position replaces the
                // value already there.
                if (rateDescription.get(rowIndex).size() == positionIndex) {
                    rateDescription.get(rowIndex).add(value);
                } else {
                    rateDescription.get(rowIndex).set(positionIndex, value);
                }

                cursor.moveToNext();
            }
        } catch (IndexOutOfBoundsException e) {
            // An index error stops reading and is reported to Crashlytics; the rows built so far
            // are still returned.
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        cursor.close();
        return rateDescription;
    }

    /**
     * Empties the zones table and its rate_desc and zone_positions child tables.
     */
    public void deleteAll() {
        SQLiteDatabase db = getDatabase();
        db.execSQL("DELETE FROM zones");
        db.execSQL("DELETE FROM rate_desc");
        db.execSQL("DELETE FROM zone_positions");
    }

    /**
     * Writes the child rows first, each set replacing the zone's previous rows, then the zones
     * row. Returns the freshly read zone only when a new row was inserted; if the zone already
     * existed, its row is updated and null is returned.
     */
    public Zone save(Zone zone) {
        ContentValues values = toContentValues(zone);
        SQLiteDatabase database = getDatabase();

        insertRateDescriptions(zone, database);
        insertPositions(zone, database);
        polygonDao.savePolygons(zone.getZoneCode(), zone.getRawPolygons());

        // zone_code is an INTEGER PRIMARY KEY and so is SQLite's rowid, which makes the returned
        // row id equal to the zone code; -1 means a row with that code already existed.
        long key = database.insertWithOnConflict("zones", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Zone inserted = null;

        if (key != -1) {
            inserted = getByZoneCode((int) key);
        } else {
            // For an existing zone, every mapped column is overwritten, including zone_code with
            // the same value.
            database.update("zones", values, "zone_code=?", new String[]{zone.getZoneCode() + ""});
        }

        return inserted;
    }

    public List<Zone> getAll() {
        List<Zone> zones = new ArrayList<>();

        // Zones used most recently come first.
        Cursor cursor = getDatabase().query("zones", ZoneTable.getColumns(), null, null, null, null, "last_used_timestamp DESC");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            zones.add(readZone(cursor));
            cursor.moveToNext();
        }

        cursor.close();

        return zones;
    }

    /**
     * Returns null when no zone has this code.
     */
    public Zone getByZoneCode(int zoneCode) {
        Cursor cursor = getDatabase().query("zones", ZoneTable.getColumns(), "zone_code = " + zoneCode, null, null, null, null);
        cursor.moveToFirst();

        Zone zone = null;

        if (!cursor.isAfterLast()) {
            zone = readZone(cursor);
        }

        cursor.close();
        return zone;
    }

    /**
     * Maps every zones column except parent_zone_code; save uses the result for both the insert
     * and the update.
     */
    public ContentValues toContentValues(Zone zone) {
        ContentValues values = new ContentValues();

        values.put("zone_code", zone.getZoneCode());

        values.put("location", zone.getLocation());
        values.put("city", zone.getCity());
        values.put("company", zone.getCompany());
        values.put("label_required", zone.isLabelRequired() ? 1 : 0);
        values.put("favorite", zone.isFavorite() ? 1 : 0);

        int dayPrice = zone.getDayPrice();
        values.put("day_price", dayPrice);

        int weekPrice = zone.getWeekPrice();
        values.put("week_price", weekPrice);

        int biWeeklyPrice = zone.getTwoWeekPrice();
        values.put("two_week_price", biWeeklyPrice);

        int monthPrice = zone.getMonthPrice();
        values.put("month_price", monthPrice);

        int seasonalPrice = zone.getSeasonalPrice();
        values.put("seasonal_price", seasonalPrice);

        values.put("max_occupancy", zone.getMaximumOccupants());
        values.put("last_used_timestamp", zone.getLastUsedTimestamp());

        // Stored as 1/0 here, while rows added by the step-20 migration default to -1.
        values.put("zone_evc", zone.hasEVC() ? 1 : 0);
        values.put("zone_migrated", zone.isMigrated() ? 1 : 0);
        values.put("easypark_zone_code", zone.getEasyParkZoneCode());
        // The link is stored as its string form, or as SQL NULL when there is none.
        values.put("easypark_zone_link", zone.getEasyParkMigrationLink() != null ? zone.getEasyParkMigrationLink().toString() : null);

        return values;
    }
}
