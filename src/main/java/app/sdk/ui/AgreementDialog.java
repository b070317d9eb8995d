package app.sdk.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

import com.brilavan.core.common.toast.DensityUtil;

import app.res.ids.StringRes;
import app.sdk.core.CoreManager;
import app.splash.config.SplashConfig;

/**
 * The user agreement: the config's AgreementUrl and PolicyUrl as links, agree or leave. Agreeing
 * is remembered by CoreManager.setUserAgreed; declining closes the activity.
 */
public class AgreementDialog {
    public static AlertDialog show(final Activity activity) {
        // A finishing activity cannot reliably host a new dialog window, so none is shown and null
        // is returned.
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        StringBuilder text = new StringBuilder(activity.getString(StringRes.sdk_agreement_msg));
        String agreementUrl = SplashConfig.getInstance().getAgreementUrl();
        String policyUrl = SplashConfig.getInstance().getPolicyUrl();
        // Each URL goes on its own line only when set; with neither, only the message shows.
        if (!TextUtils.isEmpty(agreementUrl)) {
            text.append("\n").append(agreementUrl);
        }
        if (!TextUtils.isEmpty(policyUrl)) {
            text.append("\n").append(policyUrl);
        }
        TextView message = new TextView(activity);
        int pad = DensityUtil.dip2px(activity, 20);
        message.setPadding(pad, pad, pad, 0);
        message.setText(text.toString());
        // Linkify makes the appended URLs tappable spans, and the movement method is what lets
        // taps reach them.
        Linkify.addLinks(message, Linkify.WEB_URLS);
        message.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so back or an outside tap cannot close it; the user has to pick a
        // button.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(StringRes.sdk_agreement_title)
                .setView(message)
                .setCancelable(false)
                .setPositiveButton(StringRes.sdk_agreement_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        CoreManager.getInstance2().setUserAgreed();
                    }
                })
                .setNegativeButton(StringRes.sdk_agreement_disagree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The shown handler records nothing on decline, only finishes the
                        // activity.
                        activity.finish();
                    }
                })
                .create();
        dialog.show();
        return dialog;
    }
}
