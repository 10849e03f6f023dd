/*
 * Posts body as a JSON object to a backend URL built from the Config table, on AsyncTask's
 * background thread. doInBackground resolves the URL with a briefly borrowed database helper,
 * writes the body and, on HTTP 200, parses the reply and passes it to onAnswer. Subclasses
 * override onAnswer to store data and onPreExecute or onPostExecute for the UI. Any exception,
 * including one thrown by onAnswer or by new URL on an empty URL, yields false.
 */
package com.zalsano.bmw.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.zalsano.bmw.db.SQLiteDataHelper;
import com.zalsano.bmw.utils.ApiUrls;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One JSON request to the backend at path; true when the backend accepts it.
 */
public class BackendTask extends AsyncTask<Void, Void, Boolean> {
    protected final Context context;
    private final String path;
    private final Map<String, ?> body;

    public BackendTask(Context context, String path, Map<String, ?> body) {
        this.context = context;
        this.path = path;
        this.body = body;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // The helper is released before the network call, so its reference count is not held while
        // the request runs.
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        String url;
        try {
            url = ApiUrls.get(dbHelper, path);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8));
            }
            // A non-200 answer returns false without reading the body, and onAnswer is not called.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            try (InputStream in = connection.getInputStream()) {
                onAnswer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    // This handles the answer, off the main thread.
    protected void onAnswer(JSONObject answer) throws Exception {
    }
}
