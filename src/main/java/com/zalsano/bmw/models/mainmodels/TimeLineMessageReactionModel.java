package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.table.DatabaseTable;

/**
 * A reaction on the timeline: a message's fields in a table of its own.
 */
@DatabaseTable
public class TimeLineMessageReactionModel extends TimeLineMessageModel {
    TimeLineMessageReactionModel() {
    }

    public TimeLineMessageReactionModel(int id, int eventId, int userId, boolean isFlagged) {
        super(id, eventId, userId, isFlagged);
    }
}
