package com.brilavan.ad.nat.binder;

import android.view.View;

import com.brilavan.ad.nat.NativeBinding;

/**
 * Names the views of a native ad layout: its root and the ids of the media container, logo, title,
 * description, icon and call-to-action button.
 */
public class NativeViewBinder {
    /**
     * Made once from the root, so every getBinding call returns the same binding.
     */
    private final NativeBinding binding;
    /**
     * An id left unset stays 0, which no resource id uses, so each view is optional.
     */
    private int mediaViewId;
    private int logoLayoutId;
    private int titleId;
    private int descId;
    private int iconId;
    private int callToActionId;

    /**
     * The root must hold every view whose id is set below.
     */
    public NativeViewBinder(View root) {
        this.binding = new NativeBinding(root);
    }

    public NativeBinding getBinding() {
        return binding;
    }

    public void setMediaViewId(int id) {
        this.mediaViewId = id;
    }

    public void setLogoLayoutId(int id) {
        this.logoLayoutId = id;
    }

    public void setTitleId(int id) {
        this.titleId = id;
    }

    public void setDescId(int id) {
        this.descId = id;
    }

    public void setIconId(int id) {
        this.iconId = id;
    }

    public void setCallToActionId(int id) {
        this.callToActionId = id;
    }
}
