/*
 * ORMLite row with a given id and an isMy flag, read by id and changed through setMy.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MyContent {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private boolean isMy;

    public int getId() {
        return id;
    }

    public void setMy(boolean my) {
        isMy = my;
    }
}
