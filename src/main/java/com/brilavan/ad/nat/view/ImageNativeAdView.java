/*
 * Adds image handling to the base native ad view. setAdResources uses the ad data's media view if
 * it has one, else its bitmap, else loads the first usable image URL asynchronously. Once
 * resources are ready it registers the layout binding with the ad data and calls addToContainer,
 * which marks the ad as started and shown before adding the view to the given AdInfo or to the
 * coordinator's layout. A missing URL or failed load is reported as open failure -12 or -13 for
 * ordinary ads, or as a LOADFAIL track for ads whose id is -1. Helpers build the background image,
 * read the xdelay parameter and add the source and logo row.
 */
package com.brilavan.ad.nat.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeBinding;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;

import java.util.List;

public abstract class ImageNativeAdView extends AbstractNativeAdView {

    public ImageNativeAdView(@NonNull Context context, NativeAdData adData) {
        this(context, null, adData);
    }

    public ImageNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, NativeAdData adData) {
        this(context, attrs, 0, adData);
    }


    public ImageNativeAdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, NativeAdData adData) {
        super(context, attrs, defStyleAttr, adData);
    }

    /**
     * @param adInfo   广告容器
     * @param viewType 视图类型
     */
    protected void addToContainer(AdInfo adInfo, String viewType) {
        // Start and showing marks precede the view being added; ads with id -1 record a SELFSHOW
        // track instead of calling tryShow.
        if (adObject != null) {
            adObject.onAdStart();
            adObject.markShowing();
            if (adObject.getId() != -1) {
                adObject.tryShow();
            } else {
                AdParam.reportTrack(adObject.getParam("adAgentName"), AdParam.AdStatus.SELFSHOW, adObject.getCode());
            }
        }
        try {
            // Without an AdInfo the view goes to the coordinator's shared layout; an add failure
            // is only logged, after the ad was already marked as showing.
            if (adInfo != null) {
                adInfo.addView(this, viewType);
            } else {
                AdSdkCoordinator.getSharedInstance().addViewToLayout(this, viewType);
            }

        } catch (Exception e) {
            LogUtil.error("ad-manager", "addAdView() -- add View error", e);
        }
    }

    /**
     * Tagged bgImage; with no bitmap it falls back to a half-transparent black background.
     */
    protected ImageView createBackgroundImage(Context context, Bitmap bitmap) {
        ImageView iv_bg = new ImageView(context);
        iv_bg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv_bg.setTag("bgImage");
        if (bitmap != null) {
            iv_bg.setImageBitmap(bitmap);
        } else {
            iv_bg.setBackgroundColor(Color.parseColor("#80000000"));
        }
        return iv_bg;
    }

    /**
     * Negative values fall back to 1000, so -1 gives 1000 while 0 stays 0.
     */
    protected int getXDelay(AdParam adObject) {
        int xdelay = adObject.getIntParam("xdelay");
        if (xdelay < 0) {
            return 1000;
        }
        return xdelay;
    }

    protected void loadImage(String url, ImageLoader.ImageLoadListener mListener) {
        ImageLoader.instance().loadBitmap(getContext(), url, mListener);
    }

    /**
     * Returns the first non-empty entry of the image list, then the main image URL if there is
     * none; null when there is no ad data.
     */
    protected String getImageUrl() {
        String imgUrl = null;
        if (adData != null) {
            List<String> url_imgs = adData.getImageList();
            if (url_imgs != null && url_imgs.size() > 0) {
                for (String value : url_imgs) {
                    if (!TextUtils.isEmpty(value)) {
                        imgUrl = value;
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(imgUrl)) {
                imgUrl = adData.getMainImageUrl();
            }
        }
        return imgUrl;
    }

    /**
     * Registers through both registerView and registerViewGroup, each in its own try, so a failure
     * of one, including a layout-params cast error, does not block the other.
     */
    protected void registerNativeView(NativeBinding binding) {
        try {
            adData.registerView(binding, mediaViews, (FrameLayout.LayoutParams) binding.getView().getLayoutParams());
        } catch (Exception e) {
            LogUtil.error("ad-manager", "registerView() -- new registerView error", e);
        }
        try {
            adData.registerViewGroup((ViewGroup) binding.getView(), mediaViews, binding.getView().getLayoutParams());
        } catch (Exception e) {
            LogUtil.error("ad-manager", "registerView() -- old registerView error", e);
        }
    }

    @Override
    protected void setAdResources(final AdInfo adInfo) {
        View mvView = adData.getMediaView();
        if (mvView != null) {
            // A view can have only one parent, so the media view is detached from any earlier
            // parent before the subclass adds it.
            if (mvView.getParent() != null) {
                ((ViewGroup) mvView.getParent()).removeView(mvView);
            }
            resourcesReady = true;
            setMediaViewParams(mvView);
        } else {
            String imgUrl = getImageUrl();
            // A bitmap already held by the ad data is used directly; otherwise the URL decides
            // between loading and failing.
            if (adData.getImageBitmap() != null) {
                resourcesReady = true;
                setImageViewParams(adData.getImageBitmap());
            } else {
                //有地址没有bitmap，获取
                if (!TextUtils.isEmpty(imgUrl)) {
                    // The load is asynchronous: registration and addToContainer happen in
                    // onBitmap, not in the code after this branch.
                    loadImage(imgUrl, new ImageLoader.ImageLoadListener() {

                        @Override
                        public void onBitmap(String url, Bitmap bitmap) {
                            // A view closed while its image loaded has nothing left to show.
                            if (adObject == null) {
                                return;
                            }
                            if (bitmap != null) {
                                adData.setImageBitmap(bitmap);
                                resourcesReady = true;
                                setImageViewParams(bitmap);

                                if (adLayoutInfo != null) {
                                    registerNativeView(adLayoutInfo.getBinding());
                                }
                                //通知获取成功，将view通知到容器
                                addToContainer(adInfo, getAdType());
                            } else {
                                // A null bitmap always reports open failure -13, without the id -1
                                // branch used in onError.
                                adObject.reportOpenFail("-13", "image url is null", "", "");
                            }
                        }

                        @Override
                        public void onError(String url, String failMsg) {
                            if (adObject == null) {
                                return;
                            }
                            // Params with id -1 get a LOADFAIL track instead of an open failure.
                            if (adObject.getId() != -1) {
                                adObject.reportOpenFail("-13", failMsg, "", "");
                            } else {
                                AdParam.reportTrack(adObject.getParam("adAgentName"), AdParam.AdStatus.LOADFAIL, adObject.getCode());
                            }
                        }
                    });
                } else {
                    if (adObject.getId() != -1) {
                        adObject.reportOpenFail("-12", "image url is null", "", "");
                    } else {
                        AdParam.reportTrack(adObject.getParam("adAgentName"), AdParam.AdStatus.LOADFAIL, adObject.getCode());
                    }
                }
                // Returning here keeps the synchronous register and add below from running before
                // the image exists.
                return;
            }

        }
        //已有媒体视图或bitmap
        if (resourcesReady) {
            if (adLayoutInfo != null) {
                registerNativeView(adLayoutInfo.getBinding());
            }
            addToContainer(adInfo, getAdType());
        }
    }


    protected void setDownloadListener(TextView tv_download) {
        adData.setDownloadListener(new NativeData.DownloadListener() {
        });
    }

    protected void setAdLogo(LinearLayout parentView) {
        if (adData == null) {
            return;
        }

        // The source label is added only when the ad data names a source.
        if (!TextUtils.isEmpty(adData.getSource())) {
            TextView mSource = new TextView(getContext());
            mSource.setId(IdRes.tv_source);
            mSource.setBackgroundColor(Color.parseColor("#80000000"));
            mSource.setText(adData.getSource());
            int padding = DensityUtil.dip2px(getContext(), 5);
            mSource.setPadding(padding, 0, padding, 0);
            mSource.setGravity(Gravity.CENTER);
            mSource.setTextColor(Color.WHITE);
            mSource.setTextSize(10);
            mSource.setText(adData.getSource());
            parentView.addView(mSource, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        int marginLeft = 10;

        int image_Height = DensityUtil.dip2px(getContext(), 15);
        ImageView ivLogo = new ImageView(getContext());
        int widthInt = 0;
        if (adData.getLogo() != null) {
            // Keeps the logo's aspect ratio at 15dp height: a 120x40 logo with a 45px height at
            // density 3 gets 120 * 45 / 40 = 135px width, using integer division.
            widthInt = adData.getLogo().getWidth() * image_Height / adData.getLogo().getHeight();
            ivLogo.setImageBitmap(adData.getLogo());
        } else {
            // Without a logo bitmap, a bundled drawable 30dp wide is used.
            widthInt = DensityUtil.dip2px(getContext(), 30);
            ivLogo.setImageResource(DrawableRes.bg_guanggao_vigame);
        }
        ivLogo.setId(IdRes.img_logo);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(widthInt, DensityUtil.dip2px(getContext(), 15));
        layoutParams.leftMargin = DensityUtil.dip2px(getContext(), marginLeft);
        parentView.addView(ivLogo, layoutParams);
    }

}
