/*
 * Opens the app's SQLite database and creates its one notification table, whose eight columns are
 * all TEXT with no key or constraints.
 */
package com.privirex.bizcloud;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "bizcloud.db";
    public static final String TABLE_NOTIFICATION = "notification";
    public static final String COLUMN_ADMINUUID = "uuid";
    public static final String COLUMN_TITLE= "title";
    public static final String COLUMN_SUBTITLE= "subtitle";
    public static final String COLUMN_BODY= "body";
    public static final String COLUMN_DATE= "date";
    public static final String COLUMN_FCMUUID = "fcmuuid";
    public static final String COLUMN_WABA = "waba";
    public static final String COLUMN_STATUS = "status";
    // SQL fragment template
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS [%s]";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS [%s]";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on databases created with an older
     * version.
     */
    private static final int DATABASE_VERSION = 4;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Create the notification table
        final String createTableNotification = String.format(CREATE_TABLE, TABLE_NOTIFICATION)
                + "(" + "uuid" + " TEXT, "
                + "title" + " TEXT, "
                + "subtitle" + " TEXT, "
                + "body" + " TEXT, "
                + "date" + " TEXT, "
                + "fcmuuid" + " TEXT, "
                + "waba" + " TEXT, "
                + "status" + " TEXT )";
        db.execSQL(createTableNotification);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all stored notifications
        // are lost.
        dropAllTables(db);
        onCreate(db);
    }

    private void dropAllTables(SQLiteDatabase db) {

        // A failed drop is only logged, and onCreate still runs; CREATE TABLE IF NOT EXISTS then
        // leaves the old table in place.
        try {
            db.execSQL(String.format(DROP_TABLE, TABLE_NOTIFICATION));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
