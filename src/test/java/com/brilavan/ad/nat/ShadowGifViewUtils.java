package com.brilavan.ad.nat;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The GIF library decodes in a native library the JVM lacks. The placeholder art is no GIF, so
 * on a device the library declines it and the view shows it as a plain image: answer that here.
 */
@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {
    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        // False for every resource id, so any resource, a real GIF as well, falls back to a plain
        // image.
        return false;
    }
}
