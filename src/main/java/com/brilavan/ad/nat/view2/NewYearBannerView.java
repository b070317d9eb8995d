/*
 * Shows a banner-shaped native ad anchored at the bottom with a fixed base height. It carries a
 * title, a description, a call-to-action button, a close button and a 16:9 media box whose
 * creative sits over a background image and a blur overlay drawable. initViews builds and binds
 * the layout and fills the text with fallbacks. The image or media callbacks then layer background
 * first and creative second, and add the logo. Once the view is added to its container, the
 * call-to-action button rocks in an endless rotation; closeAd recycles the background bitmap held
 * in blurBitmap.
 */
package com.brilavan.ad.nat.view2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.core.res.R;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;

public class NewYearBannerView extends ImageNativeAdView {

    /**
     * Static, so it is shared by every instance; it sets both the view height in canShow and the
     * media width in initViews.
     */
    private static int baseHeightDp = 100; // 基准高度(dp)
    private RelativeLayout contentLayout;
    private TextView ctaButton; //按钮
    private RatioFrameLayout mediaContainer; //媒体容器
    private LinearLayout logoContainer; //logo容器
    /**
     * Holds whichever background bitmap was last assigned, either an RGB_565 copy or an
     * asynchronously loaded one, so closeAd can recycle it.
     */
    private Bitmap blurBitmap;
    private ViewGroup rootView;

    public NewYearBannerView(@NonNull Context context, NativeAdData adData) {
        super(context, adData);
    }


    /**
     * Three cases. With a bitmap it adds a background image and a blur overlay, both full size.
     * With no bitmap but an image URL it adds the same two layers empty and fills the background
     * when the load finishes. With neither it only sets a dim colour. Callers add the creative
     * afterwards, so it draws above these layers.
     */
    private void setMediaBackground(FrameLayout mediaContainer, Bitmap bitmap) {
        if (bitmap != null) {
            ImageView bgImg = createBackgroundImage(getContext(), bitmap);
            mediaContainer.addView(bgImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView blurImg = new ImageView(getContext());
            blurImg.setScaleType(ImageView.ScaleType.FIT_XY);
            blurImg.setImageResource(R.drawable.blur);
            mediaContainer.addView(blurImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            String imageUrl = getImageUrl();
            if (!TextUtils.isEmpty(imageUrl)) {
                ImageView bgImg = createBackgroundImage(getContext(), null);
                mediaContainer.addView(bgImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ImageView blurImg = new ImageView(getContext());
                blurImg.setScaleType(ImageView.ScaleType.FIT_XY);
                blurImg.setImageResource(R.drawable.blur);
                mediaContainer.addView(blurImg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                loadImage(imageUrl, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onError(String url, String error) {
                        LogUtil.d("NewYearBannerView", "load bgimg failed: " + error);
                        // A failed load, like a null bitmap below, leaves the empty layers in
                        // place and falls back to a half-transparent black background.
                        mediaContainer.setBackgroundColor(Color.parseColor("#80000000"));
                    }

                    @Override
                    public void onBitmap(String url, Bitmap bitmap) {
                        if (bitmap == null) {
                            LogUtil.d("NewYearBannerView", "load bgimg failed: bitmap is null");
                            mediaContainer.setBackgroundColor(Color.parseColor("#80000000"));
                            return;
                        }

                        LogUtil.d("NewYearBannerView", "load bgimg Success");
                        // Replaces any earlier reference in blurBitmap, so closeAd recycles this
                        // loaded bitmap.
                        blurBitmap = bitmap;

                        bgImg.setImageBitmap(blurBitmap);
                    }
                });
            } else {
                mediaContainer.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }
        LogUtil.d("NewYearBannerView", "setMediaBG end");
    }

    @Override
    protected void initViews() {
        rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.native_newyear_banner, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Bottom gravity keeps the banner content at the bottom edge of this view.
        lp.gravity = Gravity.BOTTOM;
        addView(rootView, lp);
        // The lookups run on this view after addView, so they find views inside rootView.
        contentLayout = findViewById(R.id.dialog_layout);
        ctaButton = findViewById(R.id.dialog_btn);
        TextView titleText = findViewById(R.id.title_text);
        TextView descText = findViewById(R.id.desc_text);
        mediaContainer = findViewById(R.id.fl_mediaViewContainer);
        ImageView closeButton = findViewById(R.id.close_view);
        //设置logo层级
        logoContainer = new LinearLayout(getContext());
        logoContainer.setOrientation(LinearLayout.HORIZONTAL);
        // The id lets the binder locate the logo container through setLogoLayoutId; the rules pin
        // it to the content's bottom-right corner.
        logoContainer.setId(R.id.logo_view);
        RelativeLayout.LayoutParams logolay = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        logolay.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        logolay.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        contentLayout.addView(logoContainer,logolay);
        NativeViewBinder adLayoutInfo = new NativeViewBinder(rootView);
        adLayoutInfo.setCallToActionId(R.id.dialog_btn);
        adLayoutInfo.setMediaViewId(R.id.fl_mediaViewContainer);
        adLayoutInfo.setLogoLayoutId(R.id.logo_view);
        adLayoutInfo.setTitleId(R.id.title_text);
        adLayoutInfo.setDescId(R.id.desc_text);
        this.adLayoutInfo = adLayoutInfo;

        ViewGroup.LayoutParams params = mediaContainer.getLayoutParams();
        int baseHeightPixel = DensityUtil.dip2px(getContext(), baseHeightDp);
        // Gives a 16:9 box relative to the base height; multiplying before dividing limits integer
        // truncation. Example: at density 3, 100dp is 300px, so width=16*300/9=533.
        params.width = 16 * baseHeightPixel / 9;
        mediaContainer.setLayoutParams(params);

        mediaViews.add(contentLayout);
        mediaViews.add(mediaContainer);
        mediaViews.add(ctaButton);
        mediaViews.add(titleText);

        String desc = "";
        if (!TextUtils.isEmpty(adData.getDesc())) {
            desc = adData.getDesc();
        }
        if (!TextUtils.isEmpty(desc)) {
            descText.setText(desc);
        } else {
            // INVISIBLE rather than GONE keeps the description's space, so the layout does not
            // shift when it is empty.
            descText.setVisibility(View.INVISIBLE);
        }
        String buttonTxt = adData.getButtonText();
        if (!TextUtils.isEmpty(buttonTxt)) {
            ctaButton.setText(buttonTxt);
        } else {
            // A fallback label is used when the ad supplies no button text; the title below falls
            // back the same way.
            ctaButton.setText("点击查看");
        }
        String title = adData.getTitle();
        titleText.setText(!TextUtils.isEmpty(title) ? title : "猜你喜欢");
        // 拦截点击，防止穿透
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        setDownloadListener(ctaButton);
    }


    @Override
    protected boolean canShow() {
        // Always shows, at full width with the base height converted to pixels.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getContext(), baseHeightDp));
        setLayoutParams(lp);
        return true;
    }


    @Override
    public void closeAd() {
        // The parent close runs first; the isRecycled check avoids recycling twice, and nulling
        // drops the reference.
        super.closeAd();
        if (blurBitmap != null && !blurBitmap.isRecycled()) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
    }

    @Override
    protected void addToContainer(AdInfo adInfo, String layerName) {
        // After the parent adds the view, the button rotates between 0, 15 and -15 degrees three
        // times per one-second cycle, repeating forever. The set is kept in the inherited animator
        // field.
        super.addToContainer(adInfo, layerName);

        AnimatorSet as = new AnimatorSet();
        ObjectAnimator animator = ObjectAnimator.ofFloat(ctaButton, "rotation", 0.0F, 15.0F, 0.0F, -15.0F, 0.0F, 15.0F, 0.0F, -15.0F, 0.0F, 15.0F, 0.0F, -15.0F, 0.0F);
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        as.setDuration(1000L);
        as.play(animator);
        this.animator = as;
        as.start();

    }

    @Override
    protected void setDownloadListener(TextView ctaButton) {
        adData.setDownloadListener(new NativeData.DownloadListener() {
        });
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setId(R.id.img_big);

        int actualWidth = bitmap.getWidth();
        int actualHeight = bitmap.getHeight();

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,-1);
        lp.gravity = Gravity.CENTER;
        //小尺寸方图按原尺寸显示
        if (actualWidth == actualHeight && (actualWidth < 150 || actualHeight < 150)) {
            lp.width = actualWidth;
            lp.height = actualHeight;
        }

        // The background gets a mutable RGB_565 copy rather than the original bitmap. The
        // background is set before the creative is added so the creative draws on top, and the
        // logo comes last.
        blurBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        setMediaBackground(mediaContainer, blurBitmap);
        mediaContainer.addView(imageView, lp);
        setAdLogo(logoContainer);
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-1,-1);
        // The ad's own image bitmap becomes the background; a null value makes setMediaBackground
        // fall back to loading the URL or to the dim colour.
        setMediaBackground(mediaContainer, adData.getImageBitmap());
        mediaContainer.addView(mediaView, lp);
        setAdLogo(logoContainer);
    }

    @Override
    protected String getAdType() {
        // Always reports "banner", unlike NativeYuansView, which returns the ad's open type.
        return "banner";
    }
}
