package app.res.ids;

import app.core.res.R;

/**
 * Layout resource ids, one set for the whole SDK; each value is aapt's R.layout entry.
 */
public final class AppLayouts {
    /**
     * Each constant mirrors its layout file name; renaming or removing a layout breaks the build
     * here, so keep both in step.
     */
    public static final int activity_huawei_auth_dialog = R.layout.activity_huawei_auth_dialog;
    public static final int activity_mi_auth_dialog = R.layout.activity_mi_auth_dialog;
    public static final int activity_vivo_auth_dialog = R.layout.activity_vivo_auth_dialog;
    public static final int approve_dialog = R.layout.approve_dialog;
    public static final int default_vigame_exit_dialog = R.layout.default_vigame_exit_dialog;
    public static final int wb_pay_dialog_selection = R.layout.wb_pay_dialog_selection;
    public static final int dialog_vigame_update = R.layout.dialog_vigame_update;
    public static final int vigame_splash_layout = R.layout.vigame_splash_layout;
    public static final int dialog_age = R.layout.dialog_age;
    public static final int mix_native_all_banner = R.layout.mix_native_all_banner;
    public static final int native_gif_banner = R.layout.native_gif_banner;
    /**
     * The digits are part of the resource names: native_msg_dialog0 to 6 and
     * native_plaque_dialog16 and 17 are separate layouts.
     */
    public static final int native_msg_dialog0 = R.layout.native_msg_dialog0;
    public static final int native_msg_dialog1 = R.layout.native_msg_dialog1;
    public static final int native_msg_dialog2 = R.layout.native_msg_dialog2;
    public static final int native_msg_dialog3 = R.layout.native_msg_dialog3;
    public static final int native_msg_dialog4 = R.layout.native_msg_dialog4;
    public static final int native_msg_dialog5 = R.layout.native_msg_dialog5;
    public static final int native_msg_dialog6 = R.layout.native_msg_dialog6;
    public static final int native_plaque_dialog16 = R.layout.native_plaque_dialog16;
    public static final int native_plaque_dialog17 = R.layout.native_plaque_dialog17;
}
