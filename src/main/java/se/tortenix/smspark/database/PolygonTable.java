/*
 * Defines the polygons table that PolygonDao fills: each row holds one float of a zone's polygon
 * ring, and the composite primary key on zone, polygon, ring and value index keeps each value slot
 * unique.
 */
package se.tortenix.smspark.database;

public class PolygonTable {
    public static String[] getColumns() {
        String[] columns = new String[]{
                "zone_code",
                "polygon_index",
                "ring_index",
                "value_index",
                "value"
        };
        return columns;
    }

    public static String getCreateSql() {
        return "create table polygons(" +
                "zone_code integer, " +
                "polygon_index integer, " +
                "ring_index integer, " +
                "value_index integer, " +
                "value real, " +
                " primary key(zone_code, polygon_index, ring_index, value_index)" +
                ");";
    }
}
