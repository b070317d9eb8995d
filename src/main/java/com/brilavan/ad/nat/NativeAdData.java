package com.brilavan.ad.nat;

import android.app.Application;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brilavan.ad.common.AdParam;

import java.util.List;

/**
 * A native ad as an agent fills it: the network's response or template view, texts, images, and the
 * callbacks that register a shown view with the network.
 */
public class NativeAdData extends NativeData {
    private final Application application;
    private String desc;
    private String buttonText;
    private String materialType;
    private Object nativeResponse;
    private View videoView;
    private View nativeView;
    private Bitmap adMarkBitmap;
    private VideoAdListener videoAdListener;
    private DownloadListener downloadListener;
    private BindCallback bindCallback;
    private ContainerListener containerListener;
    private GroupListener groupListener;

    /**
     * The AdParam is the one the coordinator requested, fixed for the data's life.
     */
    public NativeAdData(Application application, AdParam adParam) {
        super(adParam);
        this.application = application;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setImageUrls(List<String> imageUrls) {
        this.imageUrls = imageUrls;
    }

    /**
     * The first image, or null when there is none.
     */
    public String getMainImageUrl() {
        return imageUrls != null && !imageUrls.isEmpty() ? imageUrls.get(0) : null;
    }

    /**
     * The ad's source label; the networks here give none.
     */
    public String getSource() {
        return null;
    }

    public String getMaterialType() {
        return materialType;
    }

    public void setMaterialType(String materialType) {
        this.materialType = materialType;
    }

    /**
     * Stores the render type that getRenderType returns: "model" marks a template ad drawn by the
     * network.
     */
    public void setType(String type) {
        this.renderType = type;
    }

    public Object getNativeResponse() {
        return nativeResponse;
    }

    public void setNativeResponse(Object nativeResponse) {
        this.nativeResponse = nativeResponse;
    }

    public View getVideoView() {
        return videoView;
    }

    public void setVideoView(View videoView) {
        this.videoView = videoView;
    }

    public void setNativeView(View nativeView) {
        this.nativeView = nativeView;
    }

    /**
     * The template view for template ads, else the video view; null for image ads.
     */
    @Override
    public View getMediaView() {
        // A template view wins over a video view when an agent sets both.
        return nativeView != null ? nativeView : videoView;
    }

    /**
     * The ad network's mark ("AD" logo).
     */
    public Bitmap getLogo() {
        return adMarkBitmap;
    }

    public void setAdMarkBitmap(Bitmap bitmap) {
        this.adMarkBitmap = bitmap;
    }

    public VideoAdListener getVideoAdListener() {
        return videoAdListener;
    }

    public void setDownloadListener(DownloadListener listener) {
        this.downloadListener = listener;
    }

    public void setBindCallback(BindCallback callback) {
        this.bindCallback = callback;
    }

    public void setContainerListener(ContainerListener listener) {
        this.containerListener = listener;
    }

    public void setGroupListener(GroupListener listener) {
        this.groupListener = listener;
    }

    /**
     * Hands the shown view and its click views to the network's bind and container callbacks.
     */
    public void registerView(NativeBinding binding, List<View> clickViews, FrameLayout.LayoutParams params) {
        if (bindCallback != null) {
            bindCallback.bindViews(binding, clickViews, params);
        }
        if (containerListener != null) {
            containerListener.onContainer(binding, clickViews, params);
        }
    }

    /**
     * Only the group listener hears this. Layout params that are not FrameLayout params reach it
     * as null.
     */
    public void registerViewGroup(ViewGroup group, List<View> clickViews, ViewGroup.LayoutParams params) {
        if (groupListener != null) {
            groupListener.onGroup(group, clickViews, params instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) params : null);
        }
    }

    /**
     * Drops every callback the agent set, so the data no longer refers to the network's listeners
     * and later register calls have no effect. Texts, images and views stay.
     */
    public void release() {
        bindCallback = null;
        containerListener = null;
        groupListener = null;
        downloadListener = null;
        videoAdListener = null;
    }
}
