package com.zalsano.bmw.widgets.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A short message to the user. Material's Snackbar is served only as an AAR, so the text is
 * shown as a Toast whether or not a view is given.
 */
public class CancelableSnackBar {
    public static Toast make(View view, Context context, int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }
}
