package com.brilavan.extensions.login;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The player's recharge record: mRechageNum is this calendar month's total in fen, kept across
 * runs and started again from 0 in a new month (of any year).
 */
public class LoginUtils {
    /**
     * Created with the class; getInstance always returns this one.
     */
    private static final LoginUtils INSTANCE = new LoginUtils();

    public int mRechageNum = 0;

    public static LoginUtils getInstance() {
        // Each getInstance rereads the stored total, so a month change between calls resets
        // mRechageNum to 0.
        INSTANCE.refreshMonth();
        return INSTANCE;
    }

    private static String currentMonth() {
        // Default time zone; "yyyyMM" gives year then month, so the same month of another year
        // differs.
        return new SimpleDateFormat("yyyyMM").format(new Date());
    }

    private void refreshMonth() {
        if (currentMonth().equals(PrefsUtil.getString("login_recharge_month", ""))) {
            // The stored total counts only for the month it was written in.
            mRechageNum = PrefsUtil.getInt("login_recharge_num", 0);
        } else {
            mRechageNum = 0;
        }
    }

    /**
     * Adds a paid fee (fen) to this month's total.
     */
    public void eventFee(int fee, String extra) {
        refreshMonth();
        // The total is an int in fen, so it wraps past 2,147,483,647 fen (about 21.47 million
        // yuan).
        mRechageNum += fee;
        // Month and total are stored together on every fee.
        PrefsUtil.putString("login_recharge_month", currentMonth());
        PrefsUtil.putInt("login_recharge_num", mRechageNum);
        LogUtil.d("login-utils", "eventFee " + fee + " month total " + mRechageNum);
    }
}
