/*
 * Builds a dimmed, full-screen interstitial ad from native ad data. inflateLayout picks one of
 * several dialog layouts from the ad's sub-style, and the resulting style value steers nearly
 * every later branch. initViews fills in the texts, registers view ids with a NativeViewBinder,
 * hides the close button and measures the screen, which sets the orientation that
 * setMediaBackground reads later. The media container is then filled by either setImageViewParams
 * (from a bitmap) or setMediaViewParams (from a supplied view), and each adds the ad logo on top.
 * addToContainer reveals the close button after an optional delay and starts an animation, and
 * canShow applies an optional vertical offset taken from the ad's "y" parameter.
 */
package com.brilavan.ad.nat.view2;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ad.res.values.R;
import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.DYButtonView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.picture.ImageLoader;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.toast.ScreenUtils;

public class NativePlaqueView extends ImageNativeAdView {

    /**
     * Root of the inflated layout. initViews adds it as this view's child, and canShow offsets it
     * only when it is the sole child.
     */
    private View dialogView;
    /**
     * The inner dialog card. It joins mediaViews, and in landscape its width is recomputed from
     * the media width on each pre-draw pass.
     */
    private View dialogLayout;
    /**
     * Created in code rather than inflated. Whichever media setter runs places it bottom-right
     * over the media and hands it to setAdLogo.
     */
    private LinearLayout logoLayout;
    /**
     * Either the layout's own dialog_btn TextView or, when that is absent, the button inside a
     * DYButtonView, which is then given the dialog_btn id.
     */
    private TextView downloadButton;
    private ImageView closeButton;
    private RatioFrameLayout mediaContainer;
    private TextView titleText;
    private TextView descText;
    private int layoutRes;
    /**
     * Sub-style of the ad, read in inflateLayout. Values 1 to 15 and 19 to 21 are kept; any other
     * value is rewritten to 3.
     */
    private int style;
    /**
     * Both sizes are in pixels and are captured in adjustMediaLayout. screenHeight is also the
     * starting translationY of the style 15 slide-in.
     */
    private int screenHeight;
    private int screenWidth;
    /**
     * Counts landscape pre-draw callbacks. The listener removes itself once the count exceeds 1,
     * so its sizing body runs on three passes (counts 0, 1 and 2).
     */
    private int preDrawCount;
    /**
     * 0 means landscape (width greater than height) and 1 means portrait, which includes square
     * screens. It stays 0 until adjustMediaLayout runs.
     */
    private int orientation;
    /**
     * Pixel offset parsed from the ad's "y" parameter. It persists between canShow calls and is
     * only applied when positive.
     */
    private int offsetY;


    public NativePlaqueView(@NonNull Context mContext, @NonNull NativeAdData adData) {
        super(mContext, adData);
    }

    /**
     * Builds the whole dialog. The order matters: inflateLayout sets style and dialogView first,
     * texts and ids are bound next, and the close button and media sizing come last. The final
     * layout params are only applied when dialogView is added at the end.
     */
    @Override
    protected void initViews() {
        inflateLayout();
        // These ids are a first guess. The title, description and call-to-action ids are set again
        // below only when the matching views exist.
        NativeViewBinder adLayoutInfo = new NativeViewBinder(dialogView);
        adLayoutInfo.setMediaViewId(R.id.fl_mediaViewContainer);
        adLayoutInfo.setLogoLayoutId(R.id.logo_view);
        adLayoutInfo.setCallToActionId(R.id.dialog_btn);
        adLayoutInfo.setTitleId(R.id.title_text);
        adLayoutInfo.setDescId(R.id.desc_text);
        this.adLayoutInfo = adLayoutInfo;

        titleText = dialogView.findViewById(R.id.title_text);
        closeButton = dialogView.findViewById(R.id.close_view);
        mediaContainer = dialogView.findViewById(R.id.fl_mediaViewContainer);
        descText = dialogView.findViewById(R.id.desc_text);
        downloadButton = dialogView.findViewById(R.id.dialog_btn);
        // Falls back to the DYButtonView variant. Its inner button is given the dialog_btn id, so
        // the call-to-action id registered later still matches.
        if (downloadButton == null) {
            DYButtonView btnView = dialogView.findViewById(R.id.dialog_dy_btn);
            downloadButton = btnView.getButtonView();
            downloadButton.setId(R.id.dialog_btn);
            btnView.setButtonColor(Color.parseColor("#0099FF"));
            btnView.setRipplesColor(Color.parseColor("#800099FF"));
        }

        // The id matches the logo layout id given to the binder above, even though this layout is
        // not inside dialogView until a media setter adds it.
        logoLayout = new LinearLayout(getContext());
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        logoLayout.setId(R.id.logo_view);

        View pTitleView = dialogView.findViewById(R.id.p_titleveiw);
        dialogLayout = dialogView.findViewById(R.id.dialog_layout);
        // The dialog card and media container always join mediaViews. The title bar and button may
        // be added below.
        mediaViews.add(dialogLayout);
        mediaViews.add(mediaContainer);

        // Styles 10, 12 and 14 share their layouts with 9, 11 and 13 and differ only here: the top
        // title view is hidden and the card's top margin is zeroed to pull it up. The cast assumes
        // the card sits inside a RelativeLayout.
        if (pTitleView != null) {
            if (style == 10 || style == 12 || style == 14) {
                pTitleView.setVisibility(GONE);
                RelativeLayout.LayoutParams pLayoutParams = (RelativeLayout.LayoutParams) dialogLayout.getLayoutParams();
                pLayoutParams.topMargin = 0;
                dialogLayout.setLayoutParams(pLayoutParams);
            } else {
                mediaViews.add(pTitleView);
            }
        }

        // Style 15 shows an icon only when an icon URL exists. The loaded bitmap is also kept in
        // the inherited bitmap field. If the load fails, the icon view stays visible but empty.
        if (style == 15) {
            String iconurl = adData.getIconUrl();
            if (!TextUtils.isEmpty(iconurl)) {
                final ImageView iconView = dialogView.findViewById(R.id.img_icon);
                iconView.setVisibility(VISIBLE);
                adLayoutInfo.setIconId(R.id.img_icon);
                ImageLoader.instance().loadBitmap(getContext(), iconurl, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onError(String url, String error) {

                    }

                    @Override
                    public void onBitmap(String url, Bitmap b) {
                        if (iconView != null) {
                            bitmap = b;
                            iconView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }

        // Title and button text fall back to fixed strings when the ad supplies none. Because of
        // this the title is never empty, while the description may be.
        String desc = "";
        String title = "猜你喜欢";
        String btn = "点击查看";
        if (!TextUtils.isEmpty(adData.getDesc())) {
            desc = adData.getDesc();
        }
        if (!TextUtils.isEmpty(adData.getTitle())) {
            title = adData.getTitle();
        }
        if (!TextUtils.isEmpty(adData.getButtonText())) {
            btn = adData.getButtonText();
        }

        if (this.titleText != null) {
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
            }
            adLayoutInfo.setTitleId(R.id.title_text);
        }

        // Since the title is never empty, this block is always entered. Only the way the
        // description is composed varies.
        if ((!TextUtils.isEmpty(desc)) || (!TextUtils.isEmpty(title))) {
            // Styles 3 and 6 join the title and description with two spaces, e.g. title "A" and
            // desc "B" give "A  B". Styles 19 to 21 reuse layout 3 but keep their own style value,
            // so they take the else branch, which shows the title only when the description is
            // empty.
            if (style == 3 || style == 6) {
                desc = title + "  " + desc;
            } else if (TextUtils.isEmpty(desc)) {
                desc = title;
            }
            if (descText != null) {
                descText.setVisibility(VISIBLE);
                descText.setText(desc);
                adLayoutInfo.setDescId(R.id.desc_text);
            }
        }

        // The call-to-action id is read from the button itself, which is dialog_btn in both the
        // plain and the DYButtonView case.
        if (downloadButton != null) {
            mediaViews.add(downloadButton);
            downloadButton.setText(btn);
            adLayoutInfo.setCallToActionId(downloadButton.getId());
        }

        // Depends on closeButton and downloadButton having been looked up above.
        bindListeners();

        // Leaves the close button INVISIBLE; addToContainer makes it visible later.
        adjustCloseButton();
        // Starts as full-width and wrap-height. In landscape, adjustMediaLayout changes it to
        // wrap-width and full-height before it is used below.
        FrameLayout.LayoutParams rlayoutparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        adjustMediaLayout(mediaContainer, rlayoutparam);

        // Style 15 fills the height below the status bar. Every other style is centered.
        if (style == 15) {
            rlayoutparam.height = LayoutParams.MATCH_PARENT;
            rlayoutparam.topMargin = ScreenUtils.getStatusBarHeight(getContext());
        } else {
            rlayoutparam.gravity = Gravity.CENTER;
        }
        addView(dialogView, rlayoutparam);
    }

    /**
     * Shows the ad bitmap inside mediaContainer. It sets the container ratio by style and, except
     * for style 15, puts a blurred background copy underneath. The logo is added last so it sits
     * on top at the bottom-right.
     */
    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView imgView = new ImageView(getContext());
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgView.setImageBitmap(bitmap);
        imgView.setId(R.id.img_big);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        FrameLayout.LayoutParams flayoutparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flayoutparam.gravity = Gravity.CENTER;
        // 图片太小且不能拉伸的适配
        if (w == h) {
            if (w < 150 || h < 150) {
                flayoutparam.width = w;
                flayoutparam.height = h;
            }
        }
        // 适配插屏边框样式
        if (style < 9 || style > 17) {
            mediaContainer.setRatio((float) w / h);
        } else if (style == 15) {
            int dp4 = DensityUtil.dip2px(getContext(), 4);
            int dp2 = DensityUtil.dip2px(getContext(), 2);
            imgView.setPadding(dp2, dp4, dp2, dp4);
            imgView.setBackgroundResource(R.drawable.plaque_media_bg15);
        }
        LogUtil.d("NewNativePlaqueView", "substyle=" + style + " -- Ratio=" + mediaContainer.getRatio());
        // Everything except style 15 stores an RGB_565 copy on the ad data and uses it as the
        // background. This runs before the image view is added, so the background views end up
        // beneath the image.
        if (style != 15) {
            Bitmap bgBitmap = bitmap.copy(Bitmap.Config.RGB_565, true);
            adData.setImageBitmap(bgBitmap);
            setMediaBackground(mediaContainer, bgBitmap);
        }
        // Child order gives the stacking: background and blur first, then the image, then the
        // logo.
        mediaContainer.addView(imgView, flayoutparam);
        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaContainer.addView(logoLayout, flayout);
        setAdLogo(logoLayout);
    }

    /**
     * Used when the ad supplies its own media view. The container ratio is fixed at 1.6. The
     * background comes from the ad data's stored bitmap; when that bitmap is null,
     * setMediaBackground falls back to loading the image URL.
     */
    @Override
    protected void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams flayoutparam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        flayoutparam.gravity = Gravity.CENTER;
        float ratio = 1.6f;
        mediaContainer.setRatio(ratio);
        LogUtil.d("NewNativePlaqueView", "createView has mediaView, ratio=" + ratio);
        setMediaBackground(mediaContainer, adData.getImageBitmap());
        mediaContainer.addView(mediaView, flayoutparam);
        FrameLayout.LayoutParams flayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        flayout.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mediaContainer.addView(logoLayout, flayout);
        setAdLogo(logoLayout);
        // 适配插屏样式布局15
        if (style == 15) {
            setDialog15TopLayoutParams(mediaContainer);
        }
    }

    /**
     * Parses the "y" parameter with Integer.parseInt, so non-numeric text throws. With exactly one
     * child and a positive offset, the dialog is centered horizontally and placed offsetY pixels
     * from the top; for example, "200" puts it 200px down. This view itself always fills its
     * parent, and the method always returns true.
     */
    @Override
    protected boolean canShow() {
        if (!TextUtils.isEmpty(adObject.getParam("y"))) {
            offsetY = Integer.parseInt(adObject.getParam("y"));
        }
        FrameLayout.LayoutParams frameParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameParam.gravity = Gravity.CENTER;
        if (getChildCount() == 1 && offsetY > 0) {
            FrameLayout.LayoutParams dlayoutParams = (FrameLayout.LayoutParams) getChildAt(0).getLayoutParams();
            dlayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            dlayoutParams.topMargin = offsetY;
        }
        setLayoutParams(frameParam);
        return true;
    }

    /**
     * Runs after the base class has added the view.
     */
    @Override
    protected void addToContainer(final AdInfo adInfo, final String viewType) {
        super.addToContainer(adInfo, viewType);
        //add  动画

        // 插屏延迟显示close
        int delay = getXDelay(adObject);
        if (delay > 0) {
            Handler handler = new Handler();
            Runnable mRunnable = new Runnable() {

                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            };
            handler.postDelayed(mRunnable, delay);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }

        // Style 15 slides the dialog card up from a full screen height to its resting place over
        // 500ms. Other styles pulse the button to 80% scale and back, repeating forever with each
        // cycle lasting 1000ms. Either animation is kept in the inherited animator field.
        if (style == 15) {
            animator = ObjectAnimator.ofFloat(dialogView.findViewById(R.id.dialog_layout), "translationY", screenHeight, 0f);
            animator.setDuration(500);
            animator.start();
        } else {
            AnimatorSet animSet = new AnimatorSet();
            ObjectAnimator animatorBtnX = ObjectAnimator.ofFloat(downloadButton, "scaleX", 1.0F, 0.8F, 1.0F);
            ObjectAnimator animatorBtnY = ObjectAnimator.ofFloat(downloadButton, "scaleY", 1.0F, 0.8F, 1.0F);
            animatorBtnX.setRepeatCount(ObjectAnimator.INFINITE);
            animatorBtnY.setRepeatCount(ObjectAnimator.INFINITE);
            animSet.setDuration(1000);
            animSet.play(animatorBtnX).with(animatorBtnY);
            animator = animSet;
            animSet.start();
        }
    }

    /**
     * After the base click handling, styles 19 to 21 enlarge the close button, which
     * adjustCloseButton had shrunk, to 25dp with 6dp padding. Any exception here is swallowed, for
     * example when the button has no layout params.
     */
    @Override
    public void onClick() {
        super.onClick();
        try {
            if (style == 19 || style == 20 || style == 21) {
                int wh = DensityUtil.dip2px(getContext(), 25);
                int p = DensityUtil.dip2px(getContext(), 6);
                ViewGroup.LayoutParams lParams = closeButton.getLayoutParams();
                lParams.width = wh;
                lParams.height = wh;
                closeButton.setLayoutParams(lParams);
                closeButton.setPadding(p, p, p, p);
                LogUtil.d("NewNativePlaqueView", "关闭按钮点击范围还原25dp");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Type tag that the base class can query for this view.
     */
    @Override
    protected String getAdType() {
        return "plaque";
    }


    /**
     * Maps the sub-style to a layout. Styles 9/10, 11/12 and 13/14 share a layout, and 19 to 21
     * reuse layout 3. Unlisted values such as 16 to 18 are reset to 3, both in the field and in
     * the ad object's "subStyle" parameter, so later readers of that parameter see the same value.
     */
    private void inflateLayout() {
        style = adObject.getSubStyle();
        switch (style) {
            case 1:
                layoutRes = R.layout.native_plaque_dialog1;
                break;
            case 2:
                layoutRes = R.layout.native_plaque_dialog2;
                break;
            case 3:
                layoutRes = R.layout.native_plaque_dialog3;
                break;
            case 4:
                layoutRes = R.layout.native_plaque_dialog4;
                break;
            case 5:
                layoutRes = R.layout.native_plaque_dialog5;
                break;
            case 6:
                layoutRes = R.layout.native_plaque_dialog6;
                break;
            case 7:
                layoutRes = R.layout.native_plaque_dialog7;
                break;
            case 8:
                layoutRes = R.layout.native_plaque_dialog8;
                break;
            case 9:
            case 10:
                layoutRes = R.layout.native_plaque_dialog910;
                break;
            case 11:
            case 12:
                layoutRes = R.layout.native_plaque_dialog1112;
                break;
            case 13:
            case 14:
                layoutRes = R.layout.native_plaque_dialog1314;
                break;
            case 15:
                layoutRes = R.layout.native_plaque_dialog15;
                break;
            case 19:
            case 20:
            case 21:
                layoutRes = R.layout.native_plaque_dialog3;
                break;
            default:
                adObject.putParam("subStyle", "3");
                style = 3;
                layoutRes = R.layout.native_plaque_dialog3;
                break;
        }

        // Inflating with a null parent drops the XML root's layout attributes. initViews supplies
        // the real FrameLayout params when adding the view.
        dialogView = LayoutInflater.from(getContext()).inflate(layoutRes, null);
        // 黑色透明
        setBackgroundColor(Color.parseColor("#80000000"));
    }

    /**
     * The close button calls closeAd, and the button gets the inherited download listener. The
     * empty listener on this view makes the dim overlay clickable, so taps on it are consumed
     * instead of reaching the views below.
     */
    private void bindListeners() {
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeAd();
            }
        });
        setDownloadListener(downloadButton);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 插屏无穿透
            }
        });
    }

    /**
     * 设置背景
     */
    private void setMediaBackground(final RatioFrameLayout mFL, Bitmap bitmap) {
        // With a bitmap: in landscape, or in portrait for styles 9 to 17, a full-size background
        // plus a blur overlay is added. Other portrait styles get a background only when the image
        // is narrower than 1.25 or smaller than 150px on a side; then the ratio is forced to 1.25
        // and the image is cropped behind. For example, a 720x1280 bitmap (0.56) gets a 1.25
        // container, while a 1280x720 one adds nothing.
        if (bitmap != null) {
            float w = bitmap.getWidth();
            float h = bitmap.getHeight();
            if (orientation == 1) {
                if (style >= 9 && style <= 17) {
                    mFL.addView(createBackgroundImage(getContext(), bitmap), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // 添加高斯文件
                    ImageView ivBlur = new ImageView(getContext());
                    ivBlur.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivBlur.setImageResource(R.drawable.blur);
                    mFL.addView(ivBlur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                } else {
                    float ratio = w / h;
                    if (ratio < 1.25f || w < 150 || h < 150) {
                        ratio = 1.25f;
                        LogUtil.d("NewNativePlaqueView", "screenOrientation is SCREEN_ORIENTATION_PORTRAIT, ratio=" + ratio);
                        mFL.setRatio(ratio);
                        ImageView bgImgView = createBackgroundImage(getContext(), bitmap);
                        bgImgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        mFL.addView(bgImgView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        // 添加高斯文件
                        ImageView ivBlur = new ImageView(getContext());
                        ivBlur.setScaleType(ImageView.ScaleType.FIT_XY);
                        ivBlur.setImageResource(R.drawable.blur);
                        mFL.addView(ivBlur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
            } else {
                mFL.addView(createBackgroundImage(getContext(), bitmap), new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // 添加高斯文件
                ImageView ivBlur = new ImageView(getContext());
                ivBlur.setScaleType(ImageView.ScaleType.FIT_XY);
                ivBlur.setImageResource(R.drawable.blur);
                mFL.addView(ivBlur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

        } else {
            // Without a bitmap, the placeholder and blur are added at once so they stay beneath
            // later children. A loaded bitmap also replaces the ad data's image, and a failure
            // tints the container semi-transparent black.
            final String imgUrl = getImageUrl();
            if (!TextUtils.isEmpty(imgUrl)) {
                final ImageView bgImgView = createBackgroundImage(getContext(), null);
                mFL.addView(bgImgView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // 添加高斯文件
                ImageView ivBlur = new ImageView(getContext());
                ivBlur.setScaleType(ImageView.ScaleType.FIT_XY);
                ivBlur.setImageResource(R.drawable.blur);
                mFL.addView(ivBlur, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                loadImage(imgUrl, new ImageLoader.ImageLoadListener() {
                    @Override
                    public void onError(String url, String error) {
                        LogUtil.d("NewNativePlaqueView", "load bgimg failed: " + error);
                        mFL.setBackgroundColor(Color.parseColor("#80000000"));
                    }

                    @Override
                    public void onBitmap(String url, Bitmap bitmap) {
                        if (bitmap != null) {
                            LogUtil.d("NewNativePlaqueView", "load bgimg Success");
                            adData.setImageBitmap(bitmap);
                            bgImgView.setImageBitmap(bitmap);
                        } else {
                            LogUtil.d("NewNativePlaqueView", "load bgimg failed: bitmap is null");
                            mFL.setBackgroundColor(Color.parseColor("#80000000"));
                        }
                    }
                });
            } else {
                // 容器黑色透明背景
                mFL.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }
        LogUtil.d("NewNativePlaqueView", "setMediaBG end");
    }

    /**
     * Styles 19, 20 and 21 get a square close button of 11, 15 or 20dp with 0, 1 or 4dp padding.
     * Other styles keep the size from their layout. Exceptions during resizing are ignored. The
     * button always ends up INVISIBLE until addToContainer reveals it.
     */
    private void adjustCloseButton() {
        int closeWH = 0;
        int closeP = 0;
        if (style == 19) {
            closeWH = DensityUtil.dip2px(getContext(), 11);
            LogUtil.d("NewNativePlaqueView", "关闭按钮点击范围11dp");
        } else if (style == 20) {
            closeWH = DensityUtil.dip2px(getContext(), 15);
            closeP = DensityUtil.dip2px(getContext(), 1);
            LogUtil.d("NewNativePlaqueView", "关闭按钮点击范围15dp");
        } else if (style == 21) {
            closeWH = DensityUtil.dip2px(getContext(), 20);
            closeP = DensityUtil.dip2px(getContext(), 4);
            LogUtil.d("NewNativePlaqueView", "关闭按钮点击范围20dp");
        } else {
            LogUtil.d("NewNativePlaqueView", "关闭按钮点击范围按样式布局大小");
        }

        try {
            if (closeWH > 0) {
                ViewGroup.LayoutParams lParams = closeButton.getLayoutParams();
                lParams.width = closeWH;
                lParams.height = closeWH;
                closeButton.setLayoutParams(lParams);
                closeButton.setPadding(closeP, closeP, closeP, closeP);
            }
        } catch (Exception e) {

        }
        closeButton.setVisibility(INVISIBLE);
    }

    /**
     * Reads the display size through the WindowManager's default display and records the
     * orientation on both this view and the media layout. Only in landscape does it change the
     * passed params, widen the style 2/5 inner layout, and attach the pre-draw listener that sizes
     * the card.
     */
    private void adjustMediaLayout(final RatioFrameLayout mediaLayout,
                                   final FrameLayout.LayoutParams layoutParams) {
        WindowManager windowManager = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        if (screenWidth > screenHeight) {
            LogUtil.d("NewNativePlaqueView", "横屏");
            orientation = 0;
            ViewGroup.LayoutParams lParams = mediaLayout.getLayoutParams();
            lParams.height = LayoutParams.MATCH_PARENT;
            mediaLayout.setLayoutParams(lParams);
        } else {
            LogUtil.d("NewNativePlaqueView", "竖屏");
            orientation = 1;
        }
        mediaLayout.setScreenOrientation(orientation);
        if (orientation == 0) {
            layoutParams.width = LayoutParams.WRAP_CONTENT;
            layoutParams.height = LayoutParams.MATCH_PARENT;
            LogUtil.d("NewNativePlaqueView", "mediaLayout.getViewTreeObserver");
            preDrawCount = 0;
            if (style == 2 || style == 5) {
                View dialog_view2 = dialogView.findViewById(R.id.dialog_layout_2);
                if (dialog_view2 != null) {
                    ViewGroup.LayoutParams vLayoutParams = dialog_view2.getLayoutParams();
                    vLayoutParams.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                    dialog_view2.setLayoutParams(vLayoutParams);
                }
            }
            // 横屏适配
            ViewTreeObserver viewTreeObserver = mediaLayout.getViewTreeObserver();
            // The card width w is the padding plus the media width, plus 20dp for styles 9 to 17,
            // and it must be at least 90% of dialogView's height. For example, at a height of 1000
            // the minimum is 900; with padding 20+20 and a 600px media view, w is 640, so the
            // media is widened to 860. Otherwise, if the measured width/height differs from the
            // stored ratio by more than 1 (e.g. 2.8 against 1.6), the width becomes height times
            // ratio and the ratio is cleared to 0. Returning false skips the current frame so that
            // the new sizes are drawn on a later pass.
            viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (preDrawCount > 1) {
                        mediaLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    ViewGroup.LayoutParams dLayoutParams = dialogLayout.getLayoutParams();
                    if (null != dLayoutParams) {
                        int paddingLeft = dialogLayout.getPaddingLeft();
                        int paddingRight = dialogLayout.getPaddingRight();
                        int w = paddingLeft + mediaLayout.getWidth() + paddingRight;
                        if (style >= 9 && style <= 17) {
                            w = w + DensityUtil.dip2px(getContext(), 10) * 2;
                        }
                        int vh = dialogView.getHeight();
                        int minWidth = vh * 9 / 10;
                        ViewGroup.LayoutParams lParams = mediaLayout.getLayoutParams();
                        LogUtil.d("NewNativePlaqueView", "mediaLayout.getWidth=" + w + " -- getHeight=" + mediaLayout.getHeight() + " -- ratio=" + mediaLayout.getRatio());
                        LogUtil.d("NewNativePlaqueView", "w=" + w + " -- layoutMinWidth=" + minWidth);
                        if (w < minWidth) {
                            if (style >= 9 && style <= 17) {
                                lParams.width = minWidth - paddingLeft - paddingRight - DensityUtil.dip2px(getContext(), 10) * 2;
                            } else {
                                lParams.width = minWidth - paddingLeft - paddingRight;
                            }
                            LogUtil.d("NewNativePlaqueView", "mediaLayout.width=" + lParams.width);
                            mediaLayout.setRatio((lParams.width) / (float) mediaLayout.getHeight());
                            mediaLayout.setLayoutParams(lParams);
                            w = minWidth;
                        } else {
                            float d = mediaLayout.getWidth() / (float) mediaLayout.getHeight();
                            if (mediaLayout.getRatio() != 0 && (d > mediaLayout.getRatio() + 1 || d < mediaLayout.getRatio() - 1)) {
                                lParams.width = (int) (mediaLayout.getHeight() * mediaLayout.getRatio());
                                mediaLayout.setRatio(0);
                                mediaLayout.setLayoutParams(lParams);
                                if (style >= 9 && style <= 17) {
                                    w = paddingLeft + lParams.width + paddingRight + DensityUtil.dip2px(getContext(), 10) * 2;
                                } else {
                                    w = paddingLeft + lParams.width + paddingRight;
                                }
                            }
                        }
                        dLayoutParams.width = w;
                        dLayoutParams.height = LayoutParams.MATCH_PARENT;
                        dialogLayout.setLayoutParams(dLayoutParams);
                    }
                    preDrawCount++;
                    return false;
                }

            });
        }
    }

    // 设置插屏广告布局适配15
    private void setDialog15TopLayoutParams(RatioFrameLayout flIMG) {
        // Used only for style 15 with a supplied media view. It pushes the container down an extra
        // 44dp, lets the top section wrap its content with no weight, and makes the bottom section
        // take the full height. The casts assume a RelativeLayout parent for the container and a
        // LinearLayout parent for both sections.
        RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) flIMG.getLayoutParams();
        int removeH = DensityUtil.dip2px(getContext(), 44);
        topParams.topMargin = removeH + topParams.topMargin;
        flIMG.setLayoutParams(topParams);

        RelativeLayout topLayout = dialogView.findViewById(R.id.top_layout);
        LinearLayout.LayoutParams topLOuterParams = (LinearLayout.LayoutParams) topLayout.getLayoutParams();
        topLOuterParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        topLOuterParams.weight = 0f;
        topLayout.setLayoutParams(topLOuterParams);

        RelativeLayout bottomLayout = dialogView.findViewById(R.id.bottom_layout);
        LinearLayout.LayoutParams bottomLOuterParams = (LinearLayout.LayoutParams) bottomLayout.getLayoutParams();
        bottomLOuterParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        bottomLayout.setLayoutParams(bottomLOuterParams);
    }
}
