package app.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.toast.DensityUtil;

import app.res.ids.StringRes;

/**
 * The company's service tip (by the config's CompanyIndex) as a dialog, and a small float button
 * over the activity's content that opens it.
 */
public class SdkUiManager extends SingletonBase {
    /**
     * Tag of the float button, so a second call finds it and adds no duplicate.
     */
    static final String FLOAT_TAG = "sdk_float_window";

    public static SdkUiManager getInstance() {
        return (SdkUiManager) SingletonBase.getInstance(SdkUiManager.class);
    }

    public void showFloatWindow(final Activity activity, final int companyIndex) {
        if (activity == null) {
            return;
        }
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // One button per content view; a repeated call, such as on each resume, does nothing.
        if (content == null || content.findViewWithTag(FLOAT_TAG) != null) {
            return;
        }
        TextView button = new TextView(activity);
        button.setTag(FLOAT_TAG);
        button.setText(StringRes.sdk_float_window);
        button.setTextColor(Color.WHITE);
        // The 0xcc alpha is 204/255, about 80 percent opaque.
        button.setBackgroundColor(0xcc3a7bd5);
        button.setGravity(Gravity.CENTER);
        int pad = DensityUtil.dip2px(activity, 8);
        button.setPadding(pad, pad, pad, pad);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener holds the activity, but the button lives in that activity's view
                // tree and goes with it.
                showTipDialog(activity, companyIndex);
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        // Left margin is pad and top margin four times pad: 8dp and 32dp from the top-left corner.
        lp.setMargins(pad, pad * 4, 0, 0);
        content.addView(button, lp);
    }

    /**
     * An index outside the tips list falls back to the first company.
     */
    public AlertDialog showTipDialog(Activity activity, int companyIndex) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        String[] tips = activity.getResources().getStringArray(StringRes.sdk_company_tips);
        // With three tips, an index of 5 or -1 shows tips[0]; the array must hold at least one
        // tip.
        String tip = tips[companyIndex >= 0 && companyIndex < tips.length ? companyIndex : 0];
        // A null listener on the button just dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(StringRes.sdk_tip_title)
                .setMessage(tip)
                .setPositiveButton(StringRes.sdk_tip_ok, null)
                .create();
        dialog.show();
        return dialog;
    }
}
