package com.brilavan.example;

import android.app.Application;
import android.content.Context;

import app.sdk.core.SdkEntry;

/**
 * The game's Application: hands its attach and create to the SDK.
 */
public class ExampleApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Handed to the SDK only after super, so the base context is already attached.
        SdkEntry.applicationAttachBaseContext2(this, base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after the Application's own onCreate.
        SdkEntry.applicationOnCreate2(this);
    }
}
