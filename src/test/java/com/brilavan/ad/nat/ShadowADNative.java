package com.brilavan.ad.nat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The native core answers the game's "which loaded ad is there for this position" from its ad
 * cache; the test, playing the native core, says which item that is.
 */
@Implements(className = "com.brilavan.core.kinetic.jni.ADNative", isInAndroidSdk = false)
public class ShadowADNative {
    /** The cached item the native core hands out, as JSON, or "" for none. */
    public static String cachedItem = "";
    /**
     * Position of the last getADCache call, so a test can check what was asked.
     */
    public static String askedPosition;

    @Implementation
    protected static String getADCache(String position, int width, int height, int rate, int bidFloor, int flag) {
        askedPosition = position;
        return cachedItem;
    }
}
