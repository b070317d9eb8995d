package app.res.ids;

import app.core.res.R;

/**
 * String resource ids, one set for the whole SDK; each value is aapt's R.string entry.
 */
public final class StringRes {
    public static final int verified_notify_oppo_toast = R.string.verified_notify_oppo_toast;
}
