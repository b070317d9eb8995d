/*
 * Builds a full-screen, transparent dialog offering two payment options, with a close button and a
 * title image. The constructor inflates a layout found by name and reads the payFirst preference
 * to decide which option sits on top. It also installs click wrappers that forward to listeners
 * held in fields, and sizes the content and title for landscape or portrait from the screen
 * metrics. Callers then set the close and option listeners, and the option setters also decide
 * whether each option is visible.
 */
package com.brilavan.pay.manager;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;

/**
 * @desc 支付失败弹窗
 */
public class PayFailDialog extends Dialog {
    private ImageView closeButton;
    private ImageView titleImage;
    private View aisle1View, aisle2View;
    /**
     * Null until set. The click wrappers installed in setupViews read these at click time, so
     * listeners may be assigned before or after the dialog is shown.
     */
    private View.OnClickListener aisle1Listener = null, aisle2Listener = null, closeListener = null;
    private LinearLayout contentLayout, aisle1Layout, aisle2Layout;
    private int payFirst;
    private int aisle1Id, aisle2Id;

    public PayFailDialog(Context context) {
        super(context);
        setupViews(context);
    }

    //初始化弹窗
    void setupViews(Context context) {
        // Layout and view ids are looked up by name at runtime. getIdentifier returns 0 when a
        // name is not found.
        int layoutId = context.getResources().getIdentifier("pay_style_layout1_fail", "layout", context.getPackageName());
        // Read before the layout check. Only 0 and 1 pick an ordering below; any other value keeps
        // the positions from the layout XML.
        payFirst = PrefUtil.getInt("prefix_payfirst", "payFirst", 0);

        // Everything below, including the view fields that setAisle1Listener and setAisle2Listener
        // use, is set up only when the layout resource exists.
        if (layoutId > 0) {
            RelativeLayout layout = (RelativeLayout) LayoutInflater.from(context).inflate(layoutId, null);
            int contentId = context.getResources().getIdentifier("pay_style_fail_content", "id", context.getPackageName());
            int titleId = context.getResources().getIdentifier("pay_style_fail_title", "id", context.getPackageName());
            this.contentLayout = layout.findViewById(contentId);
            this.titleImage = layout.findViewById(titleId);

            int idAisle1View = context.getResources().getIdentifier("pay_style_fail_aisle1", "id", context.getPackageName());
            int idAisle2View = context.getResources().getIdentifier("pay_style_fail_aisle2", "id", context.getPackageName());
            this.aisle1View = layout.findViewById(idAisle1View);
            this.aisle2View = layout.findViewById(idAisle2View);
            int idClose = context.getResources().getIdentifier("pay_style_fail_close", "id", context.getPackageName());
            this.closeButton = layout.findViewById(idClose);

            // These resolve the same names as idAisle1View and idAisle2View, so aisle1Layout and
            // aisle1View are one view, cast here to LinearLayout, and likewise for aisle 2.
            aisle1Id = getContext().getResources().getIdentifier("pay_style_fail_aisle1", "id", getContext().getPackageName());
            aisle2Id = getContext().getResources().getIdentifier("pay_style_fail_aisle2", "id", getContext().getPackageName());
            aisle1Layout = layout.findViewById(aisle1Id);
            aisle2Layout = layout.findViewById(aisle2Id);

            // New params replace the XML ones for the moved option: full width, wrap height, 20dp
            // below the other option. With payFirst 0 aisle 1 is on top; with 1 aisle 2 is on top.
            if (payFirst == 0) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, aisle1Id);
                layoutParams.topMargin = DensityUtil.dip2px(context, 20f);
                aisle2Layout.setLayoutParams(layoutParams);
            } else if (payFirst == 1) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.addRule(RelativeLayout.BELOW, aisle2Id);
                layoutParams.topMargin = DensityUtil.dip2px(context, 20f);
                aisle1Layout.setLayoutParams(layoutParams);
            }

            //关闭
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Fades the tapped button from transparent to opaque over 300 ms. The close
                    // listener then runs and the dialog is dismissed without waiting for the
                    // animation.
                    ObjectAnimator oa = ObjectAnimator.ofFloat(view, View.ALPHA, 0.0f, 1.0f);
                    oa.setDuration(300);
                    oa.start();
                    if (closeListener != null)
                        closeListener.onClick(view);
                    PayFailDialog.this.dismiss();
                }
            });
            aisle1View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (aisle1Listener != null)
                        aisle1Listener.onClick(view);
                }
            });
            aisle2View.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (aisle2Listener != null)
                        aisle2Listener.onClick(view);
                }
            });

            // The window already exists before setContentView, so its display metrics can drive
            // the sizing below.
            DisplayMetrics dm = new DisplayMetrics();
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;

            int th = DensityUtil.dip2px(context, 60f);
            int width = DensityUtil.dip2px(context, 340f);
            LogUtil.debug("DiscountDialog", "divide width->" + width + ",widthPixels->" + widthPixels + ",heightPixels->" + heightPixels);
            // Landscape: the dialog width is 340dp capped at the screen height, and the content is
            // a near-square of that width minus th. Example with 680 px for 340dp, 120 px for th
            // and a 1280x720 screen: width stays 680, and the content is 560 wide and 560 minus
            // 10dp tall.
            if (widthPixels > heightPixels) {
                width = width > heightPixels ? heightPixels : width;
                int contentWidth = width - th;
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(contentWidth, contentWidth - DensityUtil.dip2px(context, 10f));
                params.bottomMargin = th * -1;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentLayout.setLayoutParams(params);

                LogUtil.debug("DiscountDialog", "width->" + width);
                LogUtil.debug("DiscountDialog", "th->" + th);
                int landMargin = DensityUtil.dip2px(context, 70f);
                // The title is the width minus 70dp on each side (400 px in the example above), th
                // tall, and centred above the content. Its -34dp bottom margin makes it overlap
                // the content's top edge by 34dp.
                RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(width - landMargin * 2, th);
                msgParams.bottomMargin = DensityUtil.dip2px(context, -34f);
                msgParams.topMargin = DensityUtil.dip2px(context, 10f);
                msgParams.addRule(RelativeLayout.ABOVE, contentId);
                msgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                titleImage.setLayoutParams(msgParams);
                int len = DensityUtil.dip2px(context, 40f);
                RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(len, len);
                // The close button is a 40dp square placed 10dp to the right of the title. The
                // portrait branch leaves its XML placement untouched.
                buttonParam.addRule(RelativeLayout.RIGHT_OF, titleId);
                buttonParam.leftMargin = DensityUtil.dip2px(context, 10f);
                buttonParam.topMargin = DensityUtil.dip2px(context, 18f);
                closeButton.setLayoutParams(buttonParam);

            } else {
                // Portrait: the content spans the screen width less 30dp on each side and is 340dp
                // tall. The title is inset 70dp on each side and overlaps the content by 22dp.
                int margin = DensityUtil.dip2px(context, 30f);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
                params.rightMargin = margin;
                params.leftMargin = margin;
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentLayout.setLayoutParams(params);

                int ViewMargin = DensityUtil.dip2px(context, 70f);
                RelativeLayout.LayoutParams msgParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, th);
                msgParams.rightMargin = ViewMargin;
                msgParams.leftMargin = ViewMargin;
                msgParams.bottomMargin = DensityUtil.dip2px(context, -22f);
                msgParams.addRule(RelativeLayout.ABOVE, contentId);
                msgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                titleImage.setLayoutParams(msgParams);
            }

            // Must come before setContentView, since Android throws if a window feature is
            // requested after content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(layout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Window window = getWindow();
            if (window != null) {
                // No dim, no background, no decor padding and a match-parent size, so only the
                // inflated layout shows over what lies behind the dialog.
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.getDecorView().setPadding(0, 0, 0, 0);
                window.setBackgroundDrawable(new ColorDrawable(0x00000000));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setDimAmount(0.0f);
            }
        }
    }

    //事件对接
    public void setCloseListener(View.OnClickListener listener) {
        // Runs on close before the dialog dismisses; with null, closing only dismisses.
        closeListener = listener;
    }

    /**
     * A null listener hides the option (GONE) as well as clearing it, and a non-null one makes the
     * option visible. This needs setupViews to have found the layout.
     */
    public void setAisle1Listener(View.OnClickListener listener) {
        this.aisle1View.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        this.aisle1Listener = listener;
    }

    /**
     * Same rule as setAisle1Listener, for the second option.
     */
    public void setAisle2Listener(View.OnClickListener listener) {
        this.aisle2View.setVisibility(listener == null ? View.GONE : View.VISIBLE);
        this.aisle2Listener = listener;
    }
}
