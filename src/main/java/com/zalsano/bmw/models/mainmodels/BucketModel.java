/*
 * ORMLite row for a bucket-list goal: a given id stored as _id, the owning user_id and a
 * userToken.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class BucketModel {
    @DatabaseField(id = true, columnName = "_id")
    private int id;
    @DatabaseField(columnName = "user_id")
    private int userId;
    @DatabaseField
    private String userToken;
}
