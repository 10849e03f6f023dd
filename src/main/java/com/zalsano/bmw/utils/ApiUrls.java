package com.zalsano.bmw.utils;

import android.text.TextUtils;

import com.zalsano.bmw.db.SQLiteDataHelper;

public class ApiUrls {
    /**
     * The backend's base URL, kept in the config under apiBaseUrl, followed by path. Empty when
     * no base URL is set.
     */
    public static String get(SQLiteDataHelper dbHelper, String path) {
        String baseUrl = ConfigUnits.getString(dbHelper, "apiBaseUrl");
        return TextUtils.isEmpty(baseUrl) ? "" : baseUrl + path;
    }
}
