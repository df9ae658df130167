/*
 * Schema for zone boundary points, one row per coordinate pair; ZoneDao reads lat and lng by their
 * positions 2 and 3 in getColumns, so that order must stay.
 */
package se.tortenix.smspark.database;

public class ZonePositionTable {
    public static String[] getColumns() {
        String [] columns =  new String[] {
                "id",
                "zone_code",
                "lat",
                "lng"
        };
        return columns;
    }

    public static String getCreateSql() {
        return "create table zone_positions(" +
                "id integer primary key autoincrement, " +
                "zone_code integer, " +
                "lat real, " +
                "lng real, " +
                " unique(zone_code, lat, lng)" +
                ");";
    }
}
