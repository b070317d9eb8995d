/*
 * Dialog-styled Activity showing a Mi authorization notice. It applies the shared SplashConfig
 * orientation and setup before building its layout, then sizes the window to full width and
 * content height and centres it. The confirm and close buttons both finish it, while back presses
 * and touch events are ignored.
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

public class MiAuthDialogActivity extends FragmentActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(SplashConfig.getInstance().getOrientation());
        SplashConfig.getInstance().setupActivity(this);
        super.onCreate(savedInstanceState);

        setContentView(AppLayouts.activity_mi_auth_dialog);
        findViewById(IdRes.mi_auth_confirm).setOnClickListener(this);
        findViewById(IdRes.mi_auth_dialog_close_btn).setOnClickListener(this);

        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT, giving a full-width window whose height
        // follows its content.
        getWindow().setLayout(-1, -2);
        getWindow().setGravity(Gravity.CENTER);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == IdRes.mi_auth_confirm || view.getId() == IdRes.mi_auth_dialog_close_btn) {
            finish();
        }
    }

    /**
     * Returning false bypasses Activity's default touch handling, so a touch outside the window
     * does not close the dialog.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onBackPressed() {

    }
}
