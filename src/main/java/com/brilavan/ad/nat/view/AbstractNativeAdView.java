/*
 * Base FrameLayout for native ad views, holding the ad data, its AdParam and the view's display
 * state. The constructor calls initViews only when the data and its AdParam are present; showAd
 * rejects a view that already has a parent and otherwise lets the subclass check canShow and load
 * resources. closeAd runs four independent steps, each in its own try block: cancel the animator,
 * remove children and detach from the parent, notify the listener and report tracking, then
 * release the data and clear references, so a failure in one step does not skip the rest.
 */
package com.brilavan.ad.nat.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.core.common.toast.ScreenUtils;
import com.brilavan.core.common.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractNativeAdView extends FrameLayout implements NativeAdView {
    protected NativeAdData adData; //原始返回对象
    protected AdParam adObject;
    protected Bitmap bitmap;
    /**
     * Media views passed to the ad data when a subclass registers its binding; cleared on close.
     */
    protected List<View> mediaViews = new ArrayList<>();
    /**
     * Set by subclasses once a media view or bitmap is available.
     */
    protected boolean resourcesReady;
    protected Animator animator;
    protected NativeViewBinder adLayoutInfo;
    protected abstract boolean canShow();

    protected abstract void initViews();

    /**
     * 获取添加到容器时使用的视图类型
     */
    protected abstract String getAdType();

    protected abstract void setAdResources(final AdInfo adInfo);

    protected abstract void setImageViewParams(Bitmap image);

    protected abstract void setMediaViewParams(View image);

    protected OnCloseListener closeListener;

    @Override
    public void setOnCloseListener(OnCloseListener listener) {
        this.closeListener = listener;
    }

    public AbstractNativeAdView(@NonNull Context context, NativeAdData adData) {
        this(context, null, adData);
    }

    public AbstractNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, NativeAdData adData) {
        this(context, attrs, 0, adData);

    }

    /**
     * initViews runs during construction, before any subclass field initializers, so overrides
     * must not depend on subclass fields.
     */
    public AbstractNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, NativeAdData adData) {
        super(context, attrs, defStyleAttr);
        this.adData = adData;
        if (adData != null && adData.getAdParam() != null) {
            this.adData = adData;
            this.adObject = adData.getAdParam();
            initViews();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }


    @Override
    public void showAd(AdInfo adInfo) {
        // A view that already has a parent cannot be added to a container again, so the show is
        // refused with code -10.
        if (getParent() != null) {
            LogUtil.warn("IBaseNativeView", "不知道从哪里来的parent：" + this);
            adObject.reportOpenFail("-10", "Please check that the view has a parent view", "", "");
            return;
        }
        if (canShow()) {
            setAdResources(adInfo);
        }

    }

    @Override
    public void closeAd() {
        try {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        } catch (Exception e) {
            LogUtil.error("ad-manager", "closeAd() -- animator.cancel", e);
        }
        //删除视图
        try {
            removeAllViews();
            ScreenUtils.removeFromParent(this);
            mediaViews.clear();
        } catch (Exception e) {
            LogUtil.error("ad-manager", "closeAd() -- removeView error", e);
        }

        try {
            //通知广告关闭
            if (closeListener != null) {
                closeListener.onClose();
            }
            if (adObject != null) {
                // Params with id -1, as the native splash path builds them, record load success,
                // show and close through reportTrack in that order; other ads call onOpenSuccess.
                if (adObject.getId() != -1) {
                    adObject.onOpenSuccess();
                } else {
                    AdParam.reportTrack(adObject.getParam("adAgentName"), AdParam.AdStatus.LOADSUCC, adObject.getCode());
                    AdParam.reportTrack(adObject.getParam("adAgentName"), AdParam.AdStatus.SHOW, adObject.getCode());
                    AdParam.reportTrack(adObject.getParam("adAgentName"), AdParam.AdStatus.CLOSE, adObject.getCode());
                }
                adObject.close();
            }
        } catch (Exception e) {
            LogUtil.error("ad-manager", "closeAd() -- close callback error", e);
        }

        try {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap = null;
            }
            if (adData != null) {
                adData.release();
                adData = null;
            }
            closeListener = null;
            adLayoutInfo = null;
            // Clearing adObject also makes the image load callbacks in ImageNativeAdView return
            // early if they arrive after close.
            adObject = null;
        } catch (Exception e) {
            LogUtil.error("ad-manager", "closeAd() -- clean error", e);
        }
    }

    @Override
    public void onClick() {
    }
}
