/*
 * Shows a dialog that the back key and outside taps cannot close; the only way out is the OK
 * button, which stores a true "isHealthFlag" preference, reports an analytics event and dismisses
 * the dialog.
 */
package com.brilavan.pay.manager;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;

import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.kinetic.jni.UmengNative;

import app.res.ids.IdRes;
import app.res.ids.AppLayouts;

public class ApproveDialog extends Dialog {
    public ApproveDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initView();
    }

    void initView() {
        View view = LayoutInflater.from(getContext()).inflate(AppLayouts.approve_dialog, null);
        view.findViewById(IdRes.approve_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtil.putBoolean("healthFlag", "isHealthFlag", true);
                UmengNative.event("app_frealname_authed_close");
                dismiss();
            }
        });
        // Both calls are needed: setCancelable(false) blocks the back key and
        // setCanceledOnTouchOutside(false) blocks taps outside the dialog.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setContentView(view);
    }
}
