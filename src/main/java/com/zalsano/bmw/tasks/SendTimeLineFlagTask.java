package com.zalsano.bmw.tasks;

import android.content.Context;

import java.util.Map;

/**
 * This sets the flag of a timeline message, or of a reaction when isMessage is false, on the
 * backend.
 */
public class SendTimeLineFlagTask extends BackendTask {
    public SendTimeLineFlagTask(Context context, int itemId, boolean flag, boolean isMessage) {
        super(context, "timeline.svc/flag", Map.of("id", itemId, "flag", flag,
                "isMessage", isMessage));
    }
}
