package app.res.ids;

import app.core.res.R;

/**
 * Layout resource ids, one set for the whole SDK; each value is aapt's R.layout entry.
 */
public final class AppLayouts {
    public static final int activity_huawei_auth_dialog = R.layout.activity_huawei_auth_dialog;
    public static final int activity_mi_auth_dialog = R.layout.activity_mi_auth_dialog;
    public static final int activity_vivo_auth_dialog = R.layout.activity_vivo_auth_dialog;
    public static final int approve_dialog = R.layout.approve_dialog;
    public static final int default_vigame_exit_dialog = R.layout.default_vigame_exit_dialog;
    public static final int wb_pay_dialog_selection = R.layout.wb_pay_dialog_selection;
    public static final int dialog_vigame_update = R.layout.dialog_vigame_update;
    public static final int vigame_splash_layout = R.layout.vigame_splash_layout;
    public static final int dialog_age = R.layout.dialog_age;
}
