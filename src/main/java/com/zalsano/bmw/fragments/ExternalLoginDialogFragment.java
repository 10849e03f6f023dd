/*
 * Shows a username and password dialog and posts both to the backend's login path through
 * BackendTask. On a 200 answer, onAnswer stores the jwt and the user id in Settings on the worker
 * thread, and onPostExecute then hands the stored id to the listener; any failure shows a
 * login-failed toast instead. Cancel calls onCancel. setListener has to be called before either
 * button is pressed, since both buttons call the listener without a null check.
 */
package com.zalsano.bmw.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zalsano.bmw.R;
import com.zalsano.bmw.core.Settings;
import com.zalsano.bmw.tasks.BackendTask;
import com.zalsano.bmw.utils.NetworkingUtils;

import org.json.JSONObject;

import java.util.Map;

/**
 * This logs in to the backend, keeping the jwt and the user id, which onSuccess gets.
 */
public class ExternalLoginDialogFragment extends DialogFragment {
    /**
     * Not kept in the arguments, so it is null again if the system recreates the fragment.
     */
    private OnLoginListener listener;

    public interface OnLoginListener {
        /**
         * Receives the current user id as read back from Settings after the login was stored.
         */
        void onSuccess(int result);

        void onCancel();
    }

    public static ExternalLoginDialogFragment newInstance() {
        return new ExternalLoginDialogFragment();
    }

    public void setListener(OnLoginListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        final View view = activity.getLayoutInflater().inflate(R.layout.dialog_external_login, null);
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.login)
                .setView(view)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCancel();
                    }
                })
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String userName = ((EditText) view.findViewById(R.id.user_name)).getText()
                                .toString();
                        String password = ((EditText) view.findViewById(R.id.password)).getText()
                                .toString();
                        // Map.of rejects null values, but getText().toString() does not give null,
                        // so the map always builds.
                        new BackendTask(activity, "meetandmatchsecure.svc/login",
                                Map.of("username", userName, "password", password)) {
                            @Override
                            protected void onAnswer(JSONObject answer) throws Exception {
                                // Runs on the background thread before onPostExecute, so the id is
                                // stored by the time onSuccess reads it; a missing jwt or userId
                                // throws, and BackendTask turns that into false.
                                Settings.get().putString("jwt9", answer.getString("jwt"));
                                Settings.get().putInt("current_user_id9", answer.getInt("userId"));
                            }

                            @Override
                            protected void onPostExecute(Boolean success) {
                                // false covers a non-200 answer, a network error and a reply
                                // missing either field.
                                if (success) {
                                    listener.onSuccess(NetworkingUtils.getCurrentUserId());
                                } else {
                                    Toast.makeText(activity, R.string.login_failed,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }.execute();
                    }
                })
                .create();
    }
}
