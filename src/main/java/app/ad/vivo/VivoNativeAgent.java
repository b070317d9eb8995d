/*
 * Loads vivo native ads, binds them into the caller's views and drives the one video view it last
 * bound. loadNativeAd may hold back the very first request until three seconds after SDK init;
 * loadVivoAd then starts an SDK request whose AdLoadListener fills nativeAds. Binding comes back
 * through bindNativeView, which wraps the container's children in the SDK container and registers
 * them. The activity current at bind time is remembered so that its resume restarts the video.
 * pauseVideo, resumeVideo and release act only on the last bound video view.
 */
package app.ad.vivo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.res.ids.IdRes;
import app.sdk.core.CoreManager;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.GifBorderView;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.vivo.ad.nativead.NativeResponse;
import com.vivo.mobilead.nativead.NativeAdParams;
import com.vivo.mobilead.nativead.VivoNativeAd;
import com.vivo.mobilead.unified.base.view.NativeVideoView;
import com.vivo.mobilead.unified.base.view.VivoNativeAdContainer;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class VivoNativeAgent {
    /**
     * Activity current at the last bind; the lifecycle callback compares against it by identity.
     */
    private Activity activity;
    /**
     * Loaded data keyed by AdParam id. AdLoadListener fills it on success and ReleaseCallback
     * clears the entry on close.
     */
    SparseArray<NativeAdData> nativeAds = new SparseArray<>();
    /**
     * Keyed by AdParam id; ReleaseCallback removes the entry on close.
     */
    SparseArray<View> views = new SparseArray<>();
    /**
     * Holds only requests that were bound with a video view.
     */
    private SparseArray<AdParam> adParams = new SparseArray<>();
    //第一次加载
    private boolean firstLoad = true;
    /**
     * Video view of the most recently bound video ad, or null if that ad had none; passed to
     * registerView.
     */
    private NativeVideoView currentVideoView;
    /**
     * Keeps the last non-null video view even when a later bind sets currentVideoView to null; all
     * three video controls use this field.
     */
    private NativeVideoView videoView;
    /**
     * Set by the layout check in bindNativeView. When true, resumeVideo skips its pause step;
     * release resets it.
     */
    public boolean isQQVideo;

    public VivoNativeAgent() {
        // Registered once per agent on the application. Only resume is acted on, and only for the
        // activity stored by the last bind.
        CoreManager.getInstance2().getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                if(VivoNativeAgent.this.activity != null){
                    if(VivoNativeAgent.this.activity == activity){
                        resumeVideo();
                    }
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
            }
        });
    }

    public void onAdEvent(final AdParam adParam) {

    }

    /**
     * Moves every current child of the container into a new VivoNativeAdContainer, rebuilds
     * clickViews from the moved children with matching ids, and registers that wrapper with the
     * SDK. A null nativeAd is reported and nothing is bound.
     */
    final void bindNativeView(ViewGroup container, List<View> clickViews, final AdParam adParam, FrameLayout.LayoutParams viewLayoutParams, final NativeAdData nativeAdData) {
        // A missing response is reported as an open failure with -18, and the container is left
        // untouched.
        final NativeResponse nativeAd = (NativeResponse) nativeAdData.getNativeResponse();
        if (null == nativeAd) {
            adParam.reportOpenFail("-18", "NativeResponse is null", "", "");
            return;
        }
        activity = AdSdkCoordinator.getSharedInstance().getCurrentActivity();
        VivoNativeAdContainer adContainer = new VivoNativeAdContainer(CoreManager.getInstance2().getApplication());
        // Ids are copied before clearing because the caller's clickViews list is reused and
        // refilled with the matching views that were moved into the wrapper.
        List<Integer> oldClickViewIds = new ArrayList<>();
        if (clickViews != null) {
            for (View view : clickViews) {
                oldClickViewIds.add(view.getId());
            }
            clickViews.clear();
        } else {
            clickViews = new ArrayList<>();
        }
        List<View> oldViews = new ArrayList<>();
        List<ViewGroup.LayoutParams> oldViewGroupParams = new ArrayList<>();
        // Children and their layout params are collected first, since removing while indexing the
        // container would shift the remaining children.
        for (int i = 0; i < container.getChildCount(); i++) {
            oldViews.add(container.getChildAt(i));
            oldViewGroupParams.add(container.getChildAt(i).getLayoutParams());
        }
        for (int i = 0; i < oldViews.size(); i++) {
            try {
                View view = oldViews.get(i);
                container.removeView(view);
                // Each child keeps its original layout params inside the wrapper; a child that
                // throws while moving is logged and skipped.
                adContainer.addView(view, oldViewGroupParams.get(i));
                // GIF views never become click views. A child whose id appears twice in the old
                // list is added twice.
                if (!(view instanceof GifBorderView) && !(view instanceof GifImageView)) {
                    for (int j = 0; j < oldClickViewIds.size(); j++) {
                        if (view.getId() == oldClickViewIds.get(j)) {
                            clickViews.add(view);
                        }
                    }
                }

            } catch (Exception e) {
                LogUtil.e("ad-vv", "VivoNativeAgent remove child error:" + e.getMessage());
            }
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        // The wrapper fills the container's width, wraps its content height and is centered.
        container.addView(adContainer, layoutParams);
        View bindView = null;
        // Only the first matching click view is registered with the SDK; it stays null when none
        // matched.
        if (clickViews.size() > 0) {
            bindView = clickViews.get(0);
        }
        // Video registration applies only when the loader set material type video and created a
        // video view.
        if (TextUtils.equals(nativeAdData.getMaterialType(), "video")) {
            NativeVideoView videoView = (NativeVideoView) nativeAdData.getVideoView();
            currentVideoView = videoView;
            if (videoView != null) {
                VivoNativeAgent.this.videoView=videoView;
                // Waits for the first layout pass so the SDK's view hierarchy inside adContainer
                // exists. The listener removes itself from this ad's own video view on the first
                // call, so it runs once even when another ad is bound meanwhile.
                videoView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        videoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        // The check runs only if the wrapper has a child and contains the logo
                        // view; otherwise isQQVideo keeps its previous value.
                        View mImgLogo = adContainer.findViewById(IdRes.img_logo);
                        if(adContainer.getChildCount()>0 && null != mImgLogo){
                           View qqVideoLayout = adContainer.getChildAt(0);
                            ViewGroup view = (ViewGroup) qqVideoLayout;
                            // The decision rests on whether the runtime class name of the
                            // wrapper's first child contains qq.
                            if (view.getClass().getName().contains("qq")) {
                                isQQVideo = true;
                                String subStyle= adParam.getParam("subStyle");
                                if(TextUtils.equals(subStyle,"2")){
                                   // no extra handling for this sub style
                                }else if(TextUtils.equals(subStyle,"3")){
                                   // no extra handling for this sub style
                                }
                                if (view.getChildCount()>0){
                                    // move the video's image view into the logo's place
                                    for (int i = 0; i < view.getChildCount(); i++) {
                                        View videoView = view.getChildAt(i);
                                        if (videoView instanceof ImageView) {
                                            if (null != videoView.getLayoutParams()) {
                                                ViewGroup.LayoutParams layoutParams = mImgLogo.getLayoutParams();
                                                ViewGroup parent = (ViewGroup) mImgLogo.getParent();
                                                view.removeView(videoView);
                                                parent.removeView(mImgLogo);
                                                parent.addView(videoView,layoutParams);
                                            }
                                        }
                                    }
                                }
                            } else {
                                VivoNativeAgent.this.isQQVideo = false;
                            }
                        }
                    }
                });
                // Recorded only for video ads.
                adParams.put(adParam.getId(), adParam);
                nativeAd.registerView(adContainer, null, bindView, currentVideoView);
            } else {
                nativeAd.registerView(adContainer, null, bindView);
            }
        } else {
            nativeAd.registerView(adContainer, null, bindView);
        }
        // Called after registration on every path that gets past the null check.
        adParam.tryShow();
    }

    public void release(){
        // Does nothing until a video ad has been bound.
        if(videoView!=null){
            videoView.release();
            isQQVideo=false;
        }
    }

    public void pauseVideo() {
        if (videoView != null) {
            LogUtil.d("ad-vv", "VivoNativeAgent videoView onPause");
            videoView.pause();
        }
    }

    public void loadNativeAd(AdParam adParam) {
        LogUtil.d("ad-vv", "VivoNativeAgent loadAD adParam:" + adParam.getId() + " -- getType:" + adParam.getType());
        // Only the first call can be delayed. Example: if init was 1200 ms ago, dis is 1200 and
        // the load runs after 1800 ms. A dis of 3000 or more, or one that is not positive, loads
        // immediately.
        if (firstLoad) {
            LogUtil.i("ad-vv", "VivoNativeAgent It's the first time to loadAD, delay 5s");
            firstLoad = false;
            long dis = System.currentTimeMillis() - VivoSdkInitializer.getInstance().getInitTime();
            if (dis < 3000 && dis > 0) {
                Scheduler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil.i("ad-vv", "VivoNativeAgent 5s gone, loadVivoMsgPlaque");
                        loadVivoAd(adParam);
                    }
                }, 3000 - dis);

                return;
            }
        }
        loadVivoAd(adParam);
    }

    public void resumeVideo() {
        if (videoView != null) {
            LogUtil.d("ad-vv", "VivoNativeAgent videoView onResume isQQVideo="+isQQVideo);
            try{
                // A non-qq video is paused before start, and a qq video is started directly. Any
                // throwable is printed and ignored.
                if(!isQQVideo){
                    videoView.pause();
                }
                videoView.start();
            }catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public void loadVivoAd(AdParam adParam) {
        // Requests with isSplash set to Splash are dropped without any callback to the AdParam.
        if (TextUtils.equals(adParam.getParam("isSplash"), "Splash")) {
            return;
        }
        LogUtil.d("ad-vv", "VivoNativeAgent loadAD adParam.getId:" + adParam.getId() + " -- adParam.getType:" + adParam.getType());
        // The request code comes from adParam.getCode(). Each load gets a fresh AdLoadListener
        // tied to this agent and this request.
        NativeAdParams.Builder builder = new NativeAdParams.Builder(adParam.getCode());
        VivoNativeAd vivoAd = new VivoNativeAd(CoreManager.getInstance2().getActivity(), builder.build(),
                new AdLoadListener(this, adParam));
        vivoAd.loadAd();
    }

}
