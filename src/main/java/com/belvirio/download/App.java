/*
 * Application subclass that logs its creation and exposes itself through a static Context field.
 */
package com.belvirio.download;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class App extends Application {
    private static final String TAG = App.class.getSimpleName();
    public static Context gContext;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Set here, so gContext stays null until onCreate runs.
        gContext = this;

    }
}
