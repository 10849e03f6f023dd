/*
 * Owns the app's SQLite database: ORMLite tables for the eleven model classes, five more tables
 * created with plain SQL, a runtime-exception DAO per model and a few raw statements. onCreate
 * builds every table the first time bmw.db is opened. onUpgrade is empty, so raising the version
 * alone leaves an installed database's tables as they are. PreparedQueries builds the
 * NetworkingUsers query from whichever filters are set, binding each filter value through a ?
 * placeholder.
 */
package com.zalsano.bmw.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalsano.bmw.models.mainmodels.BucketModel;
import com.zalsano.bmw.models.mainmodels.EventModel;
import com.zalsano.bmw.models.mainmodels.InvitationModel;
import com.zalsano.bmw.models.mainmodels.MMUserMatchesModel;
import com.zalsano.bmw.models.mainmodels.MMUserRatingsModel;
import com.zalsano.bmw.models.mainmodels.MeetingModel;
import com.zalsano.bmw.models.mainmodels.MessageChatModel;
import com.zalsano.bmw.models.mainmodels.MyContent;
import com.zalsano.bmw.models.mainmodels.ProgramModel;
import com.zalsano.bmw.models.mainmodels.TimeLineMessageModel;
import com.zalsano.bmw.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.bmw.utils.NetworkingUtils;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SQLiteDataHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Each class gets an ORMLite table whose name comes from the class name, which is why the
     * tests use lowercase names such as timelinemessagemodel.
     */
    private static final Class<?>[] MODELS = {EventModel.class, ProgramModel.class,
            MessageChatModel.class, MMUserRatingsModel.class, MMUserMatchesModel.class,
            InvitationModel.class, MeetingModel.class, BucketModel.class,
            TimeLineMessageModel.class, TimeLineMessageReactionModel.class, MyContent.class};

    public SQLiteDataHelper(Context context) {
        // Database file bmw.db at version 1; a higher version would call onUpgrade, which does
        // nothing.
        super(context, "bmw.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> model : MODELS) {
                TableUtils.createTable(connectionSource, model);
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        // One text value per key; the primary key is what lets ConfigUnits replace or ignore an
        // existing key on conflict.
        database.execSQL("CREATE TABLE Config (key TEXT PRIMARY KEY, value TEXT)");
        // No key here, so the same message and user pair can be stored twice.
        database.execSQL("CREATE TABLE TimeLineMessagesLikes (message_id INTEGER, user_id INTEGER)");
        // connected, hidden and favorite are 0/1 flags that default to 0; getNetworkingUsers
        // filters on all three.
        database.execSQL("CREATE TABLE NetworkingUsers (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                + " firstname TEXT, lastname TEXT, insertion TEXT, company TEXT, position TEXT,"
                + " email TEXT, connected INTEGER DEFAULT 0, hidden INTEGER DEFAULT 0,"
                + " favorite INTEGER DEFAULT 0, photo TEXT)");
        // A null user_id marks a notification for everyone, which deleteNotificationsForUser
        // keeps.
        database.execSQL("CREATE TABLE Notifications (_id INTEGER PRIMARY KEY, user_id INTEGER,"
                + " text TEXT)");
        database.execSQL("CREATE TABLE Polls (_id INTEGER PRIMARY KEY, question TEXT,"
                + " voted INTEGER DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                          int oldVersion, int newVersion) {
    }

    public RuntimeExceptionDao<EventModel, Integer> getEventsDAO() {
        return getRuntimeExceptionDao(EventModel.class);
    }

    public RuntimeExceptionDao<ProgramModel, Integer> getProgramsDAO() {
        return getRuntimeExceptionDao(ProgramModel.class);
    }

    public RuntimeExceptionDao<MessageChatModel, Integer> getMessageChatDAO() {
        return getRuntimeExceptionDao(MessageChatModel.class);
    }

    public RuntimeExceptionDao<MMUserRatingsModel, String> getMMUserRatingsDAO() {
        return getRuntimeExceptionDao(MMUserRatingsModel.class);
    }

    public RuntimeExceptionDao<MMUserMatchesModel, String> getMMUserMatchesDAO() {
        return getRuntimeExceptionDao(MMUserMatchesModel.class);
    }

    public RuntimeExceptionDao<InvitationModel, Integer> getInvitationsDao() {
        return getRuntimeExceptionDao(InvitationModel.class);
    }

    public RuntimeExceptionDao<MeetingModel, Integer> getMeetingsDao() {
        return getRuntimeExceptionDao(MeetingModel.class);
    }

    public RuntimeExceptionDao<BucketModel, Integer> getBucketsDAO() {
        return getRuntimeExceptionDao(BucketModel.class);
    }

    public RuntimeExceptionDao<TimeLineMessageModel, Integer> getTimeLineMessagesDAO() {
        return getRuntimeExceptionDao(TimeLineMessageModel.class);
    }

    public RuntimeExceptionDao<TimeLineMessageReactionModel, Integer> getReactionsDAO() {
        return getRuntimeExceptionDao(TimeLineMessageReactionModel.class);
    }

    public RuntimeExceptionDao<MyContent, Integer> getMyContentDAO() {
        return getRuntimeExceptionDao(MyContent.class);
    }

    // Notifications sent to everyone have no user id and stay.
    public void deleteNotificationsForUser() {
        // Matches every row that has any user id; the method takes no id to narrow it to one user.
        getWritableDatabase().delete("Notifications", "user_id IS NOT NULL", null);
    }

    public void releaseAllPolls() {
        // Clears the voted flag on every poll, so each one reads as not voted.
        getWritableDatabase().execSQL("UPDATE Polls SET voted = 0");
    }

    public PreparedQueries getPreparedQueries() {
        // A new inner instance on each call; it keeps no state of its own beyond the outer helper.
        return new PreparedQueries();
    }

    public class PreparedQueries {
        // A filter applies when set: eventId not -1, only* true, with* false, the rest non-null.
        public Cursor getNetworkingUsers(int eventId, boolean onlyConnected,
                                         boolean withCurrentUser, Set<Integer> userIds,
                                         String firstName, String lastName, String insertion,
                                         String company, String position, String email,
                                         boolean withHidden, boolean onlyFavorites,
                                         boolean onlyWithPhoto, String columns) {
            // Starting from 1, which is true, lets every filter append " AND ..." without tracking
            // whether it is the first one.
            StringBuilder where = new StringBuilder("1");
            List<String> args = new ArrayList<>();
            // Example: eventId 3, onlyConnected true, withCurrentUser false, current user 7 and
            // withHidden true give WHERE 1 AND event_id = ? AND connected = 1 AND _id != ? with
            // args 3 and 7.
            if (eventId != -1) {
                where.append(" AND event_id = ?");
                args.add(String.valueOf(eventId));
            }
            if (onlyConnected) {
                where.append(" AND connected = 1");
            }
            if (!withCurrentUser) {
                where.append(" AND _id != ?");
                args.add(String.valueOf(NetworkingUtils.getCurrentUserId()));
            }
            // Null skips this filter; an empty set gives _id IN (), which SQLite accepts and which
            // matches no row.
            if (userIds != null) {
                where.append(" AND _id IN (")
                        .append(TextUtils.join(",", Collections.nCopies(userIds.size(), "?")))
                        .append(")");
                // One arg per placeholder, appended after the earlier filters' args so their
                // positions line up with the ? marks in the text.
                for (Integer userId : userIds) {
                    args.add(String.valueOf(userId));
                }
            }
            // Parallel arrays: value i is matched by equality against column i, and a null value
            // leaves that column unfiltered.
            String[] fieldColumns = {"firstname", "lastname", "insertion", "company", "position",
                    "email"};
            String[] fieldValues = {firstName, lastName, insertion, company, position, email};
            for (int i = 0; i < fieldColumns.length; i++) {
                if (fieldValues[i] != null) {
                    where.append(" AND ").append(fieldColumns[i]).append(" = ?");
                    args.add(fieldValues[i]);
                }
            }
            if (!withHidden) {
                where.append(" AND hidden = 0");
            }
            if (onlyFavorites) {
                where.append(" AND favorite = 1");
            }
            if (onlyWithPhoto) {
                where.append(" AND photo IS NOT NULL");
            }
            // columns goes into the SQL text unbound, so it must be a plain column list; the
            // caller must close the returned cursor.
            return getReadableDatabase().rawQuery("SELECT " + columns
                    + " FROM NetworkingUsers WHERE " + where, args.toArray(new String[0]));
        }
    }
}
