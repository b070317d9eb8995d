package app.res.ids;

import app.core.res.R;

/**
 * String resource ids, one set for the whole SDK; each value is aapt's R.string entry.
 */
public final class StringRes {
    public static final int age_limit_tips = R.string.age_limit_tips;
    public static final int age_appropriate_tips_title = R.string.age_appropriate_tips_title;
    public static final int vigame_health_title = R.string.vigame_health_title;
    public static final int vigame_health_msg1 = R.string.vigame_health_msg1;
    public static final int vigame_health_msg2 = R.string.vigame_health_msg2;
    public static final int sdk_agreement_title = R.string.sdk_agreement_title;
    public static final int sdk_agreement_msg = R.string.sdk_agreement_msg;
    public static final int sdk_agreement_agree = R.string.sdk_agreement_agree;
    public static final int sdk_agreement_disagree = R.string.sdk_agreement_disagree;
    public static final int sdk_float_window = R.string.sdk_float_window;
    public static final int sdk_tip_title = R.string.sdk_tip_title;
    public static final int sdk_tip_ok = R.string.sdk_tip_ok;
    public static final int sdk_company_tips = R.array.sdk_company_tips;
}
