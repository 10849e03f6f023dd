/*
 * Static helpers for the signed-in user's networking data: reading and clearing the stored user id
 * and anonymous token, wiping that user's local data on logout, and checking profile fields and
 * local user rows. It also builds the timeline item popup menu, whose actions run server tasks and
 * then mirror the result in the local database. The same bucket-list pattern is used for deleting
 * goals behind a confirmation dialog. Each database access borrows the shared ORMLite helper
 * through OpenHelperManager.getHelper and returns it in a finally block with releaseHelper. This
 * keeps the helper's usage count balanced even when a query throws or a switch case breaks early.
 */
package com.zalsano.bmw.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.zalsano.bmw.R;
import com.zalsano.bmw.activities.BaseActivity;
import com.zalsano.bmw.core.Settings;
import com.zalsano.bmw.db.SQLiteDataHelper;
import com.zalsano.bmw.fragments.ExternalLoginDialogFragment;
import com.zalsano.bmw.interfaces.TimeLineMenuInterface;
import com.zalsano.bmw.interfaces.UpdateInterface;
import com.zalsano.bmw.models.mainmodels.BucketModel;
import com.zalsano.bmw.models.mainmodels.EventModel;
import com.zalsano.bmw.models.mainmodels.MMUserMatchesModel;
import com.zalsano.bmw.models.mainmodels.MMUserRatingsModel;
import com.zalsano.bmw.models.mainmodels.MyContent;
import com.zalsano.bmw.models.mainmodels.ProgramModel;
import com.zalsano.bmw.models.mainmodels.TimeLineMessageModel;
import com.zalsano.bmw.models.mainmodels.TimeLineMessageReactionModel;
import com.zalsano.bmw.network.Network;
import com.zalsano.bmw.tasks.DeleteBucketListItemTask;
import com.zalsano.bmw.tasks.DeleteTimeLineItemTask;
import com.zalsano.bmw.tasks.GetTimeLineMessagesTask;
import com.zalsano.bmw.tasks.SendTimeLineFlagTask;
import com.zalsano.bmw.widgets.dialogs.CancelableSnackBar;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class NetworkingUtils {
    /**
     * Profile field names. isUserFieldEditable checks whether a name like these appears in the
     * networkingEditableFields config string.
     */
    public static final String KEY_USER_FIRST_NAME_EDITABLE = "firstname";
    public static final String KEY_USER_LAST_NAME_EDITABLE = "lastname";
    public static final String KEY_USER_INSERTION_EDITABLE = "insertion";
    public static final String KEY_USER_COMPANY_EDITABLE = "company";
    public static final String KEY_USER_POSITION_EDITABLE = "position";

    /**
     * Returns -1 when no user id is stored. deleteCurrentUserData writes -1 back on logout, and
     * deleteBucketListItem reads -1 as "no signed-in user" and matches bucket rows by the
     * anonymous token instead.
     */
    public static int getCurrentUserId() {
        return Settings.get().getInt("current_user_id9", -1);
    }

    /**
     * Runs the networking-users query limited to a one-element id set and reports whether it
     * returned any row. For user 12 the set is {12}, and a count of 1 gives true while 0 gives
     * false.
     */
    public static boolean checkUserExist(final Context context, int user) {
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        Cursor usersConnectionsCursor = null;
        try {
            Set<Integer> userIds = new HashSet<>();
            userIds.add(user);
            usersConnectionsCursor = dbHelper.getPreparedQueries().getNetworkingUsers(
                    -1, false, true, userIds, null, null, null, null, null, null, true,
                    false, false, "_id");
            return usersConnectionsCursor.getCount() != 0;
        } finally {
            // The helper and the cursor are both handled in finally, so they are returned and
            // closed whether the count succeeds or the query throws.
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }

            if (usersConnectionsCursor != null && !usersConnectionsCursor.isClosed()) {
                usersConnectionsCursor.close();
            }
        }
    }

    /**
     * Logout cleanup. Settings are cleared first, then database rows are removed or reset.
     * Everything runs inside one try that catches Exception, so a failure at any step skips the
     * remaining steps. Work done before the failure is not undone because no transaction wraps it.
     */
    public static void deleteCurrentUserData(final Context context, int currentUserId) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        try {
            Settings settings = Settings.get();
            // Clears the stored token and the login flags, which makes later checks of
            // externallyLoggedIn9 fall back to the login dialog.
            settings.putString("jwt9", null);
            settings.putBoolean("externallyLoggedIn9", false);
            settings.putBoolean("loggedInToApp9", false);
            settings.putBoolean("favoritesSent9", false);
            settings.putString("chats_timestamp9", null);
            settings.putString("time_line_check_timestamp9", null);
            settings.putString("user_gallery9", null);
            settings.putString("user_shared_gallery9", null);
            // Per-event timeline timestamps use keys made by appending the event code to the base
            // key. An event with code "ABC" uses "time_line_check_timestamp9ABC", so the
            // downloaded events must be queried to know which keys to clear.
            List<EventModel> downloadedEvents = dbHelper.getEventsDAO()
                    .queryBuilder().where().in("isDownload", true).query();
            for (int i = 0; i < downloadedEvents.size(); i++) {
                settings.putString("time_line_check_timestamp9"
                        + downloadedEvents.get(i).getCode(), null);
            }
            // After this is cleared, the next getUserToken call generates and stores a fresh
            // random token.
            settings.putString("user_token9", null);
            // Set to true here, not cleared like the other flags.
            settings.putBoolean("user_attach_in_beacon_device9", true);

            // Programs with the more-info option switched on are switched off and saved back
            // instead of deleted, so the program rows remain.
            List<ProgramModel> programModels = dbHelper.getProgramsDAO()
                    .queryBuilder().where().in("moreInfoOptionON", true).query();
            for (int i = 0; i < programModels.size(); i++) {
                ProgramModel programModel = programModels.get(i);
                programModel.setMoreInfoOptionOn(false);
                dbHelper.getProgramsDAO().createOrUpdate(programModel);
            }

            // Resetting the id to -1 makes getCurrentUserId report that no user is signed in.
            Settings.get().putInt("current_user_id9", -1);
            Settings.get().putInt("current_user_qr_id9", -1);
            Settings.get().putString("current_user_qr_url_id9", null);
            ConfigUnits.saveToConfig(dbHelper, "unreadChats",
                    "0", true);
            ConfigUnits.saveToConfig(dbHelper, "lastChatId",
                    "0", true);
            ConfigUnits.saveToConfig(dbHelper, "mbUserPassword",
                    null, true);
            dbHelper.deleteNotificationsForUser();
            dbHelper.getMessageChatDAO().deleteBuilder().delete();
            // Ratings and matches are deleted only where this_user equals the given id, while chat
            // messages, invitations and meetings just above and below are deleted for every user.
            DeleteBuilder<MMUserRatingsModel, String> ratingsDeleteBuilder =
                    dbHelper.getMMUserRatingsDAO().deleteBuilder();
            ratingsDeleteBuilder.where().eq("this_user", currentUserId);
            ratingsDeleteBuilder.delete();
            DeleteBuilder<MMUserMatchesModel, String> matchesDeleteBuilder =
                    dbHelper.getMMUserMatchesDAO().deleteBuilder();
            matchesDeleteBuilder.where().eq("this_user", currentUserId);
            matchesDeleteBuilder.delete();
            dbHelper.getInvitationsDao().deleteBuilder().delete();
            dbHelper.getMeetingsDao().deleteBuilder().delete();
            // Only programs marked usedForMeetings are removed; ordinary program rows stay.
            DeleteBuilder<ProgramModel, Integer> schedulesMeetingsBuilder =
                    dbHelper.getProgramsDAO().deleteBuilder();
            schedulesMeetingsBuilder.where().eq("usedForMeetings", true);
            schedulesMeetingsBuilder.delete();
            // Favorites are cleared only when external favorites are enabled and the secure login
            // URL is configured. Otherwise local favorites survive logout.
            if (ConfigUnits.getBoolean(dbHelper, "externalFavoritesEnabled")
                    && !TextUtils.isEmpty(ApiUrls.get(dbHelper, "meetandmatchsecure.svc/login"))) {
                RuntimeExceptionDao<ProgramModel, Integer> programsDao = dbHelper.getProgramsDAO();
                List<ProgramModel> favoritePrograms = programsDao.queryBuilder().where()
                        .eq("favorite", true).query();
                for (ProgramModel model : favoritePrograms) {
                    model.setFavorite(false);
                    programsDao.createOrUpdate(model);
                }
            }
            // Removing my content
            RuntimeExceptionDao<MyContent, Integer> myContentDao = dbHelper.getMyContentDAO();
            List<MyContent> myContents = myContentDao.queryBuilder().where()
                    .eq("isMy", true).query();
            for (MyContent content : myContents) {
                content.setMy(false);
                // The PDF for a content item is stored under an id offset by 1000000, so content
                // 42 uses file id 1000042. The file is removed only if it exists, and the row
                // itself is kept with isMy reset.
                if (FilesUtils.isPdfFileExists(context, 1000000 + content.getId())) {
                    FilesUtils.deletePdfFile(context, 1000000 + content.getId());
                }
                myContentDao.createOrUpdate(content);
            }
            dbHelper.releaseAllPolls();
            DeleteBuilder<BucketModel, Integer> bucketDeleteBuilder =
                    dbHelper.getBucketsDAO().deleteBuilder();
            // Bucket items are deleted only for the given user id. Rows owned through the
            // anonymous token are left alone.
            bucketDeleteBuilder.where().eq("user_id", currentUserId);
            bucketDeleteBuilder.delete();
            dbHelper.getTimeLineMessagesDAO().deleteBuilder().delete();
            // Likes are cleared through the raw SQLite database by table name, unlike the
            // DAO-based deletes around it.
            dbHelper.getWritableDatabase().delete("TimeLineMessagesLikes", null, null);
            dbHelper.getReactionsDAO().deleteBuilder().delete();
            ConfigUnits.saveToConfig(dbHelper, "user_notification_timestamp",
                    null, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * The check is a plain substring test on the configured list. Any field name that occurs
     * anywhere in that string counts as editable, and an empty or missing list makes every field
     * read-only.
     */
    public static boolean isUserFieldEditable(final Context context, String field) {
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        try {
            String listOfEditableFields = ConfigUnits
                    .getString(dbHelper, "networkingEditableFields");
            return !TextUtils.isEmpty(listOfEditableFields) && listOfEditableFields.contains(field);
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
    }

    /**
     * Shows the popup menu for a timeline message or reaction. The anchor view's tag must hold the
     * item id as an Integer, or the cast at the start fails. isMessage picks which table is read,
     * flagged and deleted from.
     */
    public static void showTimeLineItemMenu(final Context context,
                                            View anchor, boolean isMessage,
                                            final TimeLineMenuInterface menuInterface,
                                            final UpdateInterface updateInterface,
                                            final int eventId) {
        final int itemId = (int) anchor.getTag();
        int userId;
        boolean flagVisible;
        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                SQLiteDataHelper.class);
        int currentId;
        try {
            currentId = getCurrentUserId();
            // The item is looked up before the menu is built to learn who wrote it and whether it
            // is already flagged. The helper is returned in finally before any UI work.
            if (isMessage) {
                TimeLineMessageModel model = dbHelper.getTimeLineMessagesDAO()
                        .queryForId(itemId);
                flagVisible = !model.isFlagged();
                userId = model.getUserId();
            } else {
                TimeLineMessageReactionModel model = dbHelper.getReactionsDAO()
                        .queryForId(itemId);
                flagVisible = !model.isFlagged();
                userId = model.getUserId();
            }
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }

        PopupMenu popup = new PopupMenu(context, anchor);
        popup.getMenuInflater().inflate(R.menu.timeline_item_menu, popup.getMenu());
        // Option 1 (flag) is offered only for items the current user did not write that are not
        // yet flagged. Options 2 and 3 (edit and delete) appear only on the user's own items. With
        // current id 7 and author 7, edit and delete show and flag is hidden. With author 5 and an
        // unflagged item, only flag shows.
        popup.getMenu().findItem(R.id.action_menu_option_1).setVisible(
                flagVisible && currentId != userId);
        popup.getMenu().findItem(R.id.action_menu_option_2).setVisible(currentId == userId);
        popup.getMenu().findItem(R.id.action_menu_option_3).setVisible(currentId == userId);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.action_menu_option_1: {
                        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                                SQLiteDataHelper.class);
                        try {
                            // Flagging needs an external login. Without one, a login dialog is
                            // shown and flagging waits for its success callback. The context must
                            // be a BaseActivity, because its fragment manager is used to show the
                            // dialog.
                            if (!Settings.get().getBoolean("externallyLoggedIn9")) {
                                ExternalLoginDialogFragment dialogFragment = ExternalLoginDialogFragment.newInstance();
                                dialogFragment.setListener(new ExternalLoginDialogFragment.OnLoginListener() {
                                    @Override
                                    public void onSuccess(int result) {
                                        // After a successful login, the flag is stored and
                                        // timeline messages for the event are fetched again. Only
                                        // then is the refresh callback fired and the item flagged,
                                        // so the flag request follows the refreshed data.
                                        Settings.get().putBoolean("externallyLoggedIn9", true);
                                        new GetTimeLineMessagesTask(context, true, false, eventId) {
                                            @Override
                                            protected void onPostExecute(Boolean success) {
                                                super.onPostExecute(success);
                                                if (updateInterface != null) {
                                                    updateInterface.update();
                                                }
                                                flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                                            }
                                        }.execute();
                                    }

                                    @Override
                                    public void onCancel() {

                                    }
                                });
                                dialogFragment.show(((BaseActivity) context).
                                        getSupportFragmentManager(), "LOGIN_DIALOG");
                                // This break leaves the switch from inside the try, and the
                                // finally still returns the helper.
                                break;
                            }
                            flagTimeLineMessage(context, itemId, isMessage, menuInterface);
                        } finally {
                            if (dbHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        break;
                    }
                    case R.id.action_menu_option_2:
                        // Editing is handed to the menu listener only when the network is
                        // available; otherwise a short snackbar reports that the network is
                        // unavailable.
                        if (Network.isNetworkAvailable(context)) {
                            if (menuInterface != null) {
                                menuInterface.edit(itemId);
                            }
                        } else {
                            CancelableSnackBar
                                    .make(null, context, R.string.network_unavailable,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                    case R.id.action_menu_option_3:
                        if (Network.isNetworkAvailable(context)) {
                            // The server delete runs first. The matching local row is removed by
                            // _id only when the task reports success.
                            new DeleteTimeLineItemTask(context, itemId, isMessage) {
                                @Override
                                protected void onPostExecute(Boolean success) {
                                    super.onPostExecute(success);
                                    if (success) {
                                        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                                                SQLiteDataHelper.class);
                                        try {
                                            if (isMessage) {
                                                DeleteBuilder<TimeLineMessageModel, Integer> deleteBuilder =
                                                        dbHelper.getTimeLineMessagesDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            } else {
                                                DeleteBuilder<TimeLineMessageReactionModel, Integer> deleteBuilder =
                                                        dbHelper.getReactionsDAO().deleteBuilder();
                                                deleteBuilder.where().eq("_id", itemId);
                                                deleteBuilder.delete();
                                            }
                                        } catch (SQLException ex) {
                                            ex.printStackTrace();
                                        } finally {
                                            if (dbHelper != null) {
                                                OpenHelperManager.releaseHelper();
                                            }
                                        }
                                        if (menuInterface != null) {
                                            menuInterface.delete(itemId);
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            CancelableSnackBar
                                    .make(null, context, R.string.network_unavailable,
                                            Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;
                }
                // Returning true marks every click as handled, including ids that match no case.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Sends a flag request (flag value true) for the item when online and shows a snackbar
     * otherwise. On server success, the local row is loaded, marked flagged and saved. That hides
     * the flag option the next time the menu is built, and then the listener is told.
     */
    private static void flagTimeLineMessage(Context context, int itemId, boolean isMessage,
                                            TimeLineMenuInterface menuInterface) {
        if (Network.isNetworkAvailable(context)) {
            new SendTimeLineFlagTask(context, itemId, true, isMessage) {
                @Override
                protected void onPostExecute(Boolean success) {
                    super.onPostExecute(success);
                    if (success) {
                        SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context,
                                SQLiteDataHelper.class);
                        try {
                            if (isMessage) {
                                TimeLineMessageModel model = dbHelper.getTimeLineMessagesDAO()
                                        .queryForId(itemId);
                                model.setFlagged(true);
                                dbHelper.getTimeLineMessagesDAO().createOrUpdate(model);
                            } else {
                                TimeLineMessageReactionModel model = dbHelper.getReactionsDAO()
                                        .queryForId(itemId);
                                model.setFlagged(true);
                                dbHelper.getReactionsDAO().createOrUpdate(model);
                            }
                        } finally {
                            if (dbHelper != null) {
                                OpenHelperManager.releaseHelper();
                            }
                        }
                        if (menuInterface != null) {
                            menuInterface.flag();
                        }
                    }
                }
            }.execute();
        } else {
            CancelableSnackBar
                    .make(null, context, R.string.network_unavailable, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Asks for confirmation before deleting a bucket-list goal on the server and then locally. The
     * user id is read once, before the dialog is shown, and the callbacks use that value.
     */
    public static void deleteBucketListItem(final Context context, final int goalId,
                                            final UpdateInterface updateInterface) {
        final SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
        int userId;
        try {
            userId = getCurrentUserId();
        } finally {
            if (dbHelper != null) {
                OpenHelperManager.releaseHelper();
            }
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.event_remove_dialog_title)
                .setNegativeButton(R.string.cancel, null)
                .setCancelable(false)
                .setPositiveButton(R.string.event_remove_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new DeleteBucketListItemTask(context, goalId, userId) {
                            @Override
                            protected void onPostExecute(Boolean success) {
                                super.onPostExecute(success);
                                // The local row is removed only after the server task reports
                                // success; a listener, if present, then refreshes the list.
                                if (success) {
                                    SQLiteDataHelper dbHelper = OpenHelperManager.getHelper(context, SQLiteDataHelper.class);
                                    try {
                                        DeleteBuilder<BucketModel, Integer> deleteBuilder =
                                                dbHelper.getBucketsDAO().deleteBuilder();
                                        // A signed-in user's goal is matched by _id and user_id.
                                        // With id -1 it is matched by _id and the anonymous token,
                                        // and getUserToken creates and stores a new token if none
                                        // is saved.
                                        if (userId != -1) {
                                            deleteBuilder.
                                                    where()
                                                    .in("_id", goalId)
                                                    .and()
                                                    .in("user_id", userId);
                                        } else {
                                            deleteBuilder.
                                                    where()
                                                    .in("_id", goalId)
                                                    .and()
                                                    .in("userToken", getUserToken());
                                        }
                                        deleteBuilder.delete();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    } finally {
                                        if (dbHelper != null) {
                                            OpenHelperManager.releaseHelper();
                                        }
                                    }
                                    // The refresh callback runs only on server success, after the
                                    // local delete has been attempted, even if that delete threw
                                    // and was logged.
                                    if (updateInterface != null) {
                                        updateInterface.update();
                                    }
                                }
                            }
                        }.execute();
                    }
                }).show();
    }

    /**
     * Returns the stored anonymous token and creates one the first time. An empty or missing value
     * causes a random UUID to be generated and saved, so later calls return the same token until
     * deleteCurrentUserData clears it.
     */
    public static String getUserToken() {
        String userToken = Settings.get().getString("user_token9");
        if (TextUtils.isEmpty(userToken)) {
            userToken = UUID.randomUUID().toString();
            Settings.get().putString("user_token9", userToken);
        }
        return userToken;
    }
}
