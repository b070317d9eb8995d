/*
 * Builds a full-screen dialog-style ad: a centred card over a half-transparent dark backdrop, in
 * one of two layouts chosen by sub-style. `initViews` inflates the card, binds its title,
 * description, call-to-action, media and logo views, and hides the close button. Either
 * `setImageViewParams` (given a `Bitmap`) or `setMediaViewParams` (given a `View`) fills the media
 * frame. Each stacks a background image with a blur overlay, then the media, then the ad logo.
 * `addToContainer` shows the close button, at once or after the delay from `getXDelay`, and starts
 * an endless pulse on the button area. `closeAd` recycles the background bitmap this view owns.
 */
package com.brilavan.ad.nat.view2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.utils.LogUtil;

import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import app.res.ids.AppLayouts;

public class PlaqueAdView extends ImageNativeAdView {
    /**
     * Hidden in `initViews` and made visible in `addToContainer`.
     */
    private ImageView closeView;
    /**
     * Built in code rather than inflated, and given the same id the binder is told to use for the
     * logo layout.
     */
    private LinearLayout logoContainer;
    private View dialogView;
    /**
     * Either a private copy made in `setImageViewParams` or a bitmap loaded from the image URL; it
     * is recycled in `closeAd`.
     */
    private Bitmap backgroundBitmap;
    private TextView titleView, descView, ctaView;
    private RatioFrameLayout mediaContainer;
    private int layoutResId, styleCode;

    public PlaqueAdView(@NonNull Context context, @NonNull NativeAdData adData) {
        super(context, adData);
    }

    /**
     * Chooses the layout from the sub-style and inflates it into a centred, full-width,
     * wrap-height frame. Any value other than 16 or 17 is coerced to 16, and that value is written
     * back into the ad parameters. For example, sub-style 18 ends up as "16" with the style-16
     * layout.
     */
    private void initLayout() {
        styleCode = adObject.getSubStyle();
        switch (styleCode) {
            case 16:
                layoutResId = AppLayouts.native_plaque_dialog16;
                break;
            case 17:
                layoutResId = AppLayouts.native_plaque_dialog17;
                break;
            default:
                styleCode = 16;
                adObject.putParam("subStyle", String.valueOf(styleCode));
                layoutResId = AppLayouts.native_plaque_dialog16;
                break;
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        addView(LayoutInflater.from(getContext()).inflate(layoutResId, null), params);
        // `#80000000` is black at about half alpha, dimming whatever lies behind the dialog.
        setBackgroundColor(Color.parseColor("#80000000"));
    }

    /**
     * Layers the media frame's background. With a `Bitmap`, it stacks that image plus the blur
     * drawable. With no `Bitmap` but an image URL, it adds an empty image view and the blur at
     * once, then fills the image when loading finishes. With neither, or when loading fails, it
     * uses a flat half-transparent black.
     */
    private void setMediaBackground(final RatioFrameLayout container, Bitmap bitmap) {
        if (bitmap != null) {
            ImageView bgView = createBackgroundImage(getContext(), bitmap);
            container.addView(bgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            ImageView blurView = new ImageView(getContext());
            blurView.setScaleType(ImageView.ScaleType.FIT_XY);
            blurView.setImageResource(DrawableRes.blur);
            container.addView(blurView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            final String imageUrl = getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                final ImageView bgView = createBackgroundImage(getContext(), null);
                // The background and blur are added before loading starts, so they stay beneath
                // whatever the caller adds after this method returns.
                container.addView(bgView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                ImageView blurView = new ImageView(getContext());
                blurView.setScaleType(ImageView.ScaleType.FIT_XY);
                blurView.setImageResource(DrawableRes.blur);
                container.addView(blurView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                loadImage(imageUrl, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onBitmap(String url, Bitmap bitmap) {
                        if (bitmap == null) {
                            LogUtil.d("NewYearPlaqueView", "load bgimg failed: bitmap is null");
                            container.setBackgroundColor(Color.parseColor("#80000000"));
                            return;
                        }
                        LogUtil.d("NewYearPlaqueView", "load bgimg Success");
                        // Keeping the loaded bitmap lets `closeAd` recycle it later.
                        backgroundBitmap = bitmap;
                        bgView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onError(String url, String reason) {
                        LogUtil.d("NewYearPlaqueView", "load bgimg failed: " + reason);
                        container.setBackgroundColor(Color.parseColor("#80000000"));
                    }
                });
            } else {
                container.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }
        LogUtil.d("NewYearPlaqueView", "setMediaBG end");
    }

    // Splits a four-character label over two lines for style 16
    private String formatText(String txt) {
        // For example, a four-character label "ABCD" becomes "AB", a newline, then "CD" under
        // style 16; style 17 and other lengths are returned unchanged.
        if (!TextUtils.isEmpty(txt) && txt.length() == 4 && styleCode == 16) {
            return txt.substring(0, 2) + "\n" + txt.substring(2);
        }
        return txt;
    }

    private void setViewListener(TextView ctaView) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        adData.setDownloadListener(new NativeData.DownloadListener() {
        });
        // Stretches the inner `constraintLayout` to at least the dialog's measured size. The
        // listener stays attached until a layout pass finds it no smaller in either dimension. For
        // example, with a 600×800 dialog and a 600×700 inner layout, the size is set to 600×800;
        // the next pass matches, and the listener removes itself.
        dialogView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int dialogW = dialogView.getWidth();
                int dialogH = dialogView.getHeight();
                View constraintLayout = dialogView.findViewById(IdRes.constraintLayout);
                // constraintLayout's own params, so the dialog keeps its margins and gravity.
                ViewGroup.LayoutParams lp = constraintLayout.getLayoutParams();
                int ccW = constraintLayout.getWidth();
                int ccH = constraintLayout.getHeight();
                if (ccW < dialogW || ccH < dialogH) {
                    lp.width = dialogW;
                    lp.height = dialogH;
                    constraintLayout.setLayoutParams(lp);
                } else {
                    dialogView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    @Override
    protected void initViews() {
        // The layout must be inflated first, because every `findViewById` below looks inside it.
        initLayout();

        dialogView = findViewById(IdRes.dialog_layout);
        // The binder is given the ids of the call-to-action, media frame, logo, title and
        // description inside the dialog card, and is stored as this view's layout info.
        NativeViewBinder binder = new NativeViewBinder(dialogView);
        binder.setCallToActionId(IdRes.dialog_btn);
        binder.setMediaViewId(IdRes.fl_mediaViewContainer);
        binder.setLogoLayoutId(IdRes.logo_view);
        binder.setTitleId(IdRes.title_text);
        binder.setDescId(IdRes.desc_text);
        this.adLayoutInfo = binder;
        closeView = findViewById(IdRes.close_view);
        logoContainer = new LinearLayout(getContext());
        titleView = findViewById(IdRes.title_text);
        mediaContainer = findViewById(IdRes.fl_mediaViewContainer);
        descView = findViewById(IdRes.desc_text);
        ctaView = findViewById(IdRes.dialog_btn);
        logoContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The binder's logo id matches this view only once it has been added to the media frame in
        // `setImageViewParams` or `setMediaViewParams`.
        logoContainer.setId(IdRes.logo_view);
        mediaViews.add(dialogView);
        mediaViews.add(mediaContainer);
        mediaViews.add(ctaView);

        String desc = "";
        if (!TextUtils.isEmpty(adData.getDesc())) {
            desc = adData.getDesc();
        }
        if (!TextUtils.isEmpty(desc)) {
            descView.setText(desc);
        } else {
            // `INVISIBLE`, not `GONE`, so the card keeps the description's space and its layout
            // does not shift.
            descView.setVisibility(INVISIBLE);
        }
        String ctaText = adData.getButtonText();
        if (!TextUtils.isEmpty(ctaText)) {
            ctaText = formatText(ctaText);
        } else {
            // The fallback label is four characters long, so under style 16 it is also split over
            // two lines.
            ctaText = formatText("点击查看");
        }
        ctaView.setText(ctaText);
        // The title view may be absent from the inflated layout. Only when it is present does it
        // get text (the ad title, or a fixed fallback) and a place in `mediaViews`.
        if (titleView != null) {
            String title = "猜你喜欢";
            if (!TextUtils.isEmpty(adData.getTitle())) {
                title = adData.getTitle();
            }
            titleView.setText(title);
            mediaViews.add(titleView);
        }
        setViewListener(ctaView);
        // The close button starts hidden; `addToContainer` decides when it appears.
        closeView.setVisibility(INVISIBLE);
    }

    @Override
    protected boolean canShow() {
        // Always allows showing, and first makes this view fill its parent, centred, so the dark
        // backdrop covers the whole area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        setLayoutParams(params);
        return true;
    }

    @Override
    public void closeAd() {
        // The base close runs first, then the owned background bitmap is recycled once and the
        // reference cleared, so a second call does nothing.
        super.closeAd();
        if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    @Override
    protected void addToContainer(AdInfo adInfo, String viewType) {
        super.addToContainer(adInfo, viewType);
        // A positive delay is passed to `postDelayed` as milliseconds. The `Handler` is bound to
        // the calling thread's looper, so the button is revealed on that thread.
        int xDelay = getXDelay(adObject);
        if (xDelay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeView.setVisibility(VISIBLE);
                }
            }, xDelay);
        } else {
            closeView.setVisibility(VISIBLE);
        }
        View btnLayout = dialogView.findViewById(IdRes.btn_layout);
        AnimatorSet animatorSet = new AnimatorSet();
        // Scale goes 1.0 to 0.8 and back to 1.0 on both axes over 1000 ms, repeating without end.
        // The set is kept in the `animator` field.
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(btnLayout, "scaleX", 1.0f, 0.8f, 1.0f);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(btnLayout, "scaleY", 1.0f, 0.8f, 1.0f);
        animatorX.setRepeatCount(ValueAnimator.INFINITE);
        animatorY.setRepeatCount(ValueAnimator.INFINITE);
        animatorSet.setDuration(1000);
        animatorSet.play(animatorX).with(animatorY);
        animator = animatorSet;
        animator.start();
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView mediaView = new ImageView(getContext());
        mediaView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mediaView.setImageBitmap(bitmap);
        mediaView.setId(IdRes.img_big);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;

        // The background uses its own RGB_565 mutable copy, so recycling it in `closeAd` leaves
        // the displayed bitmap untouched; it also takes half the memory of ARGB_8888, but drops
        // alpha.
        backgroundBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        setMediaBackground(mediaContainer, backgroundBitmap);
        // Frame children draw in the order added: background and blur first, then the image, then
        // the logo on top.
        this.mediaContainer.addView(mediaView, params);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        this.mediaContainer.addView(logoContainer, logoParams);
        setAdLogo(logoContainer);
    }

    @Override
    protected void setMediaViewParams(View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        float ratio = 1.6f;
        mediaContainer.setRatio(ratio);
        LogUtil.d("NewYearPlaqueView", "createView has mediaView, ratio=" + ratio);
        setMediaBackground(mediaContainer, adData.getImageBitmap());
        // A `ConstraintLayout` is added with its own layout params; any other view is stretched to
        // fill the frame and centred.
        if (view instanceof ConstraintLayout) {
            mediaContainer.addView(view);
        } else {
            mediaContainer.addView(view, params);
        }
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        logoParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        mediaContainer.addView(logoContainer, logoParams);
        setAdLogo(logoContainer);
    }

    @Override
    protected String getAdType() {
        return "plaque";
    }
}
