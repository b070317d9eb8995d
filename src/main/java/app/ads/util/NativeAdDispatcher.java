/*
 * Prepares the native ad data linked to an AdParam before display, writing the image width and
 * height into a parameter map or reporting a failure code. The data comes from the shared
 * AdSdkCoordinator. A bitmap that is already present is measured at once; otherwise the first
 * image URL is loaded asynchronously. Icon, media-view and "model" render ads pass unchanged, and
 * with nothing usable a load failure -19 is reported.
 */
package app.ads.util;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.utils.LogUtil;

import java.util.HashMap;

public class NativeAdDispatcher {
    public static void dispatchNativeAd(final AdParam adParam) {

        if (null == adParam) {
            return;
        }
        final NativeData nativeData = AdSdkCoordinator.getSharedInstance().getNativeDataFor(adParam);
        if (null == nativeData) {
            adParam.reportOpenFail("-19", "NativeData is null", "", "");
            return;
        }

        // An existing bitmap is used only when the image list is null or empty. Its size goes into
        // the params of nativeData's own AdParam, which may be a different object from adParam.
        if ((null == nativeData.getImageList() || nativeData.getImageList().size() <= 0) && null != nativeData.getImageBitmap()) {
            AdParam param = nativeData.getAdParam();
            if (null != param) {
                HashMap<String, String> map = param.getParams();
                if (null != map) {
                    map.put("width", String.valueOf(nativeData.getImageBitmap().getWidth()));
                    map.put("height", String.valueOf(nativeData.getImageBitmap().getHeight()));
                }
            }
        }else if ((null != nativeData.getImageList()) && (nativeData.getImageList().size() > 0)) {

            // Only the first URL is loaded, and the rest of the list is ignored.
            final String url = nativeData.getImageList().get(0);
            ImageLoader.instance().loadBitmap(AdSdkCoordinator.getSharedInstance().getApplication(), url, new ImageLoader.ImageLoadListener() {
                @Override
                public void onBitmap(String tag, Bitmap bitmap) {
                    // If another path has already set a bitmap before this callback runs, that one
                    // is kept, this one is dropped, and no size is written.
                    if (null != bitmap && null == nativeData.getImageBitmap()) {
                        nativeData.setImageBitmap(bitmap);
                        AdParam param = nativeData.getAdParam();
                        if (null == param) {
                            return ;
                        }

                        HashMap<String, String> map = param.getParams();
                        if (null != map) {
                            map.put("width", String.valueOf(bitmap.getWidth()));
                            map.put("height", String.valueOf(bitmap.getHeight()));
                            LogUtil.d("ad-manager", "NativeDispatch type = " + adParam.getType() + "-- openType = " + adParam.getOpenType());
                            LogUtil.d("ad-manager", "NativeDispatch msg width = " + bitmap.getWidth() + "--msg height = " + bitmap.getHeight());
                        }
                    }
                }

                @Override
                public void onError(String url, String msg) {
                    // Errors are reported against the caller's adParam with code -13. A null
                    // bitmap in onBitmap reports nothing.
                    adParam.reportLoadFail("-13", "Picture load failed. url=" + url + " -- msg=" + msg, "", "");
                }
            });

        } else if (!TextUtils.isEmpty(nativeData.getIconUrl()) || nativeData.getMediaView() != null || TextUtils.equals(nativeData.getRenderType(), "model")) {
            //do nothing
        } else {
            adParam.reportLoadFail("-19", "NativeAd load failed.", "", "");
        }
    }
}
