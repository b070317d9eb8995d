/*
 * Checks a signature by comparing its MD5 digest with two stored digests, and records a view's
 * width once after its first global layout. The width is kept both as dp in a static field and as
 * pixels in preferences.
 */
package app.ads.util;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.HashUtil;
import com.brilavan.core.common.utils.PrefUtil;

public class AdKeyUtil {

    /**
     * Compared with equals, so the case and format that HashUtil.md5 returns must match these
     * strings exactly.
     */
    private static String keyHashA = "81106a3165374e67f45440c56afa119e";
    private static String keyHashB = "d6d294f21f471cf236e4db5fb354c1d2";

    //签名校验
    public static boolean isValidSignature(String signature) {
        if (TextUtils.isEmpty(signature)) {
            return false;
        }

        final String signatureHash = HashUtil.md5(signature);
        if (keyHashA.equals(signatureHash) || keyHashB.equals(signatureHash)) {
            return true;
        }
        return false;
    }

    /**
     * The default of 320 holds until the first layout callback runs, so anything read before then
     * gets 320.
     */
    public static int layoutWidth = 320;

    public static void captureWidthOnLayout(final View view) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself on its first call, so the width is captured once per
                // registration and later relayouts are ignored.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // layoutWidth is in dp; the stored width is in pixels, as VivoNativeExpressAgent
                // reads it.
                layoutWidth = DensityUtil.px2dip(AdSdkCoordinator.getSharedInstance().getCurrentActivity(),view.getWidth());
                PrefUtil.putInt("yuans","yuansWidth",view.getWidth());
            }
        });

    }
}
