/*
 * Dialog-styled Activity showing a Vivo authorization notice, which closes only through its
 * confirm button. It uses the shared SplashConfig orientation and setup, then sizes the window to
 * full width and content height and centres it. Back presses and touch events are swallowed,
 * leaving confirm as the only exit.
 */
package com.brilavan.pay.dialog;

import app.res.ids.IdRes;
import app.res.ids.AppLayouts;
import app.splash.config.SplashConfig;

import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

public class VivoAuthDialogActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(SplashConfig.getInstance().getOrientation());
        SplashConfig.getInstance().setupActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(AppLayouts.activity_vivo_auth_dialog);
        findViewById(IdRes.vivo_auth_confirm).setOnClickListener(this);

        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the window fills the width and wraps its
        // content vertically.
        getWindow().setLayout(-1, -2);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.vivo_auth_confirm) {
            finish();
        }
    }

    /**
     * Returning false skips Activity's default touch handling, so an outside touch does not finish
     * the dialog.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onBackPressed() {

    }
}
