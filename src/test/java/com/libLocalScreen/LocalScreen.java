package com.libLocalScreen;

import android.app.Activity;

/**
 * Test fixture: the host's debug screen class that YXHelper reaches by reflection.
 */
public class LocalScreen {
    public static Activity shownFor;

    public void test(Activity activity) {
        // Records the activity so a test can check the screen was opened.
        shownFor = activity;
    }
}
