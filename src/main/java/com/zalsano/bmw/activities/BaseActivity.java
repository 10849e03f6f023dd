package com.zalsano.bmw.activities;

import android.app.Activity;
import android.app.FragmentManager;

/**
 * The screens' base. AndroidX is served only as AARs, so the support fragment manager is the
 * platform's.
 */
public class BaseActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
