/*
 * Enforces per-payment and per-month spending limits by age band for minors, and tracks cumulative
 * spend in SharedPreferences. init must run first: it opens the preferences every other method
 * uses and loads the monthly total. checkPayLimit is called before a payment and shows a notice
 * when it blocks, while onPaySuccess records a completed payment. The monthly total lives both in
 * payMonth and under Price_Month, and is reset when the last payment's month differs from the
 * current one.
 */
package com.brilavan.pay.manager;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.sdk.core.CoreManager;
import app.splash.config.SplashConfig;
import app.res.ids.IdRes;
import app.res.ids.AppLayouts;
import app.res.ids.AppStyles;

import com.brilavan.core.common.utils.DeviceUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.extensions.login.LoginUtils;

import java.util.Calendar;

public class PayLimitManager {
    private SharedPreferences prefs = null;
    /**
     * -1 means not loaded yet. checkPayLimit reads it once from preferences and keeps it for the
     * life of this object.
     */
    private int userAge = -1;
    /**
     * Amount paid this month, in fen like PayOrder prices. checkPayLimit and onPaySuccess
     * overwrite it from LoginUtils whenever that call succeeds.
     */
    private int payMonth = 0;

    // 在主线程弹出限额提示框
    private void showDialog(final String content) {
        // Views must be created and shown on the UI thread, so the whole construction is posted
        // there.
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(CoreManager.getInstance2().getContext(),
                        AppStyles.wb_PayDialog);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);

                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(null);
                    WindowManager.LayoutParams lp = window.getAttributes();
                    if (lp != null) {
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                    }
                    window.setAttributes(lp);
                }
                final LinearLayout dialogView = (LinearLayout) LayoutInflater
                        .from(CoreManager.getInstance2().getContext())
                        .inflate(AppLayouts.wb_pay_dialog_selection, null);
                final TextView tv_Pay = (TextView) dialogView.findViewById(IdRes.tv_content);
                final TextView tv_cancel = (TextView) dialogView.findViewById(IdRes.tv_OK);
                int screenWidth = DeviceUtils.getScreenInfo(CoreManager.getInstance2().getContext()).getWidth();
                // Content width is four fifths of the screen width, for example 864 px on a 1080
                // px wide screen.
                dialog.setContentView(dialogView, new LinearLayout.LayoutParams(screenWidth * 4 / 5,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                tv_cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                tv_Pay.setText(content);
                dialog.show();
            }
        });
    }

    /**
     * Clears the monthly total once the current calendar month (of its year) differs from the
     * month of the last successful payment.
     */
    void refreshMonthlyTotal() {
        Calendar calendar = Calendar.getInstance();
        long currentTimeMillis = System.currentTimeMillis();
        calendar.setTimeInMillis(currentTimeMillis);
        // Months are numbered as year times 12 plus the zero-based month. December and the
        // following January therefore differ by one, and the same month in another year still
        // counts as different.
        int ca = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);//本月的月份
        // With no payment recorded the default is now, which matches the current month, so nothing
        // is cleared.
        calendar.setTimeInMillis(prefs.getLong("LastPayMillis", currentTimeMillis));
        if (ca != calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH)) {
            prefs.edit().putInt("Price_Month", 0).apply();
            payMonth = 0;
        }
    }

    public int getTotalPrice() {
        return prefs.getInt("Price_All", 0);
    }

    public int getMonthPrice() {
        return payMonth;
    }

    public void init(String prefix) {
        prefs = PayManagerImpl.getPayManager().getApplication().getApplicationContext()
                .getSharedPreferences(prefix, Context.MODE_PRIVATE);
        payMonth = prefs.getInt("Price_Month", 0);
        refreshMonthlyTotal();
    }

    /**
     * Returns true when the payment is blocked and a notice dialog has been queued, and false when
     * the payment may proceed.
     */
    public boolean checkPayLimit(int price) {
        String limitEnable = MmChnlManager.nativeGetValue("PayLimit");
        boolean enable = (limitEnable != null && !limitEnable.equalsIgnoreCase("false"))
                || SplashConfig.getInstance().isCopyright();
        if (enable) {
            try {
                payMonth = LoginUtils.getInstance().mRechageNum;
            } catch (Throwable ignored) {
            }

            if (userAge == -1) {
                String prefix = PrefsUtil.getString("antiaddiction_userAge", "");
                // If antiaddiction_userAge holds nothing, the age is read from
                // dn_antiaddiction_userAge instead. A missing value gives -1, and a non-numeric
                // one makes parseInt throw out of this method.
                if (TextUtils.isEmpty(prefix)) {
                    prefix = "dn_antiaddiction_userAge";
                } else {
                    prefix = "antiaddiction_userAge";
                }
                String userage = PrefsUtil.getString(prefix, "-1");
                userAge = Integer.parseInt(userage);
            }

            LogUtil.debug("Pay", "monthPrice:" + payMonth + ",userAge:"
                    + userAge);
            String outString = "";
            // With limits enabled, an unknown age or an age under 8 is always blocked, and 18 and
            // over is never blocked.
            if (userAge < 0) {
                outString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，"
                        + "不可向未实名认证玩家提供付费服务";
            } else if (userAge < 8) {
                outString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，"
                        + "不可向8岁以下玩家提供付费服务";
            } else if (userAge < 16) {
                // Limits are in fen: 5000 per payment and 20000 per month. Example: payMonth 18000
                // and price 3000 give 21000, so the payment is blocked and the notice shows 2000 /
                // 100 = 20.0 yuan left. A negative remainder is shown as 0.
                if (price > 5000 || payMonth + price > 20000) {
                    int month = 20000 - payMonth;
                    if (month < 0) {
                        month = 0;
                    }
                    outString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，"
                            + "8到16岁玩家单次付费不能超过50元，单月不能超过200元。"
                            + "当月剩余可付费金额" + (month / 100f) + "元";
                } else {
                    enable = false;
                }
            } else if (userAge < 18) {
                // Same check for ages 16 and 17, with 10000 per payment and 40000 per month.
                if (price > 10000 || payMonth + price > 40000) {
                    int month = 40000 - payMonth;
                    if (month < 0) {
                        month = 0;
                    }
                    outString = "根据国家新闻出版署《关于防止未成年人沉迷网络游戏的通知》，"
                            + "16到18岁玩家单次付费金额不能超过100元，单月不能超过400元。"
                            + "当月剩余可付费金额" + (month / 100f) + "元";
                } else {
                    enable = false;
                }
            } else {
                enable = false;
            }

            if (!enable)
                return false;
            showDialog(outString);
            return true;
        }

        return false;
    }

    public void onPaySuccess(PayOrder payOrder) {
        // Runs before LastPayMillis is stamped, so the comparison uses the previous payment's
        // month and a first payment in a new month starts from zero.
        refreshMonthlyTotal();
        int payResult = payOrder.getPayResult();
        // Only result 0 is recorded; any other result leaves the totals and the timestamp
        // unchanged.
        if (payResult == 0) {
            int iPrice = payOrder.getPayPrice();
            addPayAmount(iPrice);
            prefs.edit().putLong("LastPayMillis", System.currentTimeMillis()).apply();
            try {
                LoginUtils.getInstance().eventFee(iPrice, null);
                // After the fee is reported, payMonth is replaced by the login module's count. If
                // either call throws, the locally added amount stays.
                payMonth = LoginUtils.getInstance().mRechageNum;
            } catch (Throwable ignored) {
            }
        }
    }

    public void addPayAmount(int price) {
        // payMonth is updated first so that getMonthPrice returns the new value. Price_All is then
        // read and rewritten in a separate edit.
        payMonth += price;
        prefs.edit().putInt("Price_Month", getMonthPrice()).apply();
        prefs.edit().putInt("Price_All", getTotalPrice() + price).apply();
    }
}
