/*
 * Holds the zones table schema as SQL: a base create statement plus the ALTER and UPDATE batches
 * that SmsparkDatabaseHelper applies at later versions. getColumns lists 18 columns that all exist
 * only after every batch has run, so reads built on it need a fully migrated table.
 */
package se.tortenix.smspark.database;

public final class ZoneTable {

    public static String[] getColumns() {
        String[] columns = new String[]{
                "zone_code",
                "location",
                "city",
                "company",
                "label_required",
                "favorite",

                "day_price",
                "week_price",
                "two_week_price",
                "month_price",
                "seasonal_price",
                "max_occupancy",
                "last_used_timestamp",
                "parent_zone_code",
                "zone_evc",
                "zone_migrated",
                "easypark_zone_code",
                "easypark_zone_link",
        };
        return columns;
    }

    /**
     * Step 15 adds the occupancy column (default -1) and the last-used column, and sets week and
     * month prices to -1 in every existing row.
     */
    public static String[] getColumnMigrations() {
        return new String[]{
                "ALTER TABLE zones ADD COLUMN max_occupancy integer DEFAULT -1",
                "ALTER TABLE zones ADD COLUMN last_used_timestamp integer",
                "UPDATE zones SET month_price = -1",
                "UPDATE zones SET week_price = -1"
        };
    }

    public static String[] getTwoWeekPriceMigration() {
        return new String[]{
                "ALTER TABLE zones ADD COLUMN two_week_price integer DEFAULT -1",
        };
    }

    public static String[] getParentZoneCodeMigration() {
        return new String[]{
                "ALTER TABLE zones ADD COLUMN parent_zone_code integer DEFAULT -1",
        };
    }

    /**
     * Existing zones get -1 here, not 0 or 1.
     */
    public static String[] getEvcMigration() {
        return new String[]{
                "ALTER TABLE zones ADD COLUMN zone_evc integer DEFAULT -1",
        };
    }

    /**
     * Unlike the other added integer columns, zone_migrated defaults to 0, which readZone reads as
     * false.
     */
    public static String[] getMigratedMigration() {
        return new String[]{
                "ALTER TABLE zones ADD COLUMN zone_migrated integer DEFAULT 0",
        };
    }

    public static String[] getEasyParkMigrations() {
        return new String[]{
                "ALTER TABLE zones ADD COLUMN easypark_zone_code integer DEFAULT -1",
                "ALTER TABLE zones ADD COLUMN easypark_zone_link text",
        };
    }

    /**
     * The step-14 base schema has ten columns; two_week_price, max_occupancy and the rest arrive
     * through the migrations above.
     */
    public static String getCreateSql() {
        return "create table zones(zone_code integer primary key, " +
                "location text, " +
                "city text, " +
                "company text, " +
                "label_required integer, " +
                "favorite integer, " +
                "day_price integer, " +
                "week_price integer, " +
                "month_price integer, " +
                "seasonal_price integer" +
                " );";
    }
}
