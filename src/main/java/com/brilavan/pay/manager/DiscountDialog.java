/*
 * Builds a payment-choice dialog that shows an item's price and name, plus two option ("aisle")
 * views whose clicks go to listeners set later. When constructed, it looks up the layout
 * "pay_style_layout1" by name. If the app has that layout, the dialog arranges it in code: it
 * sizes it for portrait or landscape and orders the two options from a stored preference. If not,
 * it falls back to "dialog_payresult" and keeps the options hidden until listeners arrive.
 * setAisle1Listener and setAisle2Listener show or hide the matching view and store the listener,
 * so they must come after construction. showGiftCoinPercent and setTitle only reach views that are
 * looked up in the fallback layout.
 */
package com.brilavan.pay.manager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;

import java.text.DecimalFormat;

public class DiscountDialog extends Dialog {
    private TextView discountView;
    private ImageView discountIcon;
    private LinearLayout contentLayout;
    private ImageView titleIcon;
    private View aisle1View;
    private View aisle2View;
    /**
     * The wrapper click handlers in setupLayout read this at click time, so a listener set or
     * replaced later takes effect without registering again.
     */
    private View.OnClickListener aisle1Listener = null;
    private View.OnClickListener aisle2Listener = null;
    private ImageView closeButton;
    private TextView nameView;
    private TextView priceView;
    /**
     * In the styled layout these are the same views as aisle1View and aisle2View, because both
     * lookups use the pay_style_aisle ids; the casts require them to be LinearLayouts.
     */
    private LinearLayout aisle1Layout,aisle2Layout;
    private int aisle1Id,aisle2Id;
    /**
     * A stored preference that orders the styled options. 0 puts option 2 below option 1, 1 puts
     * option 1 below option 2, and any other value keeps the placement from the XML.
     */
    private int payFirst;
    private TextView titleView;

    /**
     * name must not be null, because setupLayout calls name.length() on both paths; price is shown
     * divided by 100.
     */
    public DiscountDialog(Context context, int price, String name) {
        super(context);
        setupLayout(context,price,name);
    }

    void setupLayout(final Context context, int price, String name) {
        /**
         * 检查是使用抽象layout还是空layout
         */
        int layout_id = getContext().getResources().getIdentifier("pay_style_layout1", "layout", getContext().getPackageName());
        payFirst = PrefUtil.getInt("prefix_payfirst", "payFirst", 0);
        LogUtil.d("pay", "payFirst->"+payFirst+",price->"+price);
        // getIdentifier returns 0 when no resource has that name, so a positive id means the app
        // includes the styled layout.
        if(layout_id > 0) {
            RelativeLayout content_layout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(layout_id, null);
            int content_id = getContext().getResources().getIdentifier("pay_style_content", "id", getContext().getPackageName());
            int title_id = getContext().getResources().getIdentifier("pay_style_title", "id", getContext().getPackageName());
            contentLayout = (LinearLayout) content_layout.findViewById(content_id);
            titleIcon = (ImageView) content_layout.findViewById(title_id);
            nameView = (TextView) content_layout.findViewById(getContext().getResources().getIdentifier("pay_style_name", "id", getContext().getPackageName()));
            priceView = (TextView) content_layout.findViewById(getContext().getResources().getIdentifier("pay_style_price", "id", getContext().getPackageName()));

            aisle1View = content_layout.findViewById(getContext().getResources().getIdentifier("pay_style_aisle1", "id", getContext().getPackageName()));
            aisle2View = content_layout.findViewById(getContext().getResources().getIdentifier("pay_style_aisle2", "id", getContext().getPackageName()));
            closeButton = (ImageView) content_layout.findViewById(getContext().getResources().getIdentifier("pay_style_close", "id", getContext().getPackageName()));
            aisle1Id = getContext().getResources().getIdentifier("pay_style_aisle1", "id", getContext().getPackageName());
            aisle2Id = getContext().getResources().getIdentifier("pay_style_aisle2", "id", getContext().getPackageName());
            aisle1Layout = (LinearLayout) content_layout.findViewById(aisle1Id);
            aisle2Layout = (LinearLayout) content_layout.findViewById(aisle2Id);
            if(payFirst == 0){
                // New params replace every XML rule on the moved view, so only BELOW the other
                // option and a 10dp top margin remain.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW,aisle1Id);
                params.topMargin = DensityUtil.dip2px(context,10);
                aisle2Layout.setLayoutParams(params);
            }else if(payFirst == 1){
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.BELOW,aisle2Id);
                params.topMargin = DensityUtil.dip2px(context,10);
                aisle1Layout.setLayoutParams(params);
            }
            // 价格、道具名称有效时才生效
            if (price > 0) {
                // Only positive prices are written, so zero or a negative price keeps the layout's
                // own text. For example, 1999 becomes "19.99元" and 5 becomes "0.05元".
                DecimalFormat df = new DecimalFormat("0.00");
                if (priceView != null) {
                    String str = df.format(price / 100.0) + "元";
                    priceView.setText(str);
                }
            }
            // An empty name keeps the layout's text.
            if (name.length() > 0) {
                if (nameView != null) {
                    nameView.setText(name);
                    // Horizontal scrolling, an unlimited marquee repeat (-1) and focus are what a
                    // TextView marquee needs, so a long name can scroll instead of being cut off.
                    nameView.setHorizontallyScrolling(true);
                    nameView.setMarqueeRepeatLimit(-1);
                    nameView.setClickable(true);
                    nameView.setFocusableInTouchMode(true);
                    nameView.requestFocus();
                    nameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Clicking the name takes focus again, so the marquee can run again if
                            // focus has moved.
                            nameView.setClickable(true);
                            nameView.setFocusableInTouchMode(true);
                            nameView.requestFocus();
                        }
                    });
                }
            }
            // closeButton, aisle1View and aisle2View are used here without null checks, so the
            // styled layout must contain the close and both aisle ids.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            aisle1View.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (aisle1Listener != null)
                    {
                        aisle1Listener.onClick(view);
                    }
                }
            });
            aisle2View.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (aisle2Listener != null)
                    {
                        aisle2Listener.onClick(view);
                    }
                }
            });

            //如果横屏，用高度作为标准
            DisplayMetrics dm = new DisplayMetrics();
            // Sizing uses the default display's full size, not the dialog's own size.
            getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            // th is the title height, and divide (350dp) caps the dialog's size.
            int th = DensityUtil.dip2px(getContext(),60);
            boolean isPortrait = false;
            boolean isLandsCape = false;
            int divide = DensityUtil.dip2px(getContext(),350);
            LogUtil.d("DiscountDialog","divide width->"+divide+",widthPixels->"+widthPixels+",heightPixels->"+heightPixels);
            // A square screen counts as portrait.
            if(widthPixels <= heightPixels){
                isPortrait = true;
            }else {
                isLandsCape = true;
            }
            if(isLandsCape){
                // In landscape the screen height limits the size, capped at divide. On a 1920x1080
                // screen with divide at 1050 px, width is 1050; if th is 180 px and 10dp is 30 px,
                // the content is 870 wide and 840 tall.
                int width = heightPixels;
                if(divide <= heightPixels){
                    width = divide;
                }
                int contentWidth = width - th;
                RelativeLayout.LayoutParams contentLayoutLayoutParams = new RelativeLayout.LayoutParams(contentWidth,contentWidth-DensityUtil.dip2px(getContext(),10));
                contentLayoutLayoutParams.bottomMargin = -1*th;
                contentLayoutLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentLayout.setLayoutParams(contentLayoutLayoutParams);
                LogUtil.d("DiscountDialog","width->"+width);
                LogUtil.d("DiscountDialog","th->"+th);
                int rm = DensityUtil.dip2px(getContext(),70);
                RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(width-rm*2,th);
                // The negative bottom margin pulls the title icon down over the top edge of the
                // content it sits above.
                titleLayoutParams.bottomMargin = DensityUtil.dip2px(getContext(),-34);
                titleLayoutParams.topMargin = DensityUtil.dip2px(getContext(),10);
                titleLayoutParams.addRule(RelativeLayout.ABOVE,content_id);
                titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                titleIcon.setLayoutParams(titleLayoutParams);

                int closeSize = DensityUtil.dip2px(getContext(),40);
                RelativeLayout.LayoutParams closeLayoutParams = new RelativeLayout.LayoutParams(closeSize,closeSize);
                // Only landscape moves the close button, to the right of the title icon; portrait
                // keeps its XML place.
                closeLayoutParams.addRule(RelativeLayout.RIGHT_OF,title_id);
                closeLayoutParams.leftMargin = DensityUtil.dip2px(getContext(),10);
                closeLayoutParams.topMargin = DensityUtil.dip2px(getContext(),18);
                closeButton.setLayoutParams(closeLayoutParams);
            }else if(isPortrait){
                int margin = DensityUtil.dip2px(getContext(),30);
                // In portrait the content spans the width minus 30dp on each side, and its height
                // is fixed at divide whatever the screen height.
                RelativeLayout.LayoutParams contentLayoutLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,divide);
                contentLayoutLayoutParams.rightMargin = margin;
                contentLayoutLayoutParams.leftMargin = margin;
                contentLayoutLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                contentLayout.setLayoutParams(contentLayoutLayoutParams);

                int rm = DensityUtil.dip2px(getContext(),70);

                // In portrait the title overlaps the content by 22dp, less than the 34dp used in
                // landscape.
                RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,th);
                titleLayoutParams.rightMargin = rm;
                titleLayoutParams.leftMargin = rm;
                titleLayoutParams.bottomMargin = DensityUtil.dip2px(getContext(),-22);
                titleLayoutParams.addRule(RelativeLayout.ABOVE,content_id);
                titleLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                titleIcon.setLayoutParams(titleLayoutParams);
            }

            // The window feature must be requested before setContentView; requesting it after the
            // content is added throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(content_layout,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));

            Window dlgWindow = getWindow();
            if (dlgWindow != null) {
                // FLAG_DIM_BEHIND is cleared and the dim amount set to zero, so nothing behind the
                // dialog is darkened.
                dlgWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                // No decor padding, a transparent background and match-parent size let the styled
                // layout fill the whole screen and position itself.
                dlgWindow.getDecorView().setPadding(0, 0, 0, 0);
                dlgWindow.setBackgroundDrawable(new ColorDrawable(0));
                dlgWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dlgWindow.setDimAmount(0.0f);
            }
        }else {
            // Fallback path: a plain centred dialog built from dialog_payresult, with views found
            // by id on the dialog.
            String package_name = context.getPackageName();
            //控制窗口位置
            Window dlgWindow = getWindow();
            // The window wraps its content and is centred, instead of filling the screen as in the
            // styled path.
            WindowManager.LayoutParams windowManagerLayoutParams = dlgWindow.getAttributes();
            dlgWindow.setGravity(Gravity.CENTER);
            windowManagerLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            windowManagerLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dlgWindow.setAttributes(windowManagerLayoutParams);
            int layoutId = context.getResources().getIdentifier("dialog_payresult", "layout", context.getPackageName());
            ViewGroup contentView = (ViewGroup)LayoutInflater.from(context).inflate(layoutId, null);
            setContentView(contentView);

            // The "translucent" color resource becomes the window background.
            int colorId = context.getResources().getIdentifier("translucent", "color", package_name);
            getWindow().setBackgroundDrawableResource(colorId);

            if (price > 0) {
                DecimalFormat df = new DecimalFormat("0.00");
                int id = context.getResources().getIdentifier("txt_price", "id", context.getPackageName());
                TextView view = (TextView)findViewById(id);
                if (view != null) {
                    String str = df.format(price / 100.0) + "元";
                    view.setText(str);
                }
            }

            // Unlike the styled path, no click handler here asks for focus again.
            if (name.length() > 0) {
                int id = context.getResources().getIdentifier("txt_desc", "id", context.getPackageName());
                TextView txt = (TextView)findViewById(id);
                if (txt != null) {
                    txt.setHorizontallyScrolling(true);
                    txt.setMarqueeRepeatLimit(-1);
                    txt.setClickable(true);
                    txt.setFocusableInTouchMode(true);
                    txt.requestFocus();
                    txt.setText(name);
                }
            }

            // discountView and discountIcon are only set on this path, so showGiftCoinPercent does
            // nothing with the styled layout.
            discountView = (TextView)findViewById(context.getResources().getIdentifier("txt_youhui", "id", context.getPackageName()));
            discountIcon = (ImageView)findViewById(context.getResources().getIdentifier("iv_youhui", "id", context.getPackageName()));

            ImageButton btn = (ImageButton)findViewById(context.getResources().getIdentifier("wb_btn_cancel", "id", context.getPackageName()));
            if (btn != null) {
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            }

            // In this layout, option 1 is the view with id "btnWx" and option 2 is "btnZfb".
            aisle1View = findViewById(context.getResources().getIdentifier("btnWx", "id", context.getPackageName()));
            if (aisle1View != null)
            {
                aisle1View.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if (aisle1Listener != null)
                        {
                            aisle1Listener.onClick(view);
                        }
                    }
                });
                aisle1View.setVisibility(View.GONE);
            }
            // Both fallback buttons start hidden and only appear once a non-null listener is set
            // via setAisle1Listener or setAisle2Listener.
            aisle2View = findViewById(context.getResources().getIdentifier("btnZfb", "id", context.getPackageName()));
            if (aisle2View != null)
            {
                aisle2View.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        if (aisle2Listener != null)
                        {
                            aisle2Listener.onClick(view);
                        }
                    }
                });
                aisle2View.setVisibility(View.GONE);
            }

            // titleView is only found here, so setTitle only changes the fallback layout.
            titleView = (TextView) findViewById(context.getResources().getIdentifier("title", "id", context.getPackageName()));
        }
    }

    /**
     * percent is a fraction and the cast truncates: 0.15 shows 15 and 0.129 shows 12. Zero or a
     * negative value changes nothing, and discountIcon is assumed present whenever discountView
     * is.
     */
    public void showGiftCoinPercent(float percent) {
        if (percent > 0 && discountView != null)
        {
            discountView.setText("微信,支付宝多送" + ((int)(percent*100)) + "%");

            discountView.setVisibility(View.VISIBLE);
            discountIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A non-null listener shows option 1 and a null one hides it. This needs aisle1View to have
     * been found during construction.
     */
    public void setAisle1Listener(View.OnClickListener listener)
    {
        int visibility = View.VISIBLE;
        if (listener == null)
        {
            visibility = View.GONE;
        }

        aisle1View.setVisibility(visibility);

        aisle1Listener = listener;
    }

    public void setAisle2Listener(View.OnClickListener listener)
    {
        int visibility = View.VISIBLE;
        if (listener == null)
        {
            visibility = View.GONE;
        }

        aisle2View.setVisibility(visibility);

        aisle2Listener = listener;
    }

    /**
     * Overrides Dialog.setTitle without calling super, so the window title itself is never set. An
     * empty title is ignored, and title must not be null.
     */
    @Override
    public void setTitle(CharSequence title)
    {
        if (title.length() > 0) {
            if (titleView != null) {
                titleView.setText(title);
            }
        }
    }
}
