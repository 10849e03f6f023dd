package com.zalsano.bmw.tasks;

import android.content.Context;

import java.util.Map;

/**
 * This deletes a timeline message, or a reaction when isMessage is false, on the backend.
 */
public class DeleteTimeLineItemTask extends BackendTask {
    public DeleteTimeLineItemTask(Context context, int itemId, boolean isMessage) {
        super(context, "timeline.svc/delete", Map.of("id", itemId, "isMessage", isMessage));
    }
}
