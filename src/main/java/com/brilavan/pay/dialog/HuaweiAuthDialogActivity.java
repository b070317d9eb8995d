/*
 * Dialog-styled Activity showing a Huawei authorization notice, which closes only through its
 * confirm button. It applies the shared SplashConfig orientation and setup, then sizes the window
 * to full width and content height and centres it. Back presses and touch events are swallowed, so
 * the confirm button is the only way to close it.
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

public class HuaweiAuthDialogActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(SplashConfig.getInstance().getOrientation());
        SplashConfig.getInstance().setupActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(AppLayouts.activity_huawei_auth_dialog);
        findViewById(IdRes.huawei_auth_confirm).setOnClickListener(this);

        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, so the window spans the screen width and fits
        // its height to the layout.
        getWindow().setLayout(-1, -2);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.huawei_auth_confirm) {
            finish();
        }
    }

    /**
     * Returning false skips Activity's default handling, which is where a touch outside a dialog
     * window would finish it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onBackPressed() {

    }
}
