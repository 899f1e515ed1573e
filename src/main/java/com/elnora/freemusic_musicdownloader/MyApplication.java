package com.elnora.freemusic_musicdownloader;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

/**
 * Keeps the application context so that static code, such as the player screen's, can reach it.
 */
public class MyApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }

    public static Resources getAppResources() {
        return context.getResources();
    }
}
