package com.welretec.myapp;

import android.app.Application;

/**
 * The app's start: hands NetworkUtils the application context before any activity or service
 * runs.
 */
public class AudioApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        NetworkUtils.init(getApplicationContext());
    }
}
