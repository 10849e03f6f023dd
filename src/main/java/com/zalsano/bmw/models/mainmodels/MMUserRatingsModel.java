/*
 * ORMLite row keyed by a string id and tied to a user through the this_user column.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MMUserRatingsModel {
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(columnName = "this_user")
    private int thisUser;
}
