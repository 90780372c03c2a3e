package com.briletia.dualapp.ui;

import android.app.Application;

import com.calderex.sandbox.protector.ProcessInitializer;

/**
 * Starts the sandbox in every process of the app, before any of its components runs.
 */
public class DualAppApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        ProcessInitializer.init(this);
    }
}
