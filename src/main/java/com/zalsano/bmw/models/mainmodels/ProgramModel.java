/*
 * ORMLite row for a program item keyed by a given id, with flags for a more-info option, meeting
 * use and favorite. Only the more-info and favorite flags have setters, and the column keeps the
 * spelling moreInfoOptionON that the tests' SQL uses.
 */
package com.zalsano.bmw.models.mainmodels;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProgramModel {
    @DatabaseField(id = true)
    private int id;
    @DatabaseField
    private boolean moreInfoOptionON;
    @DatabaseField
    private boolean usedForMeetings;
    @DatabaseField
    private boolean favorite;

    public void setMoreInfoOptionOn(boolean moreInfoOptionOn) {
        moreInfoOptionON = moreInfoOptionOn;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }
}
