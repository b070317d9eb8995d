/*
 * Shows a native banner ad in one of two layouts chosen by the ad's sub-style: an inflated layout
 * with title, description, button, close icon and media area, or a fallback frame holding only the
 * ad's media view and a close icon. initViews reads the sub-style and builds the layout. showAd
 * then calls canShow, which sets the banner height. It either hands off to setAdResources, which
 * ends in setImageViewParams or setMediaViewParams, or registers and adds the view directly. A
 * copied or downloaded background bitmap is kept in a field so closeAd can recycle it, and
 * addToContainer starts a repeating pulse on the button.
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.ad.widget.RatioFrameLayout;
import com.brilavan.core.common.picture.ImageLoader.ImageLoadListener;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;

import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import app.res.ids.AppLayouts;

/**
 * Native banner view whose layout, height and show path depend on the sub-style stored in style.
 */
public class MixNativeBannerView extends ImageNativeAdView {
    private TextView titleView;
    private TextView descView;
    private ImageView closeView;
    /**
     * Sized by the ratio given in setImageViewParams or setMediaViewParams.
     */
    private RatioFrameLayout mediaContainer;
    private LinearLayout logoLayout;
    private TextView buttonView;
    private ViewGroup rootView;

    /**
     * Either a copy made in setImageViewParams or a bitmap from the URL load; it is recycled in
     * closeAd.
     */
    private Bitmap backgroundBitmap;
    /**
     * Sub-style read in initViews; it decides the layout, the button id and the height used in
     * canShow.
     */
    int style;
    int viewHeight;

    public MixNativeBannerView(Context context, NativeAdData adData) {
        super(context,adData);
    }
    /**
     * 初始化布局
     */
    private void initBannerLayout() {
        // Inflates with attach set to true, so the layout's views become children of this view and
        // can be found with findViewById.
        rootView = (ViewGroup) LayoutInflater.from(getContext()).inflate(AppLayouts.mix_native_all_banner,this,true);
        titleView = findViewById(IdRes.mix_tv_tittle);
        descView = findViewById(IdRes.mix_tv_desc);
        closeView = findViewById(IdRes.mix_img_close);
        logoLayout = findViewById(IdRes.logo_view);
        mediaContainer = findViewById(IdRes.fl_mediaViewContainer);
        View titleLayout = findViewById(IdRes.mix_title_layout);
        NativeViewBinder nativeViewBinder = new NativeViewBinder(rootView);
        nativeViewBinder.setMediaViewId(IdRes.fl_mediaViewContainer);
        nativeViewBinder.setLogoLayoutId(IdRes.logo_view);
        // The binder is stored before the button is known; the call-to-action id is added below
        // once the style picks the button.
        adLayoutInfo = nativeViewBinder;

        //如果按钮文案为空，给个默认文案
        String buttonTxt = "立即查看";
        if(!TextUtils.isEmpty(adData.getButtonText())){
            buttonTxt = adData.getButtonText();
        }
        if (TextUtils.isEmpty(adData.getTitle())) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(adData.getTitle());
        }
        if (TextUtils.isEmpty(adData.getDesc())) {
            descView.setVisibility(View.GONE);
        } else {
            descView.setVisibility(View.VISIBLE);
            descView.setText(adData.getDesc());
        }

        // An empty title ends up visible with a fixed placeholder text, overriding the GONE set a
        // few lines above.
        if (TextUtils.isEmpty(adData.getTitle())) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText("猜你喜欢");
        }

        ViewGroup.LayoutParams titleLayoutParams = titleLayout.getLayoutParams();
        // Style 4 uses the second button and a full-width title row, because -1 is MATCH_PARENT;
        // other styles use dialog_btn and a title row that wraps its content.
        if(style == 4){
            buttonView = findViewById(IdRes.mix_tv_btn1);
            adLayoutInfo.setCallToActionId((IdRes.mix_tv_btn1));
            titleLayoutParams.width = -1;
        }else{
            buttonView = findViewById(IdRes.dialog_btn);
            adLayoutInfo.setCallToActionId((IdRes.dialog_btn));
            titleLayoutParams.width = LayoutParams.WRAP_CONTENT;
        }
        buttonView.setVisibility(View.VISIBLE);
        buttonView.setText(buttonTxt);
        titleLayout.setLayoutParams(titleLayoutParams);
    }

    /**
     * 初始化布局
     * 备用方式，当游文混合样式加载不出来的时候显示
     */
    private void initFallbackLayout() {
        // Built in code, with no title, description or button, so titleView, descView and
        // buttonView stay null in this layout.
        rootView = new FrameLayout(getContext());
        addView(rootView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

        NativeViewBinder nativeViewBinder = new NativeViewBinder(rootView);
        nativeViewBinder.setMediaViewId(IdRes.fl_mediaViewContainer);
        adLayoutInfo = nativeViewBinder;

        // The close icon is 18dp, and the media container is offset by half of it (9dp) from the
        // top-left corner.
        int closeSize = DensityUtil.dip2px(getContext(),18);
        if(adData.getMediaView() != null){
            View mediaView = adData.getMediaView();
            FrameLayout mediaViewContainer = new FrameLayout(getContext());
            mediaViewContainer.setId(IdRes.fl_mediaViewContainer);
            int mediaSize = DensityUtil.dip2px(getContext(),2);
            // The media container is only 2dp square.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mediaSize,mediaSize);
            params.gravity = Gravity.LEFT|Gravity.TOP;
            params.topMargin = params.leftMargin = closeSize/2;
            // A view can have only one parent, so the media view is detached from any earlier
            // parent before it is added here.
            try {
                if (mediaView.getParent() != null) {
                    ((ViewGroup) mediaView.getParent()).removeView(mediaView);
                }
            }catch (Throwable e){
                e.printStackTrace();
            }
            mediaViewContainer.addView(mediaView);
            rootView.addView(mediaViewContainer,params);
        }
        closeView = new ImageView(getContext());
        closeView.setImageResource(DrawableRes.native_close);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(closeSize,closeSize);
        closeParams.gravity = Gravity.LEFT|Gravity.TOP;
        rootView.addView(closeView,closeParams);
    }

    /**
     * 加载背景图，虚化图里面是传入的bitmap，背景图是ImageView的url
     * @param mediaView  广告容器
     * @param bitmap  广告图片
     */
    private void setMediaBackground(final RatioFrameLayout mediaView,Bitmap bitmap) {
        // Given a bitmap, it is drawn centre-cropped behind the ad and covered with the blur
        // drawable. Without one, the same two views are added empty and the image at getImageUrl
        // is loaded into the lower one.
        if (bitmap != null) {
            ImageView imageView = createBackgroundImage(getContext(),bitmap);
            imageView.setScaleType(ScaleType.CENTER_CROP);
            mediaView.addView(imageView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));

            ImageView blurView = new ImageView(getContext());
            blurView.setScaleType(ScaleType.FIT_XY);
            blurView.setImageResource(DrawableRes.blur);
            mediaView.addView(blurView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        } else {
            String url = getImageUrl();
            if (!TextUtils.isEmpty(url)) {
                final ImageView imageView = createBackgroundImage(getContext(),null);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                mediaView.addView(imageView,params);

                ImageView blurView = new ImageView(getContext());
                blurView.setScaleType(ScaleType.FIT_XY);
                blurView.setImageResource(DrawableRes.blur);
                mediaView.addView(blurView,new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
                // The load finishes after this method returns, so the ad image added by the caller
                // is already above these views when the bitmap arrives.
                loadImage(url, new ImageLoadListener() {
                    @Override
                    public void onError(String imageUrl, String errMsg) {
                        LogUtil.d("MixNativeBannerView", "load bgimg failed: " + errMsg);
                        // On a failed load the container falls back to a fixed background colour.
                        mediaView.setBackgroundColor(Color.parseColor("#80000000"));
                    }

                    @Override
                    public void onBitmap(String imageUrl, Bitmap bitmap) {
                        if (bitmap == null) {
                            LogUtil.d("MixNativeBannerView", "load bgimg failed: bitmap is null");
                            mediaView.setBackgroundColor(Color.parseColor("#80000000"));
                        } else {
                            LogUtil.d("MixNativeBannerView", "load bgimg Success");
                            // Kept so closeAd can recycle it.
                            backgroundBitmap = bitmap;
                            imageView.setImageBitmap(backgroundBitmap);
                        }
                    }
                });
            } else {
                // With neither a bitmap nor a URL, only the fixed colour is shown.
                mediaView.setBackgroundColor(Color.parseColor("#80000000"));
            }
        }

        LogUtil.d("MixNativeBannerView", "setMediaBG end");
    }

    private void bindListeners() {
        // Consuming clicks on the whole view keeps them from reaching views underneath.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拦截整体点击，不做处理
            }
        });
        if (closeView != null) {
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeAd();
                }
            });
        }
        // buttonView is null in the fallback layout, so only the close icon gets a listener there.
        if (buttonView != null) {
            setDownloadListener(buttonView);
        }
    }

    @Override
    protected void initViews() {
        // Must be read before the layout is built, since initBannerLayout branches on style == 4.
        style = adObject.getSubStyle();
        // Sub-styles 9, 10 and 11 use the fallback layout; canShow returns false for exactly
        // these.
        if(style==9||style==10||style==11){
            //初始化备用布局
            initFallbackLayout();
        }else{
            //初始化布局
            initBannerLayout();
        }
        mediaViews.add(this);
        bindListeners();
    }

    @Override
    protected boolean canShow(){
        // Banner height in dp, converted to pixels at the end. For example, style 3 sets 3
        // description lines and 120dp, and any unlisted style uses 1 line each and 50dp.
        int height = 100;
        boolean canShow = false;
        //判断是否显示
        //若为默认样式则为50dp  取1行
        switch (style){
            case 1:
                descView.setLines(2);
                canShow = true;
                height = 80;
                break;
            case 2:
                descView.setLines(2);
                canShow = true;
                break;
            case 3:
                descView.setLines(3);
                canShow = true;
                height = 120;
                break;
            case 4:
                descView.setLines(3);
                canShow = true;
                height = 150;
                break;
            // Fallback styles set only a height and never touch titleView or descView, which do
            // not exist in that layout.
            case 9:
                height = 50;
                break;
            case 10:
                height = 80;
                break;
            case 11:
                break;
            default:
                titleView.setLines(1);
                descView.setLines(1);
                height = 50;
                canShow = true;
                break;
        }

        viewHeight = DensityUtil.dip2px(getContext(),height);
        // Full width, fixed height in pixels.
        setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,viewHeight));
        return canShow;
    }

    @Override
    public void closeAd() {
        super.closeAd();
        // Recycling frees the pixel memory; the field is cleared so a later close does not recycle
        // it again.
        if(backgroundBitmap != null && !backgroundBitmap.isRecycled()){
            backgroundBitmap.recycle();
            backgroundBitmap = null;
        }
    }

    @Override
    protected void addToContainer(AdInfo adInfo, String viewType) {
        super.addToContainer(adInfo, viewType);
        if(buttonView == null)return;
        // Pulses the button from scale 1 to 0.8 and back once per second, forever; the set is kept
        // in the inherited animator field.
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator animatorX = ObjectAnimator.ofFloat(buttonView,"scaleX",1,0.8f,1);
        ObjectAnimator animatorY = ObjectAnimator.ofFloat(buttonView,"scaleY",1,0.8f,1);
        animatorX.setRepeatCount(ObjectAnimator.INFINITE);
        animatorY.setRepeatCount(ObjectAnimator.INFINITE);
        animatorSet.setDuration(1000);
        animatorSet.play(animatorX).with(animatorY);
        animator = animatorSet;
        animatorSet.start();
    }

    @Override
    protected String getAdType() {
        return "banner";
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);
        imageView.setId(IdRes.img_big);
        // The container takes the image's width-to-height ratio, e.g. a 640×400 bitmap gives 1.6.
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        float ratio = width / height;
        mediaContainer.setRatio(ratio);
        //先给父布局设置比例，再根据比例计算出背景的宽高，图片不拉伸
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // A mutable RGB_565 copy is used as the blurred background, and this copy is what closeAd
        // recycles.
        backgroundBitmap=bitmap.copy(Bitmap.Config.RGB_565,true);
        // The background is added before the image, so the image is drawn above the background and
        // the blur.
        setMediaBackground(mediaContainer,backgroundBitmap);
        mediaContainer.addView(imageView,params);
        setAdLogo(logoLayout);
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        // A media view has no known size, so a fixed 1.6 ratio is used, with the ad's image
        // bitmap, if any, as the background.
        mediaContainer.setRatio(1.6f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.rightMargin = DensityUtil.dip2px(getContext(), 4);
        params.gravity = Gravity.CENTER;
        setMediaBackground(mediaContainer,adData.getImageBitmap());
        mediaContainer.addView(mediaView,params);
        setAdLogo(logoLayout);
    }

    @Override
    public void showAd(AdInfo adInfo) {
        // A view that already has a parent is reported as an open failure with code -10 and not
        // shown.
        if (getParent() != null) {
            LogUtil.log("IBaseNativeView", "不知道从哪里来的parent：" + this);
            adObject.reportOpenFail("-10", "Please check that the view has a parent view", "","");
            return;
        }
        // Bannered styles load resources through the base class. Fallback styles, where canShow
        // returns false, are marked ready, registered with the binder and added at once.
        if(canShow()) {
            setAdResources(adInfo);
        }else{
            resourcesReady = true;
            if(adLayoutInfo != null) {
                registerNativeView(adLayoutInfo.getBinding());
            }
            addToContainer(adInfo,getAdType());
        }
    }
}
