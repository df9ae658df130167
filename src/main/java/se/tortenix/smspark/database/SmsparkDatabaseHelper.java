/*
 * Opens smspark.db through one shared SQLiteOpenHelper and builds its schema by stepping through
 * numbered migrations. A fresh install takes the same path as an upgrade from version 0, so tables
 * and columns end up the same either way. Each step fires only when the stored version is below
 * that step and the target version reaches it.
 */
package se.tortenix.smspark.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SmsparkDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "smspark.db";
    private static final int DATABASE_VERSION = 23;

    private static SmsparkDatabaseHelper instance;

    private SmsparkDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the application
     * context is kept so the singleton holds no shorter-lived context.
     */
    public synchronized static SmsparkDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SmsparkDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Replays every step: going from 0 to 23 drops only tables that exist, creates the four
        // base tables, then applies steps 15 through 23 in order.
        onUpgrade(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than 13 lose all stored data; the step-14 block then rebuilds them,
        // since oldVersion is also below 14.
        if (oldVersion < 13) {
            db.execSQL("DROP TABLE IF EXISTS zones");
            db.execSQL("DROP TABLE IF EXISTS regnum");
            db.execSQL("DROP TABLE IF EXISTS rate_desc");
            db.execSQL("DROP TABLE IF EXISTS zone_positions");
            db.execSQL("DROP TABLE IF EXISTS polygons");
        }

        if (oldVersion < 14 && newVersion >= 14) {
            db.execSQL(ZoneTable.getCreateSql());
            db.execSQL(RegnumTable.getCreateSql());
            db.execSQL(RateDescTable.getCreateSql());
            db.execSQL(ZonePositionTable.getCreateSql());
        }

        if (oldVersion < 15 && newVersion >= 15) {
            for (String sql : ZoneTable.getColumnMigrations()) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 16 && newVersion >= 16) {
            for (String sql : ZoneTable.getTwoWeekPriceMigration()) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 17 && newVersion >= 17) {
            // Must run before step 21 adds the vehicle columns, which is why removeInvalidRegnums
            // queries only _id and regnum.
            RegnumTable.removeInvalidRegnums(db);
        }

        if (oldVersion < 18 && newVersion >= 18) {
            db.execSQL(PolygonTable.getCreateSql());
        }

        if (oldVersion < 19 && newVersion >= 19) {
            for (String sql : ZoneTable.getParentZoneCodeMigration()) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 20 && newVersion >= 20) {
            for (String sql : ZoneTable.getEvcMigration()) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 21 && newVersion >= 21) {
            for (String sql : RegnumTable.getVehicleColumnMigrations()) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 22 && newVersion >= 22) {
            for (String sql : ZoneTable.getMigratedMigration()) {
                db.execSQL(sql);
            }
        }

        if (oldVersion < 23 && newVersion >= 23) {
            for (String sql : ZoneTable.getEasyParkMigrations()) {
                db.execSQL(sql);
            }
        }
    }
}
