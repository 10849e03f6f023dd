/*
 * ORMLite row for a timeline message: id stored as _id, event_id, user_id and an isFlagged flag.
 * ORMLite builds the rows it reads through the package-private no-argument constructor, while the
 * public one fills every field for storing. TimeLineMessageReactionModel reuses these fields and
 * columns in a table of its own.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TimeLineMessageModel {
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField(columnName = "event_id")
    private int eventId;
    @DatabaseField(columnName = "user_id")
    private int userId;
    @DatabaseField
    private boolean isFlagged;

    TimeLineMessageModel() {
    }

    public TimeLineMessageModel(int id, int eventId, int userId, boolean isFlagged) {
        this.id = id;
        this.eventId = eventId;
        this.userId = userId;
        this.isFlagged = isFlagged;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isFlagged() {
        return isFlagged;
    }

    public void setFlagged(boolean flagged) {
        isFlagged = flagged;
    }
}
