/*
 * Robolectric tests for NetworkingUtils, run against a local BackendStub and the real bmw.db.
 * setUp makes AsyncTask work run inline, points the Config apiBaseUrl at the stub and makes user 7
 * current. The test class is both the menu listener and the update listener, recording each
 * callback in calls so that their order can be asserted. Helpers seed matching rows on the stub
 * and in SQLite, open the timeline popup for an item, click an option and drain the main looper so
 * onPostExecute and dialog callbacks run before the assertions.
 */
package com.zalsano.bmw.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.zalsano.bmw.R;
import com.zalsano.bmw.activities.BaseActivity;
import com.zalsano.bmw.core.Settings;
import com.zalsano.bmw.db.SQLiteDataHelper;
import com.zalsano.bmw.interfaces.TimeLineMenuInterface;
import com.zalsano.bmw.interfaces.UpdateInterface;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class NetworkingUtilsTest implements TimeLineMenuInterface, UpdateInterface {
    /**
     * Callback log in arrival order; each test compares it with the sequence it expects.
     */
    private final List<String> calls = new ArrayList<>();
    private BaseActivity activity;
    private SQLiteDataHelper db;
    private BackendStub backend;

    @Before
    public void setUp() throws Exception {
        // Running AsyncTask work inline makes doInBackground finish inside execute();
        // onPostExecute is still posted to the main looper and waits for idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.setupActivity(BaseActivity.class);
        db = OpenHelperManager.getHelper(activity, SQLiteDataHelper.class);
        // The stub knows one account: anna, with password secret and user id 7.
        backend = new BackendStub(new JSONObject("{anna: {password: secret, userId: 7}}"));
        // Overwrite is true so the config points at this stub's current address on every run.
        ConfigUnits.saveToConfig(db, "apiBaseUrl", backend.url(), true);
        // Every test starts with user 7 as the current user.
        Settings.get().putInt("current_user_id9", 7);
    }

    @After
    public void tearDown() {
        // Releases the helper taken in setUp so its reference count goes back down.
        OpenHelperManager.releaseHelper();
        backend.stop();
    }

    @Override
    public void edit(int itemId) {
        calls.add("edit " + itemId);
    }

    @Override
    public void delete(int itemId) {
        calls.add("delete " + itemId);
    }

    @Override
    public void flag() {
        calls.add("flag");
    }

    @Override
    public void update() {
        calls.add("update");
    }

    private void sql(String statement) {
        db.getWritableDatabase().execSQL(statement);
    }

    /**
     * from may carry a WHERE clause, as in count("bucketmodel WHERE user_id = 7").
     */
    private long count(String from) {
        return DatabaseUtils.longForQuery(db.getReadableDatabase(), "SELECT COUNT(*) FROM " + from,
                null);
    }

    /**
     * Runs the main-thread work that is waiting, such as onPostExecute and dialog button
     * callbacks.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The anchor's tag carries the item id; the last argument 3 matches the event id that
     * timeline() seeds.
     */
    private Menu menu(int itemId, boolean isMessage) {
        View anchor = new View(activity);
        anchor.setTag(itemId);
        NetworkingUtils.showTimeLineItemMenu(activity, anchor, isMessage, this, this, 3);
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * Opens a fresh menu, fires the popup's click listener directly with the chosen option, then
     * idles so any task that was started completes.
     */
    private void click(int itemId, boolean isMessage, int option) {
        MenuItem item = menu(itemId, isMessage).findItem(option);
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(item);
        idle();
    }

    private void goOffline() {
        // A null active network makes Network.isNetworkAvailable return false.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Seeds the item on the stub and in SQLite under event 3, so backend and local rows start out
     * matching, with isFlagged false on the stub and the column default locally.
     */
    private void timeline(boolean isMessage, int id, int userId) throws Exception {
        (isMessage ? backend.messages : backend.reactions).put(id, new JSONObject().put("id", id)
                .put("eventId", 3).put("userId", userId).put("isFlagged", false));
        sql("INSERT INTO " + (isMessage ? "timelinemessagemodel" : "timelinemessagereactionmodel")
                + " (_id, event_id, user_id) VALUES (" + id + ", 3, " + userId + ")");
    }

    @Test
    public void currentUserIdIsMinusOneWithNobodyLoggedIn() {
        // 7 is the id set in setUp.
        assertEquals(7, NetworkingUtils.getCurrentUserId());
        Settings.get().putInt("current_user_id9", -1);
        assertEquals(-1, NetworkingUtils.getCurrentUserId());
    }

    @Test
    public void userTokenIsKeptUntilLogout() {
        // The token stays the same across calls until deleteCurrentUserData, after which a
        // different one is expected.
        String token = NetworkingUtils.getUserToken();
        assertEquals(token, NetworkingUtils.getUserToken());
        NetworkingUtils.deleteCurrentUserData(activity, 7);
        assertNotEquals(token, NetworkingUtils.getUserToken());
    }

    @Test
    public void checkUserExistFindsStoredUsersHiddenOnesToo() {
        // The user is hidden, yet checkUserExist is expected to find it.
        sql("INSERT INTO NetworkingUsers (_id, hidden) VALUES (5, 1)");
        assertTrue(NetworkingUtils.checkUserExist(activity, 5));
        assertFalse(NetworkingUtils.checkUserExist(activity, 6));
    }

    @Test
    public void userFieldIsEditableWhenTheConfigNamesIt() {
        // With no networkingEditableFields entry nothing is editable; after it is saved, only the
        // names in the comma list are.
        assertFalse(NetworkingUtils.isUserFieldEditable(activity, "firstname"));
        ConfigUnits.saveToConfig(db, "networkingEditableFields", "firstname,company", true);
        assertTrue(NetworkingUtils.isUserFieldEditable(activity, "firstname"));
        assertFalse(NetworkingUtils.isUserFieldEditable(activity, "lastname"));
    }

    @Test
    public void logoutWipesTheUsersDataAndKeepsOthers() throws Exception {
        // Seeds one row of each kind logout should remove and, where user 8 or a null user_id is
        // involved, one that should stay.
        Settings.get().putString("jwt9", "jwt");
        Settings.get().putString("time_line_check_timestamp9EV", "1");
        ConfigUnits.saveToConfig(db, "externalFavoritesEnabled", "true", true);
        // Event 1 has the code EV, the same ending as the timestamp key set above.
        sql("INSERT INTO eventmodel (id, isDownload, code) VALUES (1, 1, 'EV')");
        // Program 1 has more-info and favorite set and program 2 is used for meetings; with
        // externalFavoritesEnabled true, program 2 is expected gone and program 1 kept with both
        // flags cleared.
        sql("INSERT INTO programmodel (id, moreInfoOptionON, usedForMeetings, favorite)"
                + " VALUES (1, 1, 0, 1), (2, 0, 1, 0)");
        for (String table : new String[]{"mmuserratingsmodel (id, this_user)",
                "mmusermatchesmodel (id, this_user)", "bucketmodel (_id, user_id)"}) {
            // Row 1 belongs to user 7 and row 2 to user 8, so exactly one row per table should
            // survive.
            sql("INSERT INTO " + table + " VALUES (1, 7), (2, 8)");
        }
        for (String table : new String[]{"messagechatmodel", "invitationmodel", "meetingmodel",
                "timelinemessagemodel", "timelinemessagereactionmodel"}) {
            // One row in each; logout is expected to empty these tables whoever owns the rows.
            sql("INSERT INTO " + table + " DEFAULT VALUES");
        }
        sql("INSERT INTO TimeLineMessagesLikes VALUES (1, 7)");
        // The NULL user_id row is the notification for everyone, which has to stay.
        sql("INSERT INTO Notifications (user_id) VALUES (7), (NULL)");
        sql("INSERT INTO Polls (voted) VALUES (1)");
        // Content 3 is marked as the user's, and the pdf file below is expected to be deleted
        // along with that mark.
        sql("INSERT INTO mycontent (id, isMy) VALUES (3, 1)");
        File pdf = new File(activity.getFilesDir(), "1000003.pdf");
        assertTrue(pdf.createNewFile());

        NetworkingUtils.deleteCurrentUserData(activity, 7);

        assertNull(Settings.get().getString("jwt9"));
        assertNull(Settings.get().getString("time_line_check_timestamp9EV"));
        // Logout is expected to set this flag to true rather than clear it.
        assertTrue(Settings.get().getBoolean("user_attach_in_beacon_device9"));
        // -1 is what getCurrentUserId gives when nobody is logged in.
        assertEquals(-1, NetworkingUtils.getCurrentUserId());
        for (String gone : new String[]{"messagechatmodel", "invitationmodel", "meetingmodel",
                "timelinemessagemodel", "timelinemessagereactionmodel", "TimeLineMessagesLikes",
                "mmuserratingsmodel WHERE this_user = 7", "mmusermatchesmodel WHERE this_user = 7",
                "bucketmodel WHERE user_id = 7", "Notifications WHERE user_id = 7",
                "Polls WHERE voted = 1", "mycontent WHERE isMy = 1",
                "programmodel WHERE id = 2 OR moreInfoOptionON = 1 OR favorite = 1"}) {
            assertEquals(gone, 0, count(gone));
        }
        for (String kept : new String[]{"mmuserratingsmodel", "mmusermatchesmodel", "bucketmodel",
                "Notifications", "programmodel", "mycontent"}) {
            assertEquals(kept, 1, count(kept));
        }
        assertFalse(pdf.exists());
    }

    @Test
    public void logoutKeepsFavoritesUnlessExternalFavoritesAreOn() {
        // Without externalFavoritesEnabled, the favorite flag is expected to survive logout.
        sql("INSERT INTO programmodel (id, favorite) VALUES (1, 1)");
        NetworkingUtils.deleteCurrentUserData(activity, 7);
        assertEquals(1, count("programmodel WHERE favorite = 1"));
    }

    @Test
    public void menuOffersFlagOnOthersUnflaggedItemsAndEditDeleteOnOwn() {
        // Message 1 is another user's and unflagged, 2 is user 7's own, and 3 is another user's
        // and already flagged.
        sql("INSERT INTO timelinemessagemodel (_id, user_id, isFlagged) VALUES (1, 8, 0),"
                + " (2, 7, 0), (3, 8, 1)");
        String visible = "";
        for (int id = 1; id <= 3; id++) {
            Menu menu = menu(id, true);
            for (int option : new int[]{R.id.action_menu_option_1, R.id.action_menu_option_2,
                    R.id.action_menu_option_3}) {
                visible += menu.findItem(option).isVisible() ? "+" : "-";
            }
        }
        // Per message, options 1 to 3 are flag, edit and delete: message 1 shows only flag, 2
        // shows edit and delete, 3 shows none.
        assertEquals("+--" + "-++" + "---", visible);
    }

    @Test
    public void flagWhenLoggedInGoesToTheBackendThenTheLocalRow() throws Exception {
        // Already logged in externally, so flagging is expected to go straight to the backend
        // without a login dialog.
        Settings.get().putBoolean("externallyLoggedIn9", true);
        timeline(true, 1, 8);
        timeline(false, 4, 8);
        click(1, true, R.id.action_menu_option_1);
        click(4, false, R.id.action_menu_option_1);
        assertTrue(backend.messages.get(1).getBoolean("isFlagged"));
        assertTrue(backend.reactions.get(4).getBoolean("isFlagged"));
        assertEquals(1, count("timelinemessagemodel WHERE _id = 1 AND isFlagged = 1"));
        assertEquals(1, count("timelinemessagereactionmodel WHERE _id = 4 AND isFlagged = 1"));
        // One flag callback per flagged item.
        assertEquals(List.of("flag", "flag"), calls);
    }

    /**
     * With nobody logged in, clicking flag is expected to open the login dialog, which is then
     * filled in and submitted.
     */
    private void login(String password) {
        click(1, true, R.id.action_menu_option_1);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.user_name)).setText("anna");
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void flagWhenLoggedOutLogsInFetchesTheTimelineThenFlags() throws Exception {
        // A user id of -1 means flagging has to ask for a login first.
        Settings.get().putInt("current_user_id9", -1);
        timeline(true, 1, 8);
        timeline(true, 2, 8);
        // Message 2 then exists only on the stub, so its local row coming back after login shows
        // that the timeline was fetched.
        sql("DELETE FROM timelinemessagemodel WHERE _id = 2");
        // A wrong password is expected to give the failure toast, no login flag and no flag on the
        // backend.
        login("wrong");
        assertFalse(Settings.get().getBoolean("externallyLoggedIn9"));
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(backend.messages.get(1).getBoolean("isFlagged"));
        login("secret");
        assertTrue(Settings.get().getBoolean("externallyLoggedIn9"));
        assertEquals(7, NetworkingUtils.getCurrentUserId());
        assertTrue(Settings.get().getString("jwt9").length() > 0);
        assertEquals(1, count("timelinemessagemodel WHERE _id = 2"));
        assertTrue(backend.messages.get(1).getBoolean("isFlagged"));
        assertEquals(1, count("timelinemessagemodel WHERE _id = 1 AND isFlagged = 1"));
        // The update callback is expected before the flag callback.
        assertEquals(List.of("update", "flag"), calls);
    }

    @Test
    public void editNeedsTheNetwork() {
        // User 7's own message, so option 2 is edit.
        sql("INSERT INTO timelinemessagemodel (_id, user_id) VALUES (2, 7)");
        click(2, true, R.id.action_menu_option_2);
        assertEquals(List.of("edit 2"), calls);
        goOffline();
        // Offline, edit is expected to be refused with a toast and no callback.
        click(2, true, R.id.action_menu_option_2);
        assertEquals(List.of("edit 2"), calls);
        assertEquals(activity.getString(R.string.network_unavailable),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheItemOnTheBackendThenLocally() throws Exception {
        // Reaction 2 and messages 5 and 6 all belong to user 7.
        timeline(false, 2, 7);
        timeline(true, 5, 7);
        timeline(true, 6, 7);
        // Message 5 is missing on the stub, so its delete is expected to leave the local row and
        // make no callback.
        backend.messages.remove(5);
        click(2, false, R.id.action_menu_option_3);
        click(5, true, R.id.action_menu_option_3);
        goOffline();
        // Offline, message 6 is expected to stay both on the stub and locally.
        click(6, true, R.id.action_menu_option_3);
        assertFalse(backend.reactions.containsKey(2));
        assertTrue(backend.messages.containsKey(6));
        assertEquals(0, count("timelinemessagereactionmodel"));
        assertEquals(2, count("timelinemessagemodel"));
        assertEquals(List.of("delete 2"), calls);
    }

    /**
     * deleteBucketListItem asks for confirmation first, and the button pressed decides whether
     * anything is deleted.
     */
    private void deleteGoal(int goalId, int button, UpdateInterface listener) {
        NetworkingUtils.deleteBucketListItem(activity, goalId, listener);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void deleteBucketListItemDeletesOnTheBackendThenTheUsersRow() throws Exception {
        String token = NetworkingUtils.getUserToken();
        // Goal 1 is user 7's, goal 2 is user 8's, and goal 3 has user 0 and carries the device
        // token.
        for (int[] goal : new int[][]{{1, 7}, {2, 8}, {3, 0}}) {
            String goalToken = goal[1] == 0 ? token : "";
            backend.buckets.put(goal[0], new JSONObject().put("userId", goal[1])
                    .put("userToken", goalToken));
            sql("INSERT INTO bucketmodel (_id, user_id, userToken) VALUES (" + goal[0] + ", "
                    + goal[1] + ", '" + goalToken + "')");
        }
        // The negative button is expected to leave all three rows.
        deleteGoal(1, AlertDialog.BUTTON_NEGATIVE, this);
        assertEquals(3, count("bucketmodel"));
        deleteGoal(1, AlertDialog.BUTTON_POSITIVE, this);
        // Goal 2 is another user's and is expected to stay on both sides.
        deleteGoal(2, AlertDialog.BUTTON_POSITIVE, this);
        Settings.get().putInt("current_user_id9", -1);
        // Logged out and with a null listener, goal 3 is expected to be deleted through the device
        // token without an update callback.
        deleteGoal(3, AlertDialog.BUTTON_POSITIVE, null);
        assertEquals(List.of(2), new ArrayList<>(backend.buckets.keySet()));
        assertEquals(1, count("bucketmodel WHERE _id = 2"));
        assertEquals(1, count("bucketmodel"));
        // Only goal 1's deletion calls back: goal 2 stays, and goal 3 has no listener.
        assertEquals(List.of("update"), calls);
    }
}
