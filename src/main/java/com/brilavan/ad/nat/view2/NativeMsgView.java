/*
 * Shows a native ad as a message-style dialog. initLayoutRes picks one of seven layouts by
 * sub-style, and initViews inflates it, fills in the title, description, icon and button, and
 * registers their IDs in a NativeViewBinder. canShow then sizes the dialog from the ad's width, x
 * and y params against the screen, scales the text and button for the sub-style, and writes the
 * final geometry back into the params. canShow reads the screen size, sub-style and views that
 * initViews sets, so it relies on initViews having run first. Media arrives through
 * setImageViewParams or setMediaViewParams, each placing a background and a blur layer under it;
 * the close button stays hidden until addToContainer runs.
 */
package com.brilavan.ad.nat.view2;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;
import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import app.res.ids.AppLayouts;

public class NativeMsgView extends ImageNativeAdView {
    private static final String TAG = "NewNativeMsgView";

    /**
     * Read from the ad object and kept in 0..6 by initLayoutRes; it selects both the layout and
     * the sizing branch in canShow.
     */
    private int subStyle;
    private int layoutRes;

    private ViewGroup contentView;
    private ImageView closeView;
    private Bitmap iconBitmap;

    private RatioFrameLayout mediaContainer;
    private TextView descText;
    private TextView dialogButton;
    private ImageView iconView;
    private TextView titleText;
    private LinearLayout logoView;

    /**
     * Pixel size of the default display, captured in initViews; canShow checks y against the
     * height and uses the width to re-centre a shrunk dialog.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Holds either the RGB_565 copy made in setImageViewParams or the bitmap loaded from the image
     * URL, so closeAd can recycle it.
     */
    private Bitmap bgBitmap;

    /**
     * Final dialog geometry in pixels, set in canShow and written back to the ad params as
     * strings.
     */
    private int adWidth;
    private int adHeight;
    private int leftOffset;
    private int topOffset;

    public NativeMsgView(@NonNull Context context, @NonNull NativeAdData adData) {
        super(context, adData);
    }

    /**
     * Any sub-style outside 0..6, negatives included, falls back to layout 0, and subStyle itself
     * is reset to 0 so canShow takes the same branch as a real style 0.
     */
    private void initLayoutRes() {
        subStyle = adObject.getSubStyle();
        switch (subStyle) {
            case 0:
                layoutRes = AppLayouts.native_msg_dialog0;
                break;
            case 1:
                layoutRes = AppLayouts.native_msg_dialog1;
                break;
            case 2:
                layoutRes = AppLayouts.native_msg_dialog2;
                break;
            case 3:
                layoutRes = AppLayouts.native_msg_dialog3;
                break;
            case 4:
                layoutRes = AppLayouts.native_msg_dialog4;
                break;
            case 5:
                layoutRes = AppLayouts.native_msg_dialog5;
                break;
            case 6:
                layoutRes = AppLayouts.native_msg_dialog6;
                break;
            default:
                subStyle = 0;
                layoutRes = AppLayouts.native_msg_dialog0;
                break;
        }
    }

    /**
     * Wires the root, the close button and the optional call-to-action button. The button is
     * null-checked because findViewById returns null when the inflated layout has no view with
     * that ID.
     */
    private void bindListeners() {
        //消费广告区域的点击事件
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });

        if (dialogButton != null)
            setDownloadListener(dialogButton);

    }

    /**
     * Stacks two layers in the container: the ad image, centre-cropped, then the blur drawable
     * stretched over it. A given bitmap is used at once; otherwise the image URL is loaded
     * asynchronously, with the views added first and the image filled in later. A null bitmap, a
     * load error or an empty URL each leave the container with a half-transparent black colour
     * instead.
     */
    private void setMediaBackground(final RatioFrameLayout container, Bitmap bmp) {
        if (bmp != null) {
            ImageView iv_img = createBackgroundImage(getContext(), bmp);
            iv_img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(iv_img, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            ImageView iv_blur = new ImageView(getContext());
            iv_blur.setScaleType(ImageView.ScaleType.FIT_XY);
            iv_blur.setImageResource(DrawableRes.blur);
            container.addView(iv_blur, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            String url = getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                final ImageView iv_img = createBackgroundImage(getContext(), null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                container.addView(iv_img, params);

                ImageView iv_blur = new ImageView(getContext());
                iv_blur.setScaleType(ImageView.ScaleType.FIT_XY);
                iv_blur.setImageResource(DrawableRes.blur);
                container.addView(iv_blur, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // The loaded bitmap is kept in bgBitmap so closeAd can recycle it along with any
                // copied background.
                loadImage(url, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onBitmap(String url, Bitmap bitmap) {
                        if (bitmap == null) {
                            LogUtil.debug(TAG, "load bgimg failed: bitmap is null");
                            container.setBackgroundColor(Color.parseColor("#80000000"));
                            return;
                        }

                        LogUtil.debug(TAG, "load bgimg Success");
                        bgBitmap = bitmap;
                        iv_img.setImageBitmap(bgBitmap);
                    }

                    @Override
                    public void onError(String url, String error) {
                        LogUtil.debug(TAG, "load bgimg failed: " + error);
                        container.setBackgroundColor(Color.parseColor("#80000000"));
                    }
                });

            } else {
                container.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }
        LogUtil.debug(TAG, "setMediaBG end");
    }

    @Override
    protected void initViews() {
        initLayoutRes();

        // Metrics come from the default display, so the values are in raw pixels for the current
        // orientation.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // Inflated with no parent, so the root's layout params from XML are ignored; centred
        // MATCH_PARENT params are applied when it is added at the end of this method.
        contentView = (ViewGroup) LayoutInflater.from(getContext()).inflate(layoutRes, null);
        closeView = contentView.findViewById(IdRes.close_view);

        mediaContainer = contentView.findViewById(IdRes.fl_mediaViewContainer);
        descText = contentView.findViewById(IdRes.desc_text);
        dialogButton = contentView.findViewById(IdRes.dialog_btn);
        iconView = contentView.findViewById(IdRes.img_icon);
        titleText = contentView.findViewById(IdRes.title_text);
        logoView = contentView.findViewById(IdRes.logo_view);

        View dialogLayout = contentView.findViewById(IdRes.dialog_layout);
        // Each optional view ID is registered on the binder only after that view has been found,
        // so a layout without an icon, title or button simply leaves that slot unset.
        NativeViewBinder binder = new NativeViewBinder(contentView);
        binder.setMediaViewId(IdRes.fl_mediaViewContainer);
        binder.setLogoLayoutId(IdRes.logo_view);
        adLayoutInfo = binder;
        if (iconView != null) binder.setIconId(iconView.getId());

        mediaContainer.setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);
        // The dialog body, the media container and, further down, the button are collected in the
        // base class's mediaViews list.
        mediaViews.add(dialogLayout);
        mediaViews.add(mediaContainer);

        String iconUrl = adData.getIconUrl();
        if (iconView != null && !TextUtils.isEmpty(iconUrl)) {
            // On error the icon view keeps whatever the layout gave it.
            loadImage(iconUrl, new ImageLoader.ImageLoadListener() {
                @Override
                public void onBitmap(String url, Bitmap bitmap) {
                    iconBitmap = bitmap;
                    iconView.setImageBitmap(iconBitmap);
                }

                @Override
                public void onError(String url, String error) {

                }
            });
        }

        // Fallback texts for when the ad leaves its title or button text empty; the description
        // falls back to nothing.
        String title = "猜你喜欢";
        if (!TextUtils.isEmpty(adData.getTitle())) title = adData.getTitle();
        String desc = "";
        if (!TextUtils.isEmpty(adData.getDesc())) desc = adData.getDesc();
        String btnText = "点击查看";
        if (!TextUtils.isEmpty(adData.getButtonText())) btnText = adData.getButtonText();

        if (titleText != null) {
            titleText.setText(title);
            binder.setTitleId(titleText.getId());
        }

        // title can never be empty here because of its fallback, so this block always runs;
        // descText shows the description when there is one, otherwise it repeats the title.
        if (!TextUtils.isEmpty(desc) || !TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(desc)) title = desc;
            if (descText != null) {
                descText.setVisibility(VISIBLE);
                descText.setText(title);
                binder.setDescId(descText.getId());
            }
        }

        if (dialogButton != null) {
            mediaViews.add(dialogButton);
            dialogButton.setText(btnText);
            binder.setCallToActionId(IdRes.dialog_btn);
        }

        // Hidden until addToContainer, which reveals it at once or after the configured delay.
        closeView.setVisibility(View.INVISIBLE);

        bindListeners();

        //初始广告的布局格式
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        this.addView(contentView, params);
    }

    @Override
    protected boolean canShow() {
        //定义广告显示区域样式,增加显示广告,并且优化适配
        try {
            LogUtil.debug(TAG, "showAd id=" + adObject.getId());
            // A param that is missing or not an integer makes parseInt throw, which lands in the
            // catch below and is reported as an open failure.
            adWidth = Integer.parseInt(adObject.getParam("width"));
            leftOffset = Integer.parseInt(adObject.getParam("x"));
            topOffset = Integer.parseInt(adObject.getParam("y"));
            // A dialog that would run past the bottom is shrunk and centred horizontally. Example
            // on 1080x1920 with width 600, y 1500: 600+1500 > 1920, so width becomes 420 and x
            // becomes (1080-420)/2 = 330. The box is square, so height equals width.
            if (topOffset > screenHeight) {
                adObject.reportOpenFail("-19", "y值大于屏幕高", "", "");
                resourcesReady = false;
                return false;
            } else if (adWidth + topOffset > screenHeight) {
                adWidth = screenHeight - topOffset;
                leftOffset = (screenWidth - adWidth) / 2;
            }
            adHeight = adWidth;

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(adWidth, adHeight);
            params.topMargin = topOffset;
            params.leftMargin = leftOffset;

            float txtSize;
            // For styles 4 to 6, the button size starts from the layout values. Styles 4 and 6 set
            // the width to 3/7 of the dialog and the height to 4/9 of that; with adWidth 700 this
            // gives 300 by 133. Style 5 keeps the layout width and targets a sixth of the dialog
            // height.
            if (subStyle > 3 && subStyle < 7) {
                //底部居中
                ViewGroup.LayoutParams vlp = dialogButton.getLayoutParams();
                int targetWidth = vlp.width;
                int targetHeight = vlp.height;
                if (subStyle == 4) {
                    targetWidth = adWidth * 3 / 7;
                    targetHeight = targetWidth * 4 / 9;
                } else if (subStyle == 5) {
                    targetHeight = adHeight / 6;
                } else if (subStyle == 6) {
                    // The cast only succeeds when the media container sits in a LinearLayout;
                    // otherwise the stack trace is printed and sizing carries on without the top
                    // margin.
                    try {
                        LinearLayout.LayoutParams mlp = (LinearLayout.LayoutParams) mediaContainer.getLayoutParams();
                        mlp.topMargin = adHeight / 20;
                        mediaContainer.setLayoutParams(mlp);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    targetWidth = adWidth * 3 / 7;
                    targetHeight = targetWidth * 4 / 9;
                }
                // The button height can only shrink to the target, never grow, while the width is
                // always replaced.
                if (vlp.height > targetHeight) vlp.height = targetHeight;
                vlp.width = targetWidth;

                // Text size is 2/5 of the button height converted to sp. The button caps it at 18,
                // the description uses it uncapped, and the title gets 5 more.
                txtSize = DensityUtil.pxToSp(getContext(), vlp.height * 2 / 5);

                dialogButton.setTextSize(txtSize > 18 ? 18 : txtSize);
                dialogButton.setLayoutParams(vlp);

                descText.setTextSize(txtSize);

                TextView tv = contentView.findViewById(IdRes.title_text);
                if (tv != null) tv.setTextSize(txtSize + 5);

            } else {
                switch (subStyle) {
                    case 1:
                        //全屏显示
                        params.width = LayoutParams.MATCH_PARENT;
                        params.height = LayoutParams.MATCH_PARENT;
                        params.topMargin = 0;
                        params.leftMargin = 0;
                        adWidth = screenWidth;
                        adHeight = screenHeight;
                        leftOffset = topOffset = 0;
                        mediaContainer.setRatio(16f / 9f);
                        break;
                    // Style 2 keeps the square box computed above with no further scaling.
                    case 2:
                        break;
                    case 3:
                        //宽高比为4:3
                    {
                        // params.width equals adWidth here, so a 720 px wide dialog becomes 540 px
                        // tall. Text sizes are in pixels scaled from a 720 px design: title 40 and
                        // description 33 at full width.
                        adHeight = params.height = params.width * 3 / 4;
                        if (titleText != null) titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, adWidth * 40 / 720);
                        if (descText != null) descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, adWidth * 33 / 720);

                        if (dialogButton != null) {
                            ViewGroup.LayoutParams vlp = dialogButton.getLayoutParams();
                            vlp.width = adWidth / 2;

                            // The button is half the dialog width, and its height is 110/598 of
                            // the width; with adWidth 598 that is 299 by 110. The text is 40% of
                            // that height converted to sp.
                            vlp.height = adWidth * 110 / 598;
                            txtSize = DensityUtil.pxToSp(getContext(), adWidth * 110f / 598f) * 4 / 10;
                            dialogButton.setTextSize(txtSize);
                            dialogButton.setLayoutParams(vlp);
                        }
                        ImageView gifView = contentView.findViewById(IdRes.gif_image);
                        Glide.with(getContext()).load(DrawableRes.native_msg_gif_border).into(gifView);
                    }
                    break;
                    default:
                    {
                        // Only style 0 reaches this branch, since 1 to 3 have cases and 4 to 6
                        // take the branch above. The square icon side is 54/720 of the width, for
                        // example 54 px at 720.
                        if (titleText != null) titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, adWidth * 30 / 720);
                        if (descText != null) descText.setTextSize(TypedValue.COMPLEX_UNIT_PX, adWidth * 33 / 720);
                        if (iconView != null) {
                            ViewGroup.LayoutParams ivlp = iconView.getLayoutParams();
                            ivlp.height = ivlp.width = adWidth * 18 * 3 / 720;
                            iconView.setLayoutParams(ivlp);
                        }

                        if (dialogButton != null) {
                            ViewGroup.LayoutParams vlp = dialogButton.getLayoutParams();
                            vlp.width = adWidth / 2;

                            vlp.height = adWidth * 110 / 598;
                            txtSize = DensityUtil.pxToSp(getContext(), adWidth * 110f / 598f) * 4 / 10;
                            dialogButton.setTextSize(txtSize);
                            dialogButton.setLayoutParams(vlp);
                        }
                        ImageView gifView = contentView.findViewById(IdRes.gif_image);
                        Glide.with(getContext()).load(DrawableRes.native_msg_gif_border).into(gifView);
                    }
                    break;
                }
            }
            // Geometry is written back after all branches have run, so a full-screen style reports
            // the screen size and zero offsets rather than the configured values.
            setLayoutParams(params);

            adObject.putParam("width", adWidth + "");
            adObject.putParam("height", adHeight + "");
            adObject.putParam("x", leftOffset + "");
            adObject.putParam("y", topOffset + "");
            return true;
        } catch (Exception e) {
            //广告渲染异常
            adObject.reportOpenFail("-19", "add view failed", "", "");
            LogUtil.error(TAG, "showAd id=" + adObject.getId() + " error", e);
            return false;
        }
    }

    @Override
    public void closeAd() {
        LogUtil.info(TAG, "closeAd id=" + adObject.getId());
        super.closeAd();

        // The recycled-state check and the reset to null keep a second closeAd from touching a
        // bitmap that has already been recycled.
        if (bgBitmap != null && !bgBitmap.isRecycled()) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
    }

    @Override
    protected void addToContainer(AdInfo adInfo, String viewType) {
        //按配置延迟显示关闭按钮
        super.addToContainer(adInfo, viewType);
        // The delay is passed to postDelayed, so it is in milliseconds. The no-arg Handler posts
        // to the looper of the calling thread.
        int delay = getXDelay(adObject);
        if (delay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeView.setVisibility(View.VISIBLE);
                }
            }, delay);
        } else {
            closeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Images smaller than 150 px on either side are shown at their own pixel size, centred,
     * instead of being scaled to fill the container. The background uses a mutable RGB_565 copy
     * rather than the original bitmap, and that copy is what closeAd later recycles. Passing a
     * non-null bitmap means setMediaBackground skips the URL load.
     */
    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView iv_img = new ImageView(getContext());
        iv_img.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv_img.setImageBitmap(bitmap);
        iv_img.setId(IdRes.img_big);
        int iBitW = bitmap.getWidth();
        int iBitH = bitmap.getHeight();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        if (iBitW < 150 || iBitH < 150) {
            params.width = iBitW;
            params.height = iBitH;
        }

        LogUtil.debug(TAG, "substyle=" + subStyle + " -- Ratio=" + mediaContainer.getRatio());

        bgBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
        setMediaBackground(mediaContainer, bgBitmap);

        mediaContainer.addView(iv_img, params);

        setAdLogo(logoView);
    }

    /**
     * The video fills the container width at its own height, centred. The background comes from
     * the ad data's bitmap, or from the image URL when that bitmap is null.
     */
    @Override
    protected void setMediaViewParams(View videoView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        setMediaBackground(mediaContainer, adData.getImageBitmap());
        mediaContainer.addView(videoView, params);
        setAdLogo(logoView);
    }

    @Override
    protected String getAdType() {
        // Ad type key this view reports for message-dialog ads.
        return "msg";
    }
}
