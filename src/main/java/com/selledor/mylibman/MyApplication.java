package com.selledor.mylibman;

import android.app.Application;
import android.content.Context;

public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any activity or receiver runs, so getAppContext works from them.
        instance = this;
    }

    //In case Context needs to be accessed statically thro' out the application
    public static Context getAppContext() {
        return instance.getApplicationContext();
    }
}
