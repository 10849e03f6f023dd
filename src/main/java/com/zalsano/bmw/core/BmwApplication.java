/*
 * Sets up the app-wide Settings store once, when the process starts.
 */
package com.zalsano.bmw.core;

import android.app.Application;

public class BmwApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Settings.init(this);
    }
}
