/*
 * Opens the SQLite file user_app.db at schema version 1. On first creation it builds the dual_app
 * table, which holds one row per package and user id pair, an optional display name and a spare
 * reserve column.
 */
package com.briletia.dualapp.ui.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    public DbHelper(Context context) {
        super(context, "user_app.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql = "create table IF NOT EXISTS dual_app("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "pkg_name text not null,"
                + "app_name text,"
                + "user_id integer not null default 0,"
                + "reserve text);";
        db.execSQL(sql);
    }

    /**
     * Does nothing, so raising the version in the constructor leaves the existing table as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
