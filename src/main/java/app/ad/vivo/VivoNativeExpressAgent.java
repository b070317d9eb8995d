/*
 * Loads vivo native express ads, works out their size, and places them either in ad containers or
 * in a full-screen splash layout. Loaded views are kept by ad-parameter id in nativeViews, and a
 * splash with id -1 is kept in splashView; ExpressAdListener fills both, and destroyAd and the
 * close callback empty them. setupAdView records the shown view for onPause and onResume. Once the
 * view's parent is laid out, it saves the measured size per strategy type, which getModelSize
 * reads back for later requests. showSplash owns splashContainer and a 4-second skip countdown,
 * and closeAd or destroyAd releases both.
 */
package app.ad.vivo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.toast.ScreenUtils;
import com.brilavan.core.common.utils.DeviceUtils;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.ScreenInfo;
import com.brilavan.core.common.utils.Scheduler;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.nativead.UnifiedVivoNativeExpressAd;
import com.vivo.mobilead.unified.nativead.VivoNativeExpressView;

import app.core.res.R;
import app.sdk.core.CoreManager;

public class VivoNativeExpressAgent {

    /**
     * Express views keyed by AdParam id: written on load by ExpressAdListener, read by showSplash,
     * the plaque click handler and destroyAd, and removed by destroyAd and the close callback.
     */
    SparseArray<VivoNativeExpressView> nativeViews = new SparseArray<>();

    /**
     * Countdown of the splash being shown; replaced by each showSplash and cancelled by closeAd
     * and destroyAd.
     */
    private CountDownTimer skipTimer;
    private boolean firstLoad = true;
    /**
     * View of a splash whose id is -1: set on load, shown by showSplash, cleared by closeAd and
     * destroyAd.
     */
    VivoNativeExpressView splashView;
    VivoNativeExpressView currentView;//当前展示的模板广告view，用于暂停和恢复

    /**
     * Sends the size from getModelSize to the SDK in dp. Height is sent only when positive, so a
     * height of 0 is never set on the builder. Each request gets a new listener bound to this
     * parameter.
     */
    private void loadVivoModel(final AdParam adParam) {
        //加载模版广告
        LogUtil.d("ad-vv", "VivoNativeMAgent loadModelMsg code:" + adParam.getCode());
        AdParams.Builder builder = new AdParams.Builder(adParam.getCode());
        ScreenInfo modelSize = getModelSize(adParam);
        builder.setNativeExpressWidth(DensityUtil.px2dip(CoreManager.getInstance2().getApplication(), modelSize.getWidth()));
        if (modelSize.getHeight() > 0)
            builder.setNativeExpressHegiht(DensityUtil.px2dip(CoreManager.getInstance2().getApplication(), modelSize.getHeight()));
        builder.setVideoPolicy(1);
        UnifiedVivoNativeExpressAd unifiedVivoNativeAd = new UnifiedVivoNativeExpressAd(CoreManager.getInstance2().getActivity(), builder.build(), new ExpressAdListener(this,adParam));
        unifiedVivoNativeAd.loadAd();
    }


    public void loadAd(final AdParam adParam) {
        LogUtil.d("ad-vv", "VivoNativeMAgent loadMsg adParam:" + adParam.getId());
        //如果是第一次加载,则等到初始化3s后再加载广告
        if (firstLoad) {
            LogUtil.i("ad-vv", "VivoNativeMAgent It's the first time to loadAD, delay 5s");
            firstLoad = false;
            long breakTime = System.currentTimeMillis() - VivoSdkInitializer.getInstance().getInitTime();
            // Only a positive elapsed time under 3000 ms waits, for the rest of that window. For
            // example, initialization 1200 ms ago gives an 1800 ms delay; 0, a negative value, or
            // 3000 and above loads at once.
            if (breakTime < 3000 && breakTime > 0) {
                Scheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("ad-vv", "VivoNativeMAgent 5s gone, loadVivoMsgPlaque");
                        loadVivoModel(adParam);
                    }
                }, 3000 - breakTime);
                return;
            }
        }
        loadVivoModel(adParam);
    }

    /**
     * A non-positive measured size is stored as 240 so later reads never get 0; the key is shared
     * per strategy type, an empty one under "yuans" as getModelSize reads it.
     */
    private void saveYuansWidth(String positonType, int width) {
        if (TextUtils.isEmpty(positonType)) positonType = "yuans";
        if (width <= 0) width = 240;
        PrefUtil.putInt(positonType, "yuansWidth", width);
    }

    private void saveYuansHeight(String positonType, int height) {
        if (TextUtils.isEmpty(positonType)) positonType = "yuans";
        if (height <= 0) height = 180;
        PrefUtil.putInt(positonType, "yuansHeight", height);
    }

    /**
     * Returns the request size in pixels. Explicit width and height params are kept only when both
     * are non-zero; otherwise the width comes from the saved per-strategy value or a strategy
     * default. The height is then 100dp for banner and 0 for every other type.
     */
    private ScreenInfo getModelSize(AdParam adParam) {
        String strategyType = adParam.getParam("strategyType");
        if (TextUtils.isEmpty(strategyType)) strategyType = "yuans";
        int width = 0;
        int height = 0;
        if (!TextUtils.isEmpty(adParam.getParam("width")))
            width = Integer.parseInt(adParam.getParam("width"));
        if (!TextUtils.isEmpty(adParam.getParam("height")))
            height = Integer.parseInt(adParam.getParam("height"));
        // If either value is missing or 0, both are recomputed, so an explicit width is replaced
        // when the height is absent.
        if (width == 0 || height == 0) {
            ScreenInfo info = DeviceUtils.getScreenInfo(CoreManager.getInstance2().getApplication());
            width = PrefUtil.getInt(strategyType, "yuansWidth", 0);
            if (width == 0) {
                if (TextUtils.equals(strategyType, "banner")) {
                    // Banner and plaque take 90% of the shorter screen side: for example 1080 by
                    // 2340 gives 972. Splash takes the full screen width, and any other type takes
                    // 240dp.
                    width = Math.min(info.getHeight(), info.getWidth()) * 9 / 10;
                } else if (TextUtils.equals(strategyType, "plaque")) {
                    width = Math.min(info.getHeight(), info.getWidth()) * 9 / 10;
                } else if (TextUtils.equals(strategyType, "splash")) {
                    width = info.getWidth();
                } else {
                    width = DensityUtil.dip2px(CoreManager.getInstance2().getActivity(), 240);
                }
            }
            if (TextUtils.equals(strategyType, "banner"))
                height = DensityUtil.dip2px(CoreManager.getInstance2().getActivity(), 100);
            else {
                height = 0;
            }
            // The chosen size is written back into the parameter. A stored height of 0 still
            // counts as unset, so later calls for non-banner types recompute it.
            adParam.putParam("width", width + "");
            adParam.putParam("height", height + "");
        }
        LogUtil.d("ad-vv", "VivoNativeMAgent geModelSize strategyType:" + strategyType + " -- width:" + width + " -- height:" + height);
        return new ScreenInfo(width, height);
    }

    //记录当前广告view，并在布局完成后保存模板尺寸
    final void setupAdView(VivoNativeExpressView vad, ViewGroup adView, final AdParam adParam) {
        // Set first so onPause and onResume reach this view even if a usable layout never arrives.
        currentView = vad;
        // Banner containers are forced to 100dp tall, matching the banner height from
        // getModelSize. Missing layout params default to full width and wrap content.
        if (TextUtils.equals(adParam.getParam("strategyType"), "banner")) {
            ViewGroup.LayoutParams params = adView.getLayoutParams();
            if (null == params) {
                params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            params.height = DensityUtil.dip2px(CoreManager.getInstance2().getApplication(), 100);
            adView.setLayoutParams(params);
        }

        // The listener stays registered until the parent has a real size, so sizes are never saved
        // from an unmeasured layout.
        vad.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                try {
                    View view = (View) vad.getParent();
                    if (null == view) {
                        return;
                    }
                    // A width or height of 0 or 1 pixel counts as not laid out yet, so the
                    // listener waits for a later pass.
                    if (view.getWidth() <= 1 || view.getHeight() <= 1) {
                        return;
                    }
                    // Unregistered before the work below, so each setupAdView call saves at most
                    // once.
                    vad.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = view.getWidth();
                    int height = view.getHeight();

                    // For plaque ads, the first child of the view's first child is taken as the
                    // image whose size trims the saved height.
                    if (vad.getChildCount() > 0) {
                        View child = vad.getChildAt(0);
                        if (child != null && child instanceof ViewGroup) {
                            View imageView = ((ViewGroup) child).getChildAt(0);
                            if (imageView != null) {
                                if (TextUtils.equals(adParam.getParam("strategyType"), "plaque")) {
                                    RelativeLayout closeBottom = findCloseContainer(vad);
                                    if (closeBottom != null) {
                                        //修改关闭按钮大小
                                        ViewGroup.LayoutParams layoutParams = closeBottom.getLayoutParams();
                                        if (layoutParams instanceof LinearLayout.LayoutParams) {
                                            LinearLayout.LayoutParams parent = (LinearLayout.LayoutParams) layoutParams;
                                            // closeViewSize comes from the registered parameter
                                            // for this id and is clamped to 10–20dp, with 0
                                            // meaning 20; for example, 25 becomes 20 and 6 becomes
                                            // 10.
                                            int size = AdSdkCoordinator.getSharedInstance().findAdParamById(adParam.getId()).getIntParam("closeViewSize");
                                            if (size > 20 || size == 0)
                                                size = 20;
                                            if (size < 10)
                                                size = 10;
                                            parent.width = parent.height = DensityUtil.dip2px(CoreManager.getInstance2().getApplication(), size);
                                            parent.gravity = Gravity.CENTER_VERTICAL;
                                            // The right margin is half of what was taken off 20dp,
                                            // keeping the centre of the control where a 20dp box
                                            // would put it. For example, size 14 gets a 3dp
                                            // margin, and its centre stays 10dp from the right.
                                            parent.rightMargin = DensityUtil.dip2px(CoreManager.getInstance2().getApplication(), (20 - size) / 2);
                                        }
                                        // Padding is removed and the first child is centred, so
                                        // the icon stays centred in the smaller box.
                                        closeBottom.setPadding(0, 0, 0, 0);
                                        if (closeBottom.getChildCount() > 0) {
                                            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) closeBottom.getChildAt(0).getLayoutParams();
                                            params2.addRule(RelativeLayout.CENTER_IN_PARENT);
                                        }
                                    }
                                    // When the parent is larger than the image in both directions,
                                    // the height becomes the image height plus the width surplus,
                                    // capped at the parent height. For example, a 900x1600 parent
                                    // with an 800x450 image gives min(450+100, 1600) = 550.
                                    int imageWidth = imageView.getWidth();
                                    int imageHeight = imageView.getHeight();
                                    if (width > imageWidth && height > imageHeight) {
                                        height = Math.min(imageHeight + (width - imageWidth), height);
                                    }
                                }
                            }
                        }
                    }
                    // Saved under the strategy type for getModelSize to use on later loads that
                    // give no explicit size.
                    saveYuansWidth(adParam.getParam("strategyType"), width);
                    saveYuansHeight(adParam.getParam("strategyType"), height);
                } catch (Exception e) {
                    //布局异常时忽略
                }
            }
        });
    }

    /**
     * Root of the inflated splash layout while a splash is shown; null otherwise.
     */
    private ViewGroup splashContainer;

    /**
     * Ends a shown splash and is reached from the skip control, the countdown's finish and an SDK
     * splash close. A registered id reports open success; id -1 records load, show and close
     * tracks under the adAgentName param. Splash state is then cleared before the parameter
     * closes.
     */
    final void closeAd(final AdParam adParam) {
        if (null != skipTimer)
            skipTimer.cancel();
        if (adParam.getId() != -1) {
            adParam.onOpenSuccess();
        } else {
            AdParam.reportTrack(adParam.getParam("adAgentName"), AdParam.AdStatus.LOADSUCC, adParam.getCode());
            AdParam.reportTrack(adParam.getParam("adAgentName"), AdParam.AdStatus.SHOW, adParam.getCode());
            AdParam.reportTrack(adParam.getParam("adAgentName"), AdParam.AdStatus.CLOSE, adParam.getCode());
        }
        ScreenUtils.removeFromParent(splashContainer);
        splashContainer = null;
        splashView = null;
        adParam.close();
    }

    /**
     * Depth-first search that returns the first RelativeLayout whose content description equals
     * "closeContainer", or null. A RelativeLayout that does not match is not searched inside.
     */
    final RelativeLayout findCloseContainer(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof RelativeLayout) {
                RelativeLayout rv = (RelativeLayout) v;
                if (TextUtils.equals("closeContainer", rv.getContentDescription())) {
                    return rv;
                }
            } else if (v instanceof ViewGroup) {
                RelativeLayout rv = findCloseContainer((ViewGroup) v);
                if (rv != null) {
                    return rv;
                }
            }
        }
        return null;
    }

    /**
     * Pauses only the view most recently passed to setupAdView.
     */
    public void onPause() {
        if (currentView != null) {
            LogUtil.d("ad-vv", "VivoNativeMAgent videoView onPause");
            currentView.pause();
        }
    }

    /**
     * A splash with id -1 also clears the shared "splash" layout; a registered id shown as a
     * splash takes its countdown and container with it.
     */
    public void destroyAd(final AdParam adParam) {
        if (adParam.getId() == -1) {
            if (null != splashView) {
                // The skip countdown belongs to this splash; left running it would close it again.
                if (null != skipTimer)
                    skipTimer.cancel();
                splashView.destroy();
                splashView = null;
                splashContainer = null;
                // The shared splash layout is emptied completely, not just of this splash.
                AdSdkCoordinator.getSharedInstance().getAdLayout("splash").removeAllViews();
            }
        } else {
            VivoNativeExpressView adv = nativeViews.get(adParam.getId());
            if (adv != null) {
                // A natSplash shown for this id owns the skip countdown and the splash container.
                if (null != splashContainer && adv.getParent() == splashContainer.findViewById(R.id.fl_mediaViewContainer)) {
                    if (null != skipTimer)
                        skipTimer.cancel();
                    ScreenUtils.removeFromParent(splashContainer);
                    splashContainer = null;
                }
                adv.destroy();
                nativeViews.remove(adParam.getId());
            }
        }
    }

    /**
     * Shows an already loaded view as a splash: id -1 uses splashView, any other id uses its
     * stored view. With no view, id -1 records a load failure, and other ids report an open
     * failure with code -19.
     */
    public void showSplash(final AdParam adParam, final AdInfo adInfo) {
        final VivoNativeExpressView vadExpressView = adParam.getId() == -1 ? splashView : nativeViews.get(adParam.getId());
        if (vadExpressView == null) {
            if (adParam.getId() == -1) {
                AdParam.reportTrack("vivo", AdParam.AdStatus.LOADFAIL, adParam.getCode());
                return;
            }
            adParam.reportOpenFail("-19", "VivoNativeExpressView is null", "", "");
            return;
        }
        Context context = CoreManager.getInstance2().getApplication();

        // A previous splash container is detached before a new one is inflated.
        if (null != splashContainer)
            ScreenUtils.removeFromParent(splashContainer);
        splashContainer = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.vivo_splash, null);
        RatioFrameLayout mediaView = splashContainer.findViewById(R.id.fl_mediaViewContainer);
        TextView title = splashContainer.findViewById(R.id.app_name);
        TextView desc = splashContainer.findViewById(R.id.app_version);
        ImageView imageView = splashContainer.findViewById(R.id.app_icon);

        final TextView skip = splashContainer.findViewById(R.id.close_view);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // The ad view is centred in the media container at its own size.
        mediaView.addView(vadExpressView, params);
        //获取包管理的实例
        PackageManager packageManager = null;
        PackageInfo packInfo = null;
        // Fills in the app's name, version and icon. If the package lookup fails, they keep their
        // inflated content and the splash is still shown.
        try {
            packageManager = context.getPackageManager();
            //获取包的信息
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            //返回应用程序名称
            title.setText(packInfo.applicationInfo.loadLabel(packageManager));
            //从包的信息中获取版本号
            desc.setText(packInfo.versionName);
            Drawable drawable = packInfo.applicationInfo.loadIcon(packageManager);
            imageView.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // \u8DF3\u8FC7\u5E7F\u544A
                closeAd(adParam);
            }
        });

        long time;// \u5173\u95ED\u65F6\u591A\u4E45
        time = 4000;
        // Counts 4 seconds in 100 ms steps. On a tick below four whole seconds, the skip control
        // appears and shows the seconds rounded up: 2350 ms shows 3. When the countdown finishes,
        // it closes the splash.
        skipTimer = new CountDownTimer(time, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                long secondsUntilFinished = millisUntilFinished / 1000;
                if (skip != null && secondsUntilFinished < 4) {
                    skip.setVisibility(View.VISIBLE);
                    skip.setText("\u8DF3\u8FC7|" + (secondsUntilFinished + 1) + "s");
                }
            }

            @Override
            public void onFinish() {
                skip.setText("\u8DF3\u8FC7|0s");
                // \u8DF3\u8FC7\u5E7F\u544A
                closeAd(adParam);
            }
        };
        // A registered id calls start, markShowing and tryShow in that order; id -1 records only a
        // self-show track.
        if (adParam.getId() != -1) {
            adParam.onAdStart();
            adParam.markShowing();
            adParam.tryShow();
        } else {
            AdParam.reportTrack("vivo", AdParam.AdStatus.SELFSHOW, adParam.getCode());
        }

        // Makes this the current view and measures it against its parent, the media container,
        // once laid out.
        setupAdView(vadExpressView, splashContainer, adParam);
        // addView \u5E7F\u544A\u5E03\u5C40
        splashContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // With an AdInfo, the container goes to that target under the splash key; otherwise it
        // goes to the coordinator's shared splash layout, which destroyAd empties for id -1.
        if (null != adInfo)
            adInfo.addView(splashContainer, "splash");
        else
            AdSdkCoordinator.getSharedInstance().addViewToLayout(splashContainer, "splash");

        // The countdown starts last, after tracking and attachment.
        skipTimer.start();
    }

    /**
     * Errors from the view's resume are printed and swallowed, so the caller's resume continues.
     */
    public void onResume() {
        if (currentView != null) {
            LogUtil.d("ad-vv", "VivoNativeMAgent onResume");
            try {
                currentView.resume();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

}
