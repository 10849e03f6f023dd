/*
 * ORMLite row for an event keyed by a given id, with a download flag and a code; only the code has
 * a getter.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class EventModel {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private boolean isDownload;
    @DatabaseField
    private String code;

    public String getCode() {
        return code;
    }
}
