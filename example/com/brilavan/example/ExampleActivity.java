package com.brilavan.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qq.e.base.IBase;
import com.qq.e.base.IInApp;
import com.qq.e.base.IStart;

import app.sdk.core.ReportOptions;
import app.sdk.core.SdkEntry;

/**
 * The game's activity: starts the SDK and forwards what the SDK asks for. It is also the in-game
 * activity (IInApp), where banners and icons show.
 */
public class ExampleActivity extends Activity implements IBase, IStart, IInApp {
    /**
     * SDK init runs before super.onCreate here, so it cannot rely on anything the base Activity
     * sets up in onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Started before super.onCreate, so the SDK already hears this activity's creation.
        SdkEntry.initSdk(this, new ReportOptions.Builder().setEnabled(true).build());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded after super, so the base Activity handles the result first; the SDK gets every
        // result, whatever the request code.
        SdkEntry.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() still returns the old intent after this call unless setIntent is called.
        SdkEntry.onActivityNewIntent(this, intent);
    }
}
