package app.res.ids;

import app.core.res.R;

/**
 * Layout resource ids, one set for the whole SDK; each value is aapt's R.layout entry.
 */
public final class AppLayouts {
    public static final int vigame_splash_layout = R.layout.vigame_splash_layout;
    public static final int dialog_age = R.layout.dialog_age;
}
