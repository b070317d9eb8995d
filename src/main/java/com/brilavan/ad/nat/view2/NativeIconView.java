/*
 * Shows a native ad as a small floating icon placed at pixel coordinates taken from the ad params.
 * initViews builds an empty root FrameLayout, a media container and a logo row, and registers
 * their ids in a NativeViewBinder. canShow then reads the x, y, width and height params, fills the
 * root with the media area, logo row, a GIF border overlay and a close button, and sizes and
 * positions this view. The setImageViewParams and setMediaViewParams overrides put the loaded
 * creative inside the media container.
 */
package com.brilavan.ad.nat.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.res.R;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.toast.DensityUtil;

import pl.droidsonroids.gif.GifImageView;

public class NativeIconView extends ImageNativeAdView {

    /**
     * Single child of this view that holds every icon element; in this FrameLayout, children added
     * later are drawn above earlier ones.
     */
    private FrameLayout rootLayout;
    private RatioFrameLayout mediaContainer;
    private LinearLayout logoLayout;

    public NativeIconView(@NonNull Context context, @NonNull NativeAdData ad) {
        super(context, ad);

    }

    @Override
    protected void initViews() {
        rootLayout = new FrameLayout(getContext());
        mediaContainer = new RatioFrameLayout(getContext());
        logoLayout = new LinearLayout(getContext());
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootLayout.setId(R.id.dialog_layout);
        mediaContainer.setId(R.id.fl_mediaViewContainer);
        logoLayout.setId(R.id.logo_view);

        // rootLayout is both this view's only child and the entry registered in the inherited
        // mediaViews list.
        addView(rootLayout);
        mediaViews.add(rootLayout);

        // The binder looks views up inside rootLayout by id, so these ids must match the ones set
        // above; mediaContainer and logoLayout are only attached to rootLayout later, in canShow.
        NativeViewBinder nativeViewBinder = new NativeViewBinder(rootLayout);
        nativeViewBinder.setMediaViewId(R.id.fl_mediaViewContainer);
        nativeViewBinder.setLogoLayoutId(R.id.logo_view);
        adLayoutInfo = nativeViewBinder;
    }

    @Override
    protected boolean canShow() {
        String xStr = adObject.getParam("x");
        String yStr = adObject.getParam("y");
        String widthStr = adObject.getParam("width");
        String heightStr = adObject.getParam("height");

        // All four params must be present and numeric; otherwise the open is reported as -19 and
        // canShow() returns false.
        int x, y, width, height;
        try {
            x = Integer.parseInt(xStr);
            y = Integer.parseInt(yStr);
            width = Integer.parseInt(widthStr);
            height = Integer.parseInt(heightStr);
        } catch (NumberFormatException e) {
            adObject.reportOpenFail("-19", "icon x/y/width/height error", "", "");
            return false;
        }

        int padding = DensityUtil.dip2px(getContext(), 2);
        int closeSize = DensityUtil.dip2px(getContext(), 15);

        int ratioImgWidth = width;
        // The image area gets a 5:6 aspect from the width param alone, e.g. width 100 gives a 100
        // x 120 area, centered with 2 dp margins whatever the height param is.
        int ratioImgHeight = width * 6 / 5;
        FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(ratioImgWidth, ratioImgHeight);
        imgLayoutParams.gravity = Gravity.CENTER;
        imgLayoutParams.setMargins(padding, padding, padding, padding);
        rootLayout.addView(mediaContainer, imgLayoutParams);

        // The logo row sits bottom-right over the media area and is then handed to setAdLogo.
        FrameLayout.LayoutParams logoTagParam = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        logoTagParam.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        rootLayout.addView(logoLayout, logoTagParam);
        setAdLogo(logoLayout);

        // Added after the media and logo, this match-parent GIF view with a border background is
        // drawn over both of them.
        GifImageView gifImageView = new GifImageView(getContext());
        gifImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        gifImageView.setBackgroundResource(R.drawable.native_msg_gif_border);
        rootLayout.addView(gifImageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The close button is added last, so it is the top layer in the top-right corner, 15 dp
        // square, and its click runs closeAd.
        ImageView close = new ImageView(getContext());
        close.setImageResource(R.drawable.native_close);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                closeSize, closeSize);
        fl.gravity = Gravity.RIGHT | Gravity.TOP;
        fl.setMargins(padding, padding, padding, padding);
        rootLayout.addView(close, fl);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        // The whole view takes the width and height params as pixels and is offset by leftMargin x
        // and topMargin y, which a FrameLayout parent applies as its position.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width,
                height
        );
        layoutParams.topMargin = y;
        layoutParams.leftMargin = x;

        setLayoutParams(layoutParams);
        setBackgroundColor(Color.WHITE);

        return true;
    }

    @Override
    protected String getAdType() {
        return "icon";
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        // The creative bitmap fills the media container and is scaled to fit without cropping.
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        mediaContainer.addView(imageView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        // A ready-made media view fills the container the same way as a bitmap.
        mediaContainer.addView(mediaView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
