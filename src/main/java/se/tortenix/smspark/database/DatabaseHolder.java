/*
 * Base for the DAO classes: keeps the SQLiteDatabase given at construction and hands it to
 * subclasses through getDatabase.
 */
package se.tortenix.smspark.database;

import android.database.sqlite.SQLiteDatabase;

public abstract class DatabaseHolder {
    private SQLiteDatabase database;

    DatabaseHolder(SQLiteDatabase database) {
        this.database = database;
    }

    public SQLiteDatabase getDatabase() {
        return this.database;
    }
}
