/*
 * Shows a native ad in one of two shapes chosen by the ad's open type. For "banner" it is a bare
 * frame around a ratio media container; for any other type it is an inflated layout with a content
 * area and two close buttons. initViews builds the view tree and binder and stores the style in
 * adStyle. canShow reads the width/height/x/y params and sets padding, background and layout
 * params for that style and agent, so initViews must run before it. The image and media callbacks
 * place the creative centred in mediaContainer.
 */
package com.brilavan.ad.nat.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import app.core.res.R;
import app.ads.util.AdKeyUtil;
import app.splash.config.SplashConfig;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.DeviceUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.ScreenInfo;

public class NativeYuansView extends ImageNativeAdView {
    private ViewGroup rootView;
    private RelativeLayout contentLayout;
    private RatioFrameLayout mediaContainer; //媒体容器
    private ImageView closeButton; //关闭按钮
    private ImageView closeButtonSecond; //关闭按钮
    private String logTag = "NativeYuansView";
    /**
     * Read from the open type in initViews; canShow rewrites any value other than "plaque" or
     * "banner" to "msg".
     */
    private String adStyle;// 广告的展示样式


    public NativeYuansView(@NonNull Context context, NativeAdData adData) {
        super(context, adData);
    }


    /**
     * Both close buttons call closeAd; the null checks matter because the banner shape creates no
     * close buttons.
     */
    private void setCloseListeners() {
        if (closeButton != null) {
            closeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
        }
        if (closeButtonSecond != null) {
            closeButtonSecond.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
        }
        // 拦截点击，防止穿透
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    protected void initViews() {
        FrameLayout.LayoutParams laypram;
        adStyle = adObject.getOpenType();
        if (TextUtils.equals(adStyle, "banner")) { //广告的展示样式
            rootView = new FrameLayout(getContext());
            mediaContainer = new RatioFrameLayout(getContext());
            rootView.addView(mediaContainer);
            laypram = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // Inflated with no parent, so the layout params supplied at addView below are the ones
            // that take effect.
            rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.native_yuans_view, null);
            contentLayout = rootView.findViewById(R.id.dialog_layout);
            mediaContainer = rootView.findViewById(R.id.fl_mediaViewContainer);
            closeButton = rootView.findViewById(R.id.close_view);
            closeButtonSecond = rootView.findViewById(R.id.close_view2);
            laypram = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        NativeViewBinder adLayoutInfo = new NativeViewBinder(rootView);
        adLayoutInfo.setMediaViewId(R.id.fl_mediaViewContainer);
        this.adLayoutInfo = adLayoutInfo;
        setCloseListeners();
        mediaViews.add(contentLayout);
        mediaViews.add(mediaContainer);
        // Centres rootView inside this view on both paths.
        laypram.gravity = Gravity.CENTER;
        addView(rootView,laypram);

    }

    @Override
    protected boolean canShow() {
        ScreenInfo screenInfo = DeviceUtils.getScreenInfo(AdSdkCoordinator.getSharedInstance().getApplication());
        int adWidth,adHeight,adX,adY;
        // Default is full width and wrap-content height; each branch of the switch adjusts it and
        // it is applied once at the end.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1,-2);
        LogUtil.d(logTag, "showAd id=" + adObject.getId());
        try {
            // A missing or non-numeric width/height/x/y is reported as -19 by the catch below.
            adWidth = Integer.parseInt(adObject.getParam("width"));
            adHeight = Integer.parseInt(adObject.getParam("height"));
            adX = Integer.parseInt(adObject.getParam("x"));
            adY = Integer.parseInt(adObject.getParam("y"));
            String adPlatformType = adObject.getAgent();
            switch (adStyle) {
                case "plaque":
                    int paddingVal = DensityUtil.dip2px(getContext(),10);
                    contentLayout.setPadding(paddingVal,paddingVal,paddingVal,paddingVal);
                    // A plaque covers the whole screen height behind a half-transparent black
                    // backdrop.
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT; //高度充满
                    setBackgroundColor(Color.parseColor("#80000000"));
                    // For this agent the content becomes a square whose sides equal the screen
                    // width.
                    if (TextUtils.equals(adObject.getAgent(),"kuaishou")){
                        ViewGroup.LayoutParams lp = contentLayout.getLayoutParams();
                        lp.width = screenInfo.getWidth();
                        lp.height = screenInfo.getWidth();
                        contentLayout.setLayoutParams(lp);
                    }
                    // For these agents a nine-patch frame is used, and SplashConfig's orientation
                    // decides the close control. A value of 0 shows the top-right button; any
                    // other value shows the divider image plus the other button.
                    if (TextUtils.equals(adPlatformType,"headline") || TextUtils.equals(adPlatformType,"GDT")){
                        contentLayout.setPadding(paddingVal,paddingVal,paddingVal,paddingVal);
                        contentLayout.setBackgroundResource(R.drawable.plaque_bg9); //9.9图
                        if( SplashConfig.getInstance().getOrientation() == 0) {
                            closeButtonSecond.setVisibility(View.VISIBLE); //右上角关闭按钮
                        }else {
                            rootView.findViewById(R.id.img_line).setVisibility(View.VISIBLE);
                            closeButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case "banner":
                    params = new FrameLayout.LayoutParams(-1, -2);
                    params.gravity = Gravity.CENTER;
                    break;
                // Free-positioned ad: placed by margins taken from x and y, with width from the
                // params.
                default:   // 混合类型矫正
                    this.adStyle = "msg";
                    if (adY > screenInfo.getHeight()){
                        adObject.reportOpenFail("-19", "y值大于屏幕高", "", "");
                        return false;
                    } else if (adY + adHeight > screenInfo.getHeight()) { //超出屏幕时按剩余高度调整
                        adWidth = Math.min(adWidth, screenInfo.getHeight() - adY);
                        adX = (screenInfo.getWidth() - adWidth)/2;
                    }
                    params.width = adWidth;
                    params.topMargin = adY;
                    params.leftMargin = adX;
                    // Height becomes 90% of the width and is written to both this view's params
                    // and rootView's. Example: width 420 gives 378.
                    if (TextUtils.equals(adObject.getAgent(),"kuaishou")){
                        FrameLayout.LayoutParams laypram = (FrameLayout.LayoutParams) rootView.getLayoutParams();
                        params.height = laypram.height = (int)(adWidth*0.9);
                        rootView.setLayoutParams(laypram);
                    }

                    // Writes the corrected values back into the ad's params, so later readers see
                    // the adjusted geometry.
                    adObject.putParam("width",adWidth+"");
                    adObject.putParam("height",adHeight+"");
                    adObject.putParam("x",adX+"");
                    adObject.putParam("y",adY+"");
                    if (TextUtils.equals(adPlatformType, "headline") || TextUtils.equals(adPlatformType, "GDT")) {
                        int padding = DensityUtil.dip2px(getContext(),10);
                        contentLayout.setPadding(padding,padding,padding,padding);
                        contentLayout.setBackgroundResource(R.drawable.plaque_bg9); //9.9图
                        closeButtonSecond.setVisibility(View.VISIBLE); //右上角关闭按钮
                    }
                    // The media container spans the full content width in this style.
                    ViewGroup.LayoutParams mediaParams = mediaContainer.getLayoutParams();
                    mediaParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mediaContainer.setLayoutParams(mediaParams);
                    break;
            }
            setLayoutParams(params);
            return true;
        } catch (Exception e) {
            adObject.reportOpenFail("-19", "add view failed", "", "");
            LogUtil.e(logTag, "showAd id=" + adObject.getId() + " error", e);
            return false;
        }
    }


    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,-2);
        lp.gravity = Gravity.CENTER;

        mediaContainer.addView(imageView, lp);
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2,-2);
        lp.gravity = Gravity.CENTER;
        mediaContainer.addView(mediaView,lp);

        AdKeyUtil.captureWidthOnLayout(mediaView);
    }

    /**
     * Returns the raw open type, not the "msg" value canShow may have stored in adStyle.
     */
    @Override
    protected String getAdType() {
        return adObject.getOpenType();
    }

}
