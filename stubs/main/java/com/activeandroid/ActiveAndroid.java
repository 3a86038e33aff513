// Stands in for ActiveAndroid (com.activeandroid), which was only ever published as a snapshot:
// the members the app calls, on Android's SQLiteOpenHelper.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database ("Application.db"); tables are created when first used (TableInfo).
 */
public final class ActiveAndroid {
    private static SQLiteOpenHelper helper;

    public static void initialize(Context context) {
        TableInfo.clear();
        // Fixed name and version with an empty onUpgrade; ActiveAndroid reads both from manifest
        // meta-data and runs migration scripts.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), "Application.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static void dispose() {
        if (helper != null) helper.close();
        helper = null;
        TableInfo.clear();
    }

    public static SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}
