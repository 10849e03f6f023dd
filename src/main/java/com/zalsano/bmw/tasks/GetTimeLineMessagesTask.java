/*
 * Fetches an event's timeline from the backend and mirrors it into the two ORMLite timeline
 * tables. onPreExecute can show a progress dialog, onAnswer runs on the worker thread and upserts
 * each message and reaction under this task's eventId, and onPostExecute dismisses the dialog
 * whatever the result.
 */
package com.zalsano.bmw.tasks;

import android.app.ProgressDialog;
import android.content.Context;

import com.zalsano.bmw.R;
import com.zalsano.bmw.db.SQLiteDataHelper;
import com.zalsano.bmw.models.mainmodels.TimeLineMessageModel;
import com.zalsano.bmw.models.mainmodels.TimeLineMessageReactionModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * This fetches and stores an event's timeline messages and reactions, clearOld removing the
 * stored ones first.
 */
public class GetTimeLineMessagesTask extends BackendTask {
    private final boolean clearOld;
    private final boolean showProgress;
    private final int eventId;
    /**
     * Set only when showProgress is true, which is why onPostExecute checks it for null.
     */
    private ProgressDialog progressDialog;

    public GetTimeLineMessagesTask(Context context, boolean clearOld, boolean showProgress,
                                   int eventId) {
        super(context, "timeline.svc/messages", Map.of("eventId", eventId));
        this.clearOld = clearOld;
        this.showProgress = showProgress;
        this.eventId = eventId;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, null,
                    context.getString(R.string.loading));
        }
    }

    @Override
    protected void onAnswer(JSONObject answer) throws Exception {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            RuntimeExceptionDao<TimeLineMessageModel, Integer> messagesDao =
                    dbHelper.getTimeLineMessagesDAO();
            RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> reactionsDao =
                    dbHelper.getReactionsDAO();
            if (clearOld) {
                // Deleting by event_id first drops rows the backend no longer returns; without
                // clearOld those rows stay.
                messagesDao.delete(messagesDao.queryForEq("event_id", eventId));
                reactionsDao.delete(reactionsDao.queryForEq("event_id", eventId));
            }
            // Nothing here runs in a transaction, so a missing or malformed array fails the task
            // but leaves the deletes and any rows already upserted in place.
            JSONArray messages = answer.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                // createOrUpdate keys on id, so a stored message is overwritten with the backend's
                // user and flag; eventId comes from the task, not from the JSON.
                messagesDao.createOrUpdate(new TimeLineMessageModel(message.getInt("id"), eventId,
                        message.getInt("userId"), message.getBoolean("isFlagged")));
            }
            JSONArray reactions = answer.getJSONArray("reactions");
            for (int i = 0; i < reactions.length(); i++) {
                JSONObject reaction = reactions.getJSONObject(i);
                reactionsDao.createOrUpdate(new TimeLineMessageReactionModel(reaction.getInt("id"),
                        eventId, reaction.getInt("userId"), reaction.getBoolean("isFlagged")));
            }
        } finally {
            // Pairs the getHelper above with a release even when parsing throws.
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
