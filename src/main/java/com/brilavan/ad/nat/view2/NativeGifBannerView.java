/*
 * Shows a native banner ad over an animated background loaded with Glide, with a 1.6-ratio media
 * area and a close icon. canShow picks a height of 50, 80 or 100dp from the sub-style and makes
 * the banner six times as wide. If the shared "banner" ad layout has a narrower fixed width,
 * canShow widens it and records the old width. closeAd then restores that width before the base
 * close runs.
 */
package com.brilavan.ad.nat.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.toast.DensityUtil;

import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import app.res.ids.AppLayouts;

public class NativeGifBannerView extends ImageNativeAdView {
    private ImageView closeView;
    private View rootView;
    private ImageView bgView;
    private RatioFrameLayout mediaContainer;
    /**
     * Fixed width of the shared banner layout before canShow widened it; only meaningful while
     * widened is true.
     */
    private int savedWidth;
    private boolean widened;

    public NativeGifBannerView(@NonNull Context context, NativeAdData adData) {
        super(context,adData);
    }

    @Override
    protected void initViews() {
        // Inflated without a parent, so the root's own layout attributes are not applied when it
        // is added.
        rootView = LayoutInflater.from(getContext()).inflate(AppLayouts.native_gif_banner,null);
        addView(rootView);
        mediaContainer = rootView.findViewById(IdRes.fl_mediaViewContainer);
        closeView = rootView.findViewById(IdRes.close_view);
        LinearLayout glogoLayout = rootView.findViewById(IdRes.logo_view);
        bgView = rootView.findViewById(IdRes.banner_bg);
        NativeViewBinder nativeViewBinder = new NativeViewBinder(rootView);
        nativeViewBinder.setMediaViewId(IdRes.fl_mediaViewContainer);
        nativeViewBinder.setLogoLayoutId(IdRes.logo_view);
        adLayoutInfo = nativeViewBinder;
        mediaContainer.setRatio(1.6f);
        mediaContainer.setScreenOrientation(0);
        setAdLogo(glogoLayout);

        // The background drawable is loaded with Glide, which can play it as an animation.
        Glide.with(getContext()).load(DrawableRes.native_msg_gif_bg).into(bgView);

        mediaViews.add(rootView);
        mediaViews.add(mediaContainer);

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    @Override
    protected boolean canShow(){
        int style = adObject.getSubStyle();
        // The banner height: 50dp by default, 80dp for style 7 and 100dp for style 8. For styles 7
        // and 8 the close icon is made 20dp tall; other styles keep the layout's size.
        int width = DensityUtil.dip2px(getContext(), 50);
        ViewGroup.LayoutParams closelayParams = closeView.getLayoutParams();
        if (style == 7) {
            width = DensityUtil.dip2px(getContext(), 80);
            closelayParams.height = width / 4;
            closeView.setLayoutParams(closelayParams);
        } else if (style == 8) {
            width = DensityUtil.dip2px(getContext(), 100);
            closelayParams.height = width / 5;
            closeView.setLayoutParams(closelayParams);
        }
        // Width is six times the height, e.g. 50dp gives 300dp and 100dp gives 600dp.
        int totalWidth = 6 * width;
        FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(totalWidth, width);
        layParams.gravity = Gravity.CENTER_HORIZONTAL;
        setLayoutParams(layParams);

        ViewGroup.LayoutParams bgLayoutParams = bgView.getLayoutParams();
        bgLayoutParams.width = totalWidth;
        bgLayoutParams.height = width;
        bgView.setLayoutParams(bgLayoutParams);

        // If the shared banner layout has a fixed width narrower than the banner, it is widened, and
        // the old width is saved so that closeAd can restore it. MATCH_PARENT and WRAP_CONTENT
        // are left as they are.
        ViewGroup layout = AdSdkCoordinator.getSharedInstance().getAdLayout("banner");
        if(layout != null){
            ViewGroup.LayoutParams parentParams = layout.getLayoutParams();
            // A width of 0 or more is a fixed pixel size; MATCH_PARENT and WRAP_CONTENT are
            // negative and fail this test.
            if(parentParams.width >= 0 && totalWidth>parentParams.width){
                savedWidth = parentParams.width;
                widened = true;
                parentParams.width = totalWidth;
                layout.setLayoutParams(parentParams);
            }
        }
        return true;
    }

    @Override
    public void closeAd() {
        ViewGroup layout = AdSdkCoordinator.getSharedInstance().getAdLayout("banner");
        // The saved width is restored before the base close runs.
        if(layout != null && widened){
            ViewGroup.LayoutParams parentParams = layout.getLayoutParams();
            parentParams.width = savedWidth;
            layout.setLayoutParams(parentParams);
        }
        super.closeAd();
    }
    @Override
    protected String getAdType() {
        return "banner";
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        // The image spans the container's height, and its width follows its own content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
        mediaContainer.addView(imageView,params);
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mediaContainer.addView(mediaView, params);
    }
}
