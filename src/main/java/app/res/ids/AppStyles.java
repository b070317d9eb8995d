package app.res.ids;

import app.core.res.R;

/**
 * Style resource ids, one set for the whole SDK; each value is aapt's R.style entry.
 */
public final class AppStyles {
    public static final int AgeDialogStyle = R.style.AgeDialogStyle;
}
