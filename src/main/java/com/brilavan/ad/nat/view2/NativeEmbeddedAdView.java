/*
 * Places a native ad over an area given by coordinates in the ad's view_json parameter: a media
 * rectangle (showRect), a main click rectangle and an optional button rectangle (clickRect).
 * initViews builds a frame of three overlapping views and a binder for them. canShow sizes this
 * view to the bounding box of all rectangles and positions each child inside it relative to that
 * box. Colours from the JSON are applied to the click areas. The ad image or media view is later
 * added to fill the media rectangle.
 */
package com.brilavan.ad.nat.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.binder.NativeViewBinder;
import com.brilavan.ad.nat.view.ImageNativeAdView;
import com.brilavan.core.common.utils.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.res.ids.IdRes;

/**
 * Native ad view whose size and position come entirely from view_json.
 */
public class NativeEmbeddedAdView extends ImageNativeAdView {
    private FrameLayout rootFrame;
    private FrameLayout mediaContainer;
    private View dialogLayout;
    private TextView dialogBtn;
    private LinearLayout logoLayout;

    public NativeEmbeddedAdView(@NonNull Context context, NativeAdData adData) {
        super(context,adData);
        LogUtil.log("NativeEmbeddedAdView", "NativeEmbeddedAdView -- NativeAdData:" + adData);
    }

    @Override
    protected void initViews() {
        mediaContainer = new FrameLayout(getContext());
        dialogLayout = new View(getContext());
        dialogBtn = new TextView(getContext());
        // Children are added in the order media, click area, button, so the button is drawn on top
        // and the click area covers the media.
        rootFrame = new FrameLayout(getContext());
        logoLayout = new LinearLayout(getContext());
        logoLayout.setOrientation(LinearLayout.HORIZONTAL);
        rootFrame.addView(mediaContainer);
        rootFrame.addView(dialogLayout);
        rootFrame.addView(dialogBtn);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        addView(rootFrame,params);

        mediaContainer.setId(IdRes.fl_mediaViewContainer);
        dialogLayout.setId(IdRes.dialog_layout);
        dialogBtn.setId(IdRes.dialog_btn);
        // Both click views stay transparent unless canShow finds a colour for them.
        dialogLayout.setBackgroundColor(Color.TRANSPARENT);
        dialogBtn.setBackgroundColor(Color.TRANSPARENT);
        // The logo layout is only added to the media container later, in canShow.
        logoLayout.setId(IdRes.logo_view);
        NativeViewBinder nativeViewBinder = new NativeViewBinder(rootFrame);
        nativeViewBinder.setCallToActionId(IdRes.dialog_btn);
        nativeViewBinder.setMediaViewId(IdRes.fl_mediaViewContainer);
        nativeViewBinder.setLogoLayoutId(IdRes.logo_view);
        adLayoutInfo = nativeViewBinder;
    }

    @Override
    protected boolean canShow(){
        try {
            String json = adObject.getParam("view_json");
            JSONObject jsonObject = new JSONObject(json);
            LogUtil.log("NativeEmbeddedAdView", "NativeEmbeddedAdView -- showAd json:" + json);
            JSONObject showRect = jsonObject.optJSONObject("showRect");
            JSONArray clickRect = jsonObject.optJSONArray("clickRect");
            // Layout is applied only when showRect exists and clickRect has at least one element.
            // Otherwise the children keep their default sizes, but the logo is still added and
            // true is still returned.
            if(clickRect != null && clickRect.length()>0&&showRect!=null) {
                JSONObject mainObj = clickRect.optJSONObject(0);
                JSONObject subObject = null;
                // The second clickRect entry, if present, describes the button; its colour goes to
                // dialogBtn.
                if(clickRect.length()>1){
                    subObject = clickRect.optJSONObject(1);
                    if(subObject!=null) {
                        String btnBgColor = subObject.optString("color");
                        // A colour is only applied if it contains '#'; a malformed one is left out.
                        if (!TextUtils.isEmpty(btnBgColor) && btnBgColor.contains("#")) {
                            try {
                                dialogBtn.setBackgroundColor(Color.parseColor(btnBgColor));
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // optString returns an empty string for a missing key, so no colour is set then.
                // Color.parseColor rejects unknown formats, and that exception is caught.
                String dialogBgColor = mainObj.optString("color");
                if(!TextUtils.isEmpty(dialogBgColor) && dialogBgColor.contains("#")){
                    try {
                        dialogLayout.setBackgroundColor(Color.parseColor(dialogBgColor));
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }

                // Missing coordinates read as 0 through optInt.
                int mainX = mainObj.optInt("x");
                int mainY = mainObj.optInt("y");
                int mainW = mainObj.optInt("w");
                int mainH = mainObj.optInt("h");
                int left = mainX, top = mainY;
                int right = mainX + mainW;
                int bottom = mainY + mainH;

                int subX,subY,subW,subH;
                if(subObject != null) {
                    subX = subObject.optInt("x");
                    subY = subObject.optInt("y");
                    subW = subObject.optInt("w");
                    subH = subObject.optInt("h");
                    left = Math.min(left, subX);//取最左边的点
                    top = Math.min(top, subY);//取最高的点
                    right = Math.max(right, subX + subW);//取最右边的点
                    bottom = Math.max(bottom, subY + subH);//取最下面的点
                }else{
                    subX = mainX;
                    subY = mainY;
                    subW = mainW;
                    subH = mainH;
                }
                int showX = showRect.optInt("x");
                int showY = showRect.optInt("y");
                int showW = showRect.optInt("w");
                int showH = showRect.optInt("h");

                // The box is widened to include showRect. For example, main (10,200,300×100),
                // button (200,260,80×30) and show (0,100,320×180) give left 0, top 100, right 320
                // and bottom 300.
                left = Math.min(left, showX);
                top = Math.min(top, showY);
                right = Math.max(right, showX+showW);
                bottom = Math.max(bottom, showY+showH);

                int rootW = right - left;
                int rootH = bottom - top;
                //root布局的大小要包住所有的大小，横纵坐标也要一样
                FrameLayout.LayoutParams layParams = new FrameLayout.LayoutParams(rootW, rootH);
                layParams.topMargin = top;
                layParams.leftMargin = left;
                // In that example this view is 320×200 with margins (0,100), and each child below
                // is placed at its own coordinates minus (left, top).
                setLayoutParams(layParams);

                FrameLayout.LayoutParams dialogLayParams = new FrameLayout.LayoutParams(mainW,mainH);
                dialogLayParams.topMargin = mainY - top;
                dialogLayParams.leftMargin = mainX - left;
                dialogLayout.setLayoutParams(dialogLayParams);

                //按钮的布局
                FrameLayout.LayoutParams dialogBtnLayParams = new FrameLayout.LayoutParams(subW,subH);
                dialogBtnLayParams.topMargin = subY - top;
                dialogBtnLayParams.leftMargin = subX - left;
                dialogBtn.setLayoutParams(dialogBtnLayParams);

                FrameLayout.LayoutParams mediaLayParams = new FrameLayout.LayoutParams(showW,showH);
                mediaLayParams.topMargin = showY - top;
                mediaLayParams.leftMargin = showX - left;
                mediaContainer.setLayoutParams(mediaLayParams);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        //加GG标
        FrameLayout.LayoutParams glayParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        glayParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
        mediaContainer.addView(logoLayout,glayParams);
        setAdLogo(logoLayout);
        // All three child views are registered as media views.
        mediaViews.add(dialogLayout);
        mediaViews.add(mediaContainer);
        mediaViews.add(dialogBtn);
        return true;
    }

    @Override
    protected void setImageViewParams(Bitmap bitmap) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ScaleType.FIT_CENTER);
        imageView.setId(IdRes.img_big);
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mediaContainer.addView(imageView,params);
    }

    @Override
    protected void setMediaViewParams(View mediaView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        mediaContainer.addView(mediaView,params);
    }

    @Override
    protected String getAdType() {
        // Reported ad type is "msg", unlike the banner views.
        return "msg";
    }
}
