/*
 * ORMLite table whose only column is an id the database generates.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class MeetingModel {
    @DatabaseField(generatedId = true)
    private int id;
}
