package com.zalsano.bmw.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalsano.bmw.db.SQLiteDataHelper;

/**
 * Values of the app's Config table, a key and a text value a row.
 */
public class ConfigUnits {
    /**
     * This stores value under key. An existing value is replaced only when overwrite is true.
     */
    public static void saveToConfig(SQLiteDataHelper dbHelper, String key, String value,
                                    boolean overwrite) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        dbHelper.getWritableDatabase().insertWithOnConflict("Config", null, values, overwrite
                ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }

    public static String getString(SQLiteDataHelper dbHelper, String key) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT value FROM Config WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static boolean getBoolean(SQLiteDataHelper dbHelper, String key) {
        return Boolean.parseBoolean(getString(dbHelper, key));
    }
}
