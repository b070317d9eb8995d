/*
 * Shows a native ad as a full-screen splash with a title, description, call-to-action button, the
 * host app's name, version and icon, and a skip countdown. initViews inflates a portrait or
 * landscape layout, binds its views through a NativeViewBinder, fills the texts with fallbacks and
 * adds the layout to this view. canShow only sizes this view to fill its parent. The countdown is
 * created in initViews, started in addToContainer and cancelled in closeAd. Either
 * setImageViewParams or setMediaViewParams then fills the media container and adds the ad logo row
 * above the creative.
 */
package com.brilavan.ad.nat.view2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.splash.config.SplashConfig;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.res.R;
import com.brilavan.ad.widget.DYButtonView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.utils.LogUtil;

public class NativeSplashView extends ImageNativeAdView {

    /**
     * Inflated layout root; every bound view is looked up inside it.
     */
    private ViewGroup splashView;

    private TextView closeView;

    private RatioFrameLayout mediaContainer;

    private LinearLayout logoLayout;

    /**
     * Four-second auto-close timer; stays null until initViews creates it.
     */
    private CountDownTimer countDownTimer;

    public NativeSplashView(Context context, NativeAdData ad) {
        super(context, ad);
    }

    /**
     * Fills the name, version and icon views with this app's own package label, versionName and
     * launcher icon; if the package lookup fails, none of the three is set and they keep their
     * layout content.
     */
    private void loadAppInfo() {
        TextView appName = splashView.findViewById(R.id.app_name);
        TextView appVersion = splashView.findViewById(R.id.app_version);
        ImageView appIcon = splashView.findViewById(R.id.app_icon);

        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(
                    getContext().getPackageName(), 0
            );
            appName.setText(packageInfo.applicationInfo.loadLabel(pm));
            appVersion.setText(packageInfo.versionName);
            appIcon.setImageDrawable(packageInfo.applicationInfo.loadIcon(pm));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initViews() {
        // 0 means landscape
        int orient = SplashConfig.getInstance().getOrientation();
        if (orient == 0) {
            splashView = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.native_splash_view_landscape, null);
        } else {
            splashView = (ViewGroup) LayoutInflater.from(getContext())
                    .inflate(R.layout.native_splash_view, null);
        }

        TextView descView;
        TextView titleView;
        DYButtonView dyButtonView;

        titleView = splashView.findViewById(R.id.title_text);
        closeView = splashView.findViewById(R.id.close_view);
        mediaContainer = splashView.findViewById(R.id.fl_mediaViewContainer);
        descView = splashView.findViewById(R.id.desc_text);
        dyButtonView = splashView.findViewById(R.id.dialog_dy_btn);
        // The inner button gets the dialog_btn id so the binder's call-to-action lookup can find
        // it.
        dyButtonView.getButtonView().setId(R.id.dialog_btn);
        // logoLayout is not part of the inflated layout; it is attached to mediaContainer only
        // when the image or media view is set.
        logoLayout = new LinearLayout(getContext());
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoLayout.setId(R.id.logo_view);

        NativeViewBinder nativeViewBinder = new NativeViewBinder(splashView);
        nativeViewBinder.setCallToActionId(R.id.dialog_btn);
        nativeViewBinder.setTitleId(R.id.title_text);
        nativeViewBinder.setDescId(R.id.desc_text);
        nativeViewBinder.setMediaViewId(R.id.fl_mediaViewContainer);
        nativeViewBinder.setLogoLayoutId(R.id.logo_view);
        adLayoutInfo = nativeViewBinder;

        // The media container is told the same orientation that picked the layout.
        if (orient == 0) {
            mediaContainer.setScreenOrientation(0);
        } else {
            mediaContainer.setScreenOrientation(1);
        }

        // Ticks every 100 ms; timeLeft is whole seconds, truncated, so 2500 ms left gives 2 and
        // the label shows 3 s, while a tick at the full 4000 ms would give 4 and show nothing.
        // onFinish closes the ad once four seconds pass without an earlier close.
        countDownTimer = new CountDownTimer(4000, 100) {
            @Override
            public void onTick(long l) {
                long timeLeft = l / 1000;
                if (closeView != null && timeLeft < 4) {
                    closeView.setVisibility(View.VISIBLE);
                    closeView.setText("跳过" + (timeLeft + 1) + "s");
                }
            }

            @Override
            public void onFinish() {
                closeAd();
            }
        };

        // The cast needs dialog_layout's parent in both layouts to be a FrameLayout; its styling
        // is reset to a plain white edge-to-edge panel.
        View dialogLayout = splashView.findViewById(R.id.dialog_layout);
        dialogLayout.setBackgroundColor(Color.WHITE);
        dialogLayout.setPadding(0, 0, 0, 0);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                dialogLayout.getLayoutParams();
        params.setMargins(0, 0, 0, 0);
        dialogLayout.setLayoutParams(params);
        mediaViews.add(dialogLayout);

        // With no ad data the method stops here, so texts, listeners and app info stay unset and
        // splashView is never added to this view.
        if (adData == null) return;
        if (dyButtonView != null) {
            dyButtonView.setButtonColor(Color.parseColor("#0099FF"));
            dyButtonView.setRipplesColor(Color.parseColor("#800099FF"));
        }
        String desc = "";
        if (!TextUtils.isEmpty(adData.getDesc())) {
            desc = adData.getDesc();
        }
        // Title and button text fall back to fixed literals, so title is never empty after this
        // point.
        String title = "猜你喜欢";
        if (!TextUtils.isEmpty(adData.getTitle())) {
            title = adData.getTitle();
        }
        String buttonText = "点击查看";
        if (!TextUtils.isEmpty(adData.getButtonText())) {
            buttonText = adData.getButtonText();
        }

        if (titleView != null && !TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }

        // Because title is never empty, this branch always runs, and the description falls back to
        // the title when the ad has none.
        if (!TextUtils.isEmpty(desc) || !TextUtils.isEmpty(title)) {
            if (TextUtils.isEmpty(desc)) {
                desc = title;
            }
            descView.setVisibility(View.VISIBLE);
            descView.setText(desc);
        }

        // mediaContainer and the button join dialogLayout in the inherited mediaViews list.
        mediaViews.add(mediaContainer);
        mediaViews.add(dyButtonView);
        dyButtonView.getButtonView().setText(buttonText);

        loadAppInfo();
        setListener(dyButtonView);

        // splashView is added last, after every text, listener and app info field is set.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        addView(splashView, layoutParams);
    }

    @Override
    protected boolean canShow() {
        // Always allows showing; this view simply fills its parent, centered.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER;
        setLayoutParams(layoutParams);
        return true;
    }

    @Override
    public void closeAd() {
        // Cancelling first keeps a running timer from calling closeAd a second time through
        // onFinish after the ad is already closed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        super.closeAd();
    }

    @Override
    protected void addToContainer(AdInfo adInfo, String viewType) {
        super.addToContainer(adInfo, viewType);

        // The timer starts only once the view is in its container, so the four seconds count from
        // display rather than from construction.
        if (countDownTimer != null) {
            countDownTimer.start();
        }
    }

    private void setListener(DYButtonView dyButtonView) {
        // An empty listener still makes this view clickable, so touches on blank areas are
        // consumed here instead of reaching views underneath.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        setDownloadListener(dyButtonView.getButtonView());
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        // A missing bitmap is reported as open failure -13 when the ad object has an id, or as a
        // LOADFAIL track keyed by the adAgentName param when the id is -1; resourcesReady is
        // cleared and nothing is added.
        if (null == bitmap) {
            LogUtil.d("NativeSplashView", "load img failed: bitmap is null");
            if (adObject.getId() != -1) {
                adObject.reportOpenFail("-13", "");
            } else {
                AdParam.reportTrack(adObject.getParam("adAgentName"),
                        AdParam.AdStatus.LOADFAIL, adObject.getCode());
            }
            resourcesReady = false;
            return;
        }
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setId(R.id.img_big);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        );
        layoutParams.gravity = Gravity.CENTER;

        // Images under 150 px on either side keep their natural pixel size and are centered
        // instead of stretched, e.g. 120 x 400 stays 120 x 400.
        if (width < 150 || height < 150) {
            layoutParams.width = width;
            layoutParams.height = height;
        }
        // Landscape images set the container ratio to width over height, e.g. 1200 x 600 gives
        // 2.0; portrait and square images leave the ratio as it was.
        if (width > height) {
            mediaContainer.setRatio((float) width / height);
        }
        mediaContainer.addView(imageView, layoutParams);

        // Added after the image, so the logo row is drawn over its bottom-right corner.
        FrameLayout.LayoutParams logoTagParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoTagParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaContainer.addView(logoLayout, logoTagParam);

        setAdLogo(logoLayout);
    }

    /**
     * Layers a background image and a fixed blur drawable under the media. With a bitmap both are
     * added at once; otherwise the background starts empty and is filled when the image at
     * getImageUrl loads, and with an empty URL nothing is added.
     */
    private void setMediaBackground(RatioFrameLayout ratioFrameLayout, Bitmap bitmap) {
        if (null != bitmap) {
            ratioFrameLayout.addView(createBackgroundImage(
                            getContext(), bitmap),
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
            ImageView blurView = new ImageView(getContext());
            blurView.setScaleType(ImageView.ScaleType.FIT_XY);
            blurView.setImageResource(R.drawable.blur);
            ratioFrameLayout.addView(blurView,
                    new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                    ));
        } else {
            String imgUrl = getImageUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                ImageView finalBackgroundImage =
                        createBackgroundImage(getContext(), null);
                ratioFrameLayout.addView(finalBackgroundImage,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                ImageView blurView = new ImageView(getContext());
                blurView.setScaleType(ImageView.ScaleType.FIT_XY);
                blurView.setImageResource(R.drawable.blur);
                ratioFrameLayout.addView(blurView,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT
                        ));
                // Load failures only log, leaving the empty background under the blur layer.
                loadImage(imgUrl, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onBitmap(String url, Bitmap loadedImage) {
                        if (loadedImage == null) {
                            LogUtil.d("NativeSplashView", "load bgimg failed: bitmap is null");
                        } else {
                            LogUtil.d("NativeSplashView", "load bgimg Success");
                            finalBackgroundImage.setImageBitmap(loadedImage);
                        }
                    }

                    @Override
                    public void onError(String url, String message) {
                        LogUtil.d("NativeSplashView", "load bgimg failed: " + message);
                    }
                });
            }
        }
        LogUtil.d("NativeSplashView", "setMediaBG end");
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = Gravity.CENTER;

        // Media views get a fixed 1.6 aspect ratio (1600 / 1000), whatever the creative's own
        // size.
        mediaContainer.setRatio(1600.0F / 1000);
        LogUtil.d("NativeSplashView",
                "createView has mediaView, ratio=" + (1600.0F / 1000));
        // The only shown caller passes null, so the background always takes the URL path; it is
        // added before the media view so the media is drawn above it.
        setMediaBackground(mediaContainer, null);
        mediaContainer.addView(mediaView, layoutParams);
        // The logo row is added last so it sits above the media view in the bottom-right corner.
        FrameLayout.LayoutParams logoTagParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoTagParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaContainer.addView(logoLayout, logoTagParam);
        setAdLogo(logoLayout);
    }


    @Override
    protected String getAdType() {
        return "natSplash";
    }

}
