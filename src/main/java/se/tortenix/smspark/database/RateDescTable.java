package se.tortenix.smspark.database;

public class RateDescTable
{
    public static String[] getColumns() {
        String [] columns =  new String[] {
                "id",
                "zone_code",
                //Every row holds a list of rate descriptions.
                "row_index",
                //The position index represents each position for the specific row.
                "position_index",
                "rate_desc"
        };
        return columns;
    }


    /**
     * The unique constraint allows one text per row and position within a zone. ZoneDao inserts
     * with CONFLICT_IGNORE, so for a repeated cell the first text is kept.
     */
    public static String getCreateSql() {
        return "create table rate_desc(id integer primary key autoincrement, " +
                "zone_code integer, " +
                "row_index integer, " +
                "position_index integer, " +
                "rate_desc text, " +
                " unique(row_index, zone_code, position_index)" +
                ");";
    }
}
