package com.brilavan.ad.nat;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.AdParam;

import java.util.List;

/**
 * A loaded native ad as the coordinator and the game see it: its AdParam, texts, images and media
 * view. The ad network's agent fills a NativeAdData.
 */
public abstract class NativeData {
    protected final AdParam adParam;
    protected String title;
    protected String iconUrl;
    protected List<String> imageUrls;
    protected Bitmap imageBitmap;
    protected String renderType;

    /**
     * The AdParam cannot change after construction.
     */
    protected NativeData(AdParam adParam) {
        this.adParam = adParam;
    }

    public AdParam getAdParam() {
        return adParam;
    }

    public String getTitle() {
        return title;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * The list as set, possibly null; NativeAdData.getMainImageUrl guards the empty case.
     */
    public List<String> getImageList() {
        return imageUrls;
    }

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    /**
     * Kept apart from the image URLs, so a decoded bitmap and its URL may both be set.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.imageBitmap = bitmap;
    }

    /**
     * "model" for template (express) ads, whose view is drawn by the ad network.
     */
    public String getRenderType() {
        return renderType;
    }

    /**
     * Null for plain image ads, which have no media view.
     */
    public abstract View getMediaView();

    /**
     * Told of download progress of an app the ad installs; the views need no callbacks from it.
     */
    public interface DownloadListener {
    }

    /**
     * Video events of the ad's media view.
     */
    public interface VideoAdListener {
        void onVideoLoad();

        void onVideoAdStartPlay();

        void onVideoAdContinuePlay();

        void onVideoAdPaused();

        void onVideoAdComplete();

        void onVideoAdError(int code, String msg);
    }

    /**
     * Binds the ad network's ad to the view a binding holds, with the views that take clicks.
     */
    public interface BindCallback {
        void bindViews(NativeBinding binding, List<View> clickViews, FrameLayout.LayoutParams params);
    }

    /**
     * Told of the same binding, click views and layout params as the BindCallback, right after it
     * in registerView.
     */
    public interface ContainerListener {
        void onContainer(NativeBinding binding, List<View> clickViews, FrameLayout.LayoutParams params);
    }

    /**
     * Told of a whole group of views instead of a single binding; layout params may be null.
     */
    public interface GroupListener {
        void onGroup(ViewGroup group, List<View> clickViews, FrameLayout.LayoutParams params);
    }
}
