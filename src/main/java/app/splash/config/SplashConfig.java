package app.splash.config;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.vi.db.DBUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.AppUtil;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.kinetic.ui.AutoSizeTextView;
import com.brilavan.core.kinetic.common.param.Utils;

import app.res.ids.AppLayouts;
import app.res.ids.AppStyles;
import app.res.ids.DrawableRes;
import app.res.ids.IdRes;
import app.res.ids.StringRes;
import app.sdk.core.CoreManager;
import app.oaid.mapping.AssetMappingConfig;
import app.game.splash.sdk.age.AgeInfo;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SplashConfig {
    /**
     * loadConfig falls back to whatever this already holds, so a value given to setAppDelayTime
     * before loading survives a config without APPDelayTime.
     */
    private int appDelayTime;
    private int delaySplashAD;
    private int companyIndex;
    private boolean debug = false;
    private String gameOpenActivity;
    private int orientation;
    private String splashFile;
    private int splashTime;
    /**
     * Set on the first getInstance call and never replaced, so every caller shares one set of
     * settings.
     */
    private static SplashConfig instance;
    private String[] permissions;
    /**
     * Raw text of each direct child element of the config root, keyed by tag name; a repeated tag
     * overwrites the earlier entry. getConfigString only reads it on KitKat and above.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private ArrayMap<String, String> configValues = new ArrayMap<>();
    /**
     * The initial values of these boolean fields are the defaults for their keys, because
     * loadConfig passes the current field as the fallback; a config without NoSplash, for example,
     * leaves noSplash false.
     */
    private boolean sdkEnabled = true;
    private boolean withSplashAd = true;
    private boolean noSplash = false;
    private boolean blackFirst = false;
    private boolean fixSpecialScreen = true;
    private boolean copyright = false;
    private boolean autoFullScreen = true;
    /**
     * Stays 0 until loadConfig runs; after loading, a missing or non-numeric AutoProtocol gives
     * -1.
     */
    private int autoProtocol;
    private boolean ignorePermissionActivity;
    private String copyrightPerson;
    private String copyrightNum;
    private String publicationNum;
    private String publicationPerson;
    private String registeredNum;
    private boolean healthEnable = false;
    private boolean healthMsgEnable = true;
    /**
     * ARGB color for all health notice lines, parsed from hex; loadConfig falls back to opaque
     * black when the key is missing or unparsable.
     */
    private int healthColor;
    /**
     * -1 is the loader's default and makes createSplashView use a 30 dp bottom margin; any other
     * value is passed to setMargins directly as pixels.
     */
    private int healthBottomMargin;
    /**
     * Set before parsing starts, so a load that throws is not retried by a later call.
     */
    private boolean configLoaded = false;
    private boolean bcEnabled = false;
    private String policyUrl = "";
    private String agreementUrl = "";
    private boolean adTest = false;
    private boolean hideUpdateWin = false;

    /**
     * Empty or null text returns defValue, and so does text that is not hex with no prefix.
     */
    private int parseHexInt(String hexStr, int defValue){
        // Parsing as long lets values with the top bit set through: "ff000000" gives 4278190080,
        // and the int cast keeps the same bits as 0xff000000. Integer.parseInt with radix 16 would
        // reject that text.
        if(!TextUtils.isEmpty(hexStr)){
            try {
                return (int) Long.parseLong(hexStr,16);
            } catch (NumberFormatException e) {
                LogUtil.log("ConfigVigame", "bad hex value:" + hexStr);
            }
        }
        return defValue;
    }

    private String getConfigString(String name, String defaultValue){
        // Below KitKat the map is never consulted, so every key yields its default; a key whose
        // stored value is null also yields the default.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&  configValues.containsKey(name) && configValues.get(name) != null){
            return configValues.get(name);
        }
        return defaultValue;
    }

    /**
     * Non-empty text is read by Boolean.parseBoolean, so only "true" in any letter case gives
     * true; "yes" or "1" give false rather than the default, and only empty or null text keeps the
     * default.
     */
    private boolean getConfigBoolean(String config, boolean defaultValue){
        if(!TextUtils.isEmpty(config)) {
            return Boolean.parseBoolean(config);
        }
        return defaultValue;
    }
    /**
     * Empty, null or non-numeric text gives the default.
     */
    private int getConfigInt(String config, int defaultValue){
        if(!TextUtils.isEmpty(config)){
            try {
                return Integer.parseInt(config);
            } catch (NumberFormatException e) {
                LogUtil.log("ConfigVigame", "bad int value:" + config);
            }
        }
        return defaultValue;
    }
    private SplashConfig() {
    }

    /**
     * The first call creates the instance and every later call returns that same object.
     */
    public static SplashConfig getInstance() {
        if (instance == null) {
            instance = new SplashConfig();
        }
        return instance;
    }

    public void setAppDelayTime(int value) {
        appDelayTime = value;
    }

    /**
     * The limit lives in the AgeInfo singleton, and getAgeLimit and createSplashView read it back
     * from there.
     */
    public void setAgeLimit(int value) {
        AgeInfo.getInstance().setLimit(value);
    }

    public void setAgeDescription(String value) {
        AgeInfo.getInstance().setDescription(value);
    }

    public void setAgreementUrl(String value) {
        agreementUrl = value;
    }

    public void setAdTest(boolean value) {
        adTest = value;
    }

    public void setAutoFullScreen(boolean value) {
        autoFullScreen = value;
    }

    public void setAutoProtocol(int t) {
        this.autoProtocol = t;
    }

    public void setBcEnabled(boolean bcEnabled) {
        this.bcEnabled = bcEnabled;
    }

    public void setBlackFirst(boolean value) {
        blackFirst = value;
    }

    public void setCompany(String value) {}

    public void setCompanyIndex(int index) {
        companyIndex = index;
    }

    public void setCopyright(boolean value) {
        copyright = value;
    }

    public void setCopyrightNum(String v) {
        copyrightNum = v;
    }

    public void setCopyrightPerson(String v) {
        copyrightPerson = v;
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    public void setDelaySplashAD(int value) {
        delaySplashAD = value;
    }

    public void setFixSpecialScreen(boolean value) {
        fixSpecialScreen = value;
    }

    public void setGameOpenActivity(String value) {
        gameOpenActivity = value;
    }

    public void setHealthBottomMargin(int v) {
        healthBottomMargin = v;
    }

    public void setHealthColor(int v) {
        healthColor = v;
    }

    public void setHealthEnable(boolean v) {
        healthEnable = v;
    }

    public void setHealthMsgEnable(boolean v) {
        healthMsgEnable = v;
    }

    public void setHideUpdateWin(boolean value) {
        hideUpdateWin = value;
    }

    public void setIgnorePermissionActivity(boolean enabled) {
        ignorePermissionActivity = enabled;
    }

    public void setNoSplash(boolean value) {
        noSplash = value;
    }

    public void setOrientation(int value) {
        orientation = value;
    }

    public void setPermissions(String[] values) {
        permissions = values;
    }

    public void setPolicyUrl(String value) {
        policyUrl = value;
    }

    public void setPublicationNum(String v) {
        publicationNum = v;
    }

    public void setPublicationPerson(String v) {
        publicationPerson = v;
    }

    public void setRegisteredNum(String v) {
        registeredNum = v;
    }

    public void setSdkEnabled(boolean value) {
        sdkEnabled = value;
    }

    public void setSplashFile(String file) {
        splashFile = file;
    }

    public void setSplashTime(int value) {
        splashTime = value;
    }

    public void setWithSplashAd(boolean value) {
        withSplashAd = value;
    }

    public int getAppDelayTime() {
        return appDelayTime;
    }

    public int getAgeLimit() {
        return AgeInfo.getInstance().getLimit();
    }

    public String getAgeDescription() {
        return AgeInfo.getInstance().getDescription();
    }

    public String getAgreementUrl() {
        return agreementUrl;
    }

    public int getAutoProtocol() {
        return autoProtocol;
    }

    public int getCompanyIndex() {
        return companyIndex;
    }

    /**
     * Returns raw config text, or the empty string for a missing key, so callers never get null
     * for an absent key; unlike getConfigString it does no SDK check.
     */
    public String getConfigValue(String key) {
        if (this.configValues != null) {
            if (this.configValues.containsKey(key)) {
                return this.configValues.get(key);
            }
        }
        return "";
    }

    /**
     * Hands out the live map itself, so entries a caller adds or changes are seen by later lookups
     * on this instance.
     */
    public ArrayMap<String, String> getConfigValues() {
        return configValues;
    }

    public String getCopyrightNum() {
        return copyrightNum;
    }

    public String getCopyrightPerson() {
        return copyrightPerson;
    }

    public int getDelaySplashAd() {
        return delaySplashAD;
    }

    public String getGameOpenActivity() {
        return gameOpenActivity;
    }

    public int getHealthBottomMargin() {
        return healthBottomMargin;
    }

    public int getHealthColor() {
        return healthColor;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getPolicyUrl() {
        return policyUrl;
    }

    public String getPublicationNum() {
        return publicationNum;
    }

    public String getPublicationPerson() {
        return publicationPerson;
    }

    public String getRegisteredNum() {
        return registeredNum;
    }

    public int getOrientation() {
        return orientation;
    }
    public String getSplashFile() {
        return splashFile;
    }

    public int getSplashTime() {
        return splashTime;
    }

    public boolean isAdTest() {
        return adTest;
    }

    public boolean isAutoFullScreen() {
        return autoFullScreen;
    }

    public boolean isBcEnabled() {
        return bcEnabled;
    }

    public boolean isBlackFirst() {
        return blackFirst;
    }

    public boolean isCopyright() {
        return copyright;
    }

    public boolean isFixSpecialScreen() {
        return fixSpecialScreen;
    }

    public boolean isHealthEnable() {
        return healthEnable;
    }

    public boolean isHealthMsgEnable() {
        return healthMsgEnable;
    }

    public boolean isHideUpdateWin() {
        return hideUpdateWin;
    }

    public boolean isIgnorePermissionActivity() {
        return ignorePermissionActivity;
    }

    public boolean isNoSplash() {
        return noSplash;
    }

    public boolean isSdkEnabled() {
        return sdkEnabled;
    }

    public boolean isWithSplashAd() {
        return withSplashAd;
    }

    /**
     * Delegates with the age icon enabled; the caller passes BlackFirst, which selects the plain
     * black image view.
     */
    public View createSplashViewDefault(Context context, boolean blackFirst) {
        return this.createSplashView(context, blackFirst, true);
    }

    /**
     * Any flag other than 3 returns the stored description as is, even when empty. Flag 3 returns
     * the description only when the stored limit is also 3 and the description is non-empty;
     * otherwise it returns the age_limit_tips string. Example: limit 1 with an empty AgeDes
     * returns "", and the icon's click handler then shows no dialog.
     */
    public String getAgeTips(Context context, int flag) {
        LogUtil.log("ConfigVigame", "flag:" + flag);
        String ageDes;
        if (flag != 3 || getInstance().getAgeLimit() == flag) {
            ageDes = getInstance().getAgeDescription();
            LogUtil.log("Protocol", "ageDes:" + ageDes);
            if (flag != 3 || !TextUtils.isEmpty(ageDes)) {
                return ageDes;
            }
        }
        ageDes = context.getResources().getString(StringRes.age_limit_tips);
        return ageDes;
    }

    /**
     * Shows a modal dialog with a title, a scrolling tip and a confirm button. Back and outside
     * touches are both disabled, so the confirm button is the only way to close it.
     */
    public void showAgeDialog(Context context, String tip) {
        final Dialog dialog = new Dialog(context, AppStyles.AgeDialogStyle);

        View layout = LayoutInflater.from(context).inflate(AppLayouts.dialog_age, null);

        TextView tv_dialog_age_title = (TextView)layout.findViewById(IdRes.dialog_age_title);
        tv_dialog_age_title.setText(context.getResources().getString(StringRes.age_appropriate_tips_title));

        TextView tv_dialog_age_content = (TextView) layout.findViewById(IdRes.dialog_age_content);
        tv_dialog_age_content.setScrollbarFadingEnabled(false);

        // Caps the tip at half the screen height and lets it scroll past that; a 2400 px tall
        // display allows 1200 px.
        int dialogHeight = (int)(context.getResources().getDisplayMetrics().heightPixels * 0.5);
        tv_dialog_age_content.setMaxHeight(dialogHeight);
        tv_dialog_age_content.setMovementMethod(ScrollingMovementMethod.getInstance());
        tv_dialog_age_content.setText(tip);

        TextView tv_dialog_age_confirm = (TextView) layout.findViewById(IdRes.dialog_age_confirm);
        tv_dialog_age_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ObjectAnimator.ofFloat(v, View.ALPHA, 0.0F, 1.0F, 300.0F).start();
                dialog.dismiss();
            }
        });


        dialog.setContentView(layout);
        dialog.setCancelable(false);//不能用"返回键"取消
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The width is set on the dialog's window after show(), at 80% of the screen width, for
        // example 864 px on a 1080 px wide display; the height wraps the content.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = (int)(context.getResources().getDisplayMetrics().widthPixels * 0.8); // 宽度
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
    }

    /**
     * Returns the splash view. BlackFirst gets a plain black full-size ImageView.
     * Otherwise the view is built only when NoSplash is false, and it stays null when NoSplash is
     * true. Every non-null result gets the corner-tap touch listener.
     */
    public View createSplashView(Context context, final boolean blackFirst, boolean isShowLimitCon) {
        LogUtil.d("qqqqqq", " createSplashView  ");
        View view = null;
        // This branch ignores NoSplash, the layouts and the splash file; it yields a full-size
        // opaque black image view.
        if (blackFirst) {
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(-1, -1);
            ImageView imageView = new ImageView(context);
            imageView.setScaleType(ScaleType.FIT_XY);
            imageView.setLayoutParams(lp);
            imageView.setBackgroundColor(0xff000000);
            view = imageView;
        } else if (!SplashConfig.getInstance().isNoSplash()) {
            // The splash-mode meta value picks the background scaling: "0" gives FIT_CENTER, "2"
            // gives CENTER_CROP, and "1" or any other value keeps FIT_XY.
            String str = AppUtil.getMetaValue(context, "unity.splash-mode");
            ScaleType st = ScaleType.FIT_XY;
            if(str.equals("0")){
                st = ScaleType.FIT_CENTER;
            }else if(str.equals("1")){
                st = ScaleType.FIT_XY;
            }else if(str.equals("2")){
                st = ScaleType.CENTER_CROP;
            }

            //find Resource layout
            int custom_id = context.getResources().getIdentifier("custom_splash_layout", "layout", context.getPackageName());

            // getIdentifier returns 0 when no layout named custom_splash_layout exists, so the id
            // test picks the app's own layout when present. That layout gets none of the
            // background, health or age setup below; only the lsn text lookup at the end.
            int id = custom_id;
            if(id > 0){
                //general layout id
                view = View.inflate(context, id, null);
            }else{
                id = AppLayouts.vigame_splash_layout;
                if(id > 0) {
                    view = View.inflate(context, id, null);

                    //find Resource background
                    ImageView imageView = (ImageView)view.findViewById(IdRes.vigame_splash_bg);

                    imageView.setScaleType(st);
                    // A stretched image needs match-parent params to fill its FrameLayout parent;
                    // the other scale types keep the layout's own params.
                    if(st == ScaleType.FIT_XY) {
                        imageView.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
                    }
                    // SplashFile names an asset whose decoded bitmap replaces the layout's image;
                    // on an IOException the trace is printed and the image stays as the layout
                    // defines it.
                    if(!TextUtils.isEmpty(SplashConfig.getInstance().getSplashFile())){
                        try {
                            InputStream inputStream = context.getAssets()
                                    .open(SplashConfig.getInstance().getSplashFile());

                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            inputStream.close();
                            imageView.setImageBitmap(bitmap);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Without a splash file the drawable is chosen from the display size. The
                        // shorter side is always passed to getScale first, so the same display
                        // gives the same scale in either orientation.
                        int w = context.getResources().getDisplayMetrics().widthPixels;
                        int h = context.getResources().getDisplayMetrics().heightPixels;

                        LogUtil.d("createSplashView","w:" + w + ",h:" + h);

                        double scale = 0.0;
                        if(w < h){
                            scale = AppUtil.getScale(w, h, 1);
                        }else{
                            scale = AppUtil.getScale(h, w, 1);
                        }
                        LogUtil.d("createSplashView","scale:" + scale);
                        int br = 0;
                        // A scale below 0.8 picks the smaller background and anything else the big
                        // one; the resource id is used only when positive.
                        if(scale < 0.8){
                            //设置较小的背景
                            br = DrawableRes.bg_splash_vigame;
                        }else {
                            br = DrawableRes.bg_big_splash_vigame;
                        }
                        if(br > 0){
                            imageView.setImageResource(br);
                        }

                    }

                    //find Resource tip content
                    final LinearLayout ll = (LinearLayout)view.findViewById(IdRes.vigame_splash_tip);
                    // Both margins are converted from dp to pixels for the tip container's side
                    // and default bottom margins.
                    int sideMargin = DensityUtil.dip2px(context, 6.0F);
                    int defaultBottom = DensityUtil.dip2px(context, 30.0F);

                    int orientation =context.getResources().getConfiguration().orientation;
                    int noticeTextSize = 12;

                    // The notice lines use 14 sp in landscape and 12 sp in portrait or in any
                    // other orientation value.
                    if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                        //横屏状态
                        noticeTextSize = 14;
                    }else if(orientation == Configuration.ORIENTATION_PORTRAIT) {
                        //竖屏状态
                        noticeTextSize = 12;
                    }

                    // The whole notice block runs only when HealthEnable is true; otherwise the
                    // tip container keeps whatever the layout put in it.
                    if(SplashConfig.getInstance().isHealthEnable()){
                        // The cast needs the tip container to sit in a FrameLayout; a HealthBottom
                        // of -1 selects the 30 dp default, and other values are used as pixels.
                        if(SplashConfig.getInstance().getHealthBottomMargin() != -1){
                            //设置自定义的底部边距
                            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) ll.getLayoutParams();
                            fl.setMargins(sideMargin, 0, sideMargin, SplashConfig.getInstance().getHealthBottomMargin());
                            ll.setLayoutParams(fl);
                        }else{
                            FrameLayout.LayoutParams fl = (FrameLayout.LayoutParams) ll.getLayoutParams();
                            fl.setMargins(sideMargin, 0, sideMargin, defaultBottom);
                            ll.setLayoutParams(fl);
                        }

                        // The title is a plain TextView, bold at 16 sp, without the auto-size
                        // behaviour of the lines below.
                        final TextView tv_title = new TextView(context);
                        tv_title.setMaxLines(1);
                        tv_title.setGravity(Gravity.CENTER);
                        tv_title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
                        tv_title.setTextColor(context.getResources().getColor(android.R.color.black));
                        tv_title.setText(context.getResources().getString(StringRes.vigame_health_title));
                        tv_title.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);

                        // Each auto-size line is limited to one line and shrinks between 14 dp and
                        // 8 dp. 100 ms after being posted, the line takes the title's visibility.
                        final AutoSizeTextView tv_msg1 = new AutoSizeTextView(context);
                        tv_msg1.setMaxLines(1);
                        tv_msg1.setGravity(Gravity.CENTER);
                        tv_msg1.setTextColor(context.getResources().getColor(android.R.color.black));
                        tv_msg1.setmMaxTextSize(DensityUtil.dip2px(context, 14));
                        tv_msg1.setmMinTextSize(DensityUtil.dip2px(context, 8));
                        tv_msg1.setmMargin(DensityUtil.dip2px(context, 6));
                        tv_msg1.setVisibility(View.GONE);
                        tv_msg1.setTextSize(TypedValue.COMPLEX_UNIT_SP,noticeTextSize);
                        tv_msg1.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_msg1.setVisibility(tv_title.getVisibility());
                            }
                        },100);

                        final AutoSizeTextView tv_msg2 = new AutoSizeTextView(context);
                        tv_msg2.setMaxLines(1);
                        tv_msg2.setGravity(Gravity.CENTER);
                        tv_msg2.setTextColor(context.getResources().getColor(android.R.color.black));
                        tv_msg2.setmMaxTextSize(DensityUtil.dip2px(context, 14));
                        tv_msg2.setmMinTextSize(DensityUtil.dip2px(context, 8));
                        tv_msg2.setmMargin(DensityUtil.dip2px(context, 6));
                        tv_msg2.setVisibility(View.GONE);
                        tv_msg2.setTextSize(TypedValue.COMPLEX_UNIT_SP,noticeTextSize);
                        tv_msg2.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_msg2.setVisibility(tv_title.getVisibility());
                            }
                        },100);

                        final AutoSizeTextView tv_copyright_person = new AutoSizeTextView(context);
                        tv_copyright_person.setMaxLines(1);
                        tv_copyright_person.setGravity(Gravity.CENTER);
                        tv_copyright_person.setTextColor(context.getResources().getColor(android.R.color.black));
                        tv_copyright_person.setmMaxTextSize(DensityUtil.dip2px(context, 14));
                        tv_copyright_person.setmMinTextSize(DensityUtil.dip2px(context, 8));
                        tv_copyright_person.setmMargin(DensityUtil.dip2px(context, 6));
                        tv_copyright_person.setTextSize(TypedValue.COMPLEX_UNIT_SP,noticeTextSize);
                        // These three lines become visible 100 ms after posting no matter what;
                        // the ones hidden further down are never added to the container, so that
                        // only affects detached views.
                        tv_copyright_person.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_copyright_person.setVisibility(View.VISIBLE);
                            }
                        },100);

                        final AutoSizeTextView tv_publication = new AutoSizeTextView(context);
                        tv_publication.setMaxLines(1);
                        tv_publication.setGravity(Gravity.CENTER);
                        tv_publication.setTextColor(context.getResources().getColor(android.R.color.black));
                        tv_publication.setmMaxTextSize(DensityUtil.dip2px(context, 14));
                        tv_publication.setmMinTextSize(DensityUtil.dip2px(context, 8));
                        tv_publication.setmMargin(DensityUtil.dip2px(context, 6));
                        tv_publication.setTextSize(TypedValue.COMPLEX_UNIT_SP,noticeTextSize);
                        tv_publication.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_publication.setVisibility(View.VISIBLE);
                            }
                        },100);

                        final AutoSizeTextView tv_registered = new AutoSizeTextView(context);
                        tv_registered.setMaxLines(1);
                        tv_registered.setGravity(Gravity.CENTER);
                        tv_registered.setTextColor(context.getResources().getColor(android.R.color.black));
                        tv_registered.setmMaxTextSize(DensityUtil.dip2px(context, 14));
                        tv_registered.setmMinTextSize(DensityUtil.dip2px(context, 8));
                        tv_registered.setmMargin(DensityUtil.dip2px(context, 6));
                        tv_registered.setTextSize(TypedValue.COMPLEX_UNIT_SP,noticeTextSize);
                        tv_registered.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tv_registered.setVisibility(View.VISIBLE);
                            }
                        },100);

                        //set Resource content
                        String msg1;
                        String conPerson;
                        String publication;
                        String registered;

                        msg1 = context.getResources().getString(StringRes.vigame_health_msg1);

                        tv_msg1.setText(msg1);
                        tv_msg2.setText(StringRes.vigame_health_msg2);

                        // The full-width space separator means this string is never empty, so the
                        // padding below always runs; whether the line is shown is decided later
                        // from the two parts themselves. A null part becomes the text "null"
                        // through string concatenation.
                        conPerson = SplashConfig.getInstance().getCopyrightPerson() + "　" + SplashConfig.getInstance().getCopyrightNum();
                        if(!TextUtils.isEmpty(conPerson)){
                            int iLen = 0;
                            float iEmp = 0;
                            char chTemp;
                            //中文按一个字宽计，英文与数字按半个字宽计
                            for(iLen=conPerson.length()-1;iLen>=0;iLen--){
                                chTemp = conPerson.charAt(iLen);
                                if(Character.isDigit(chTemp)
                                        || (chTemp >= 'A' && chTemp <= 'Z')
                                        || (chTemp >= 'a' && chTemp <= 'z')){
                                    iEmp += 0.5;
                                }else{
                                    iEmp += 1;

                                }
                            }

                            int nLen = 0;
                            // The padding count is at least 1 whenever msg1 is wider. With a
                            // 20-character msg1 and width 4, (20 − 4) / 2 + 1 = 9 full-width
                            // spaces go on each side; a line as wide as msg1 or wider is set
                            // unpadded.
                            if(msg1.length() > iEmp) {
                                //比提示文字短时，两侧用全角空格补齐
                                nLen = (int) ((msg1.length() - iEmp)/2 + 1);

                                if (nLen > 0) {
                                    StringBuffer sb = new StringBuffer();
                                    for(int i=0;i<nLen;i++){
                                        sb.append("　");
                                    }

                                    conPerson = sb.toString()+conPerson+sb.toString();
                                }
                                tv_copyright_person.setText(conPerson);
                            } else {
                                //直接设置信息
                                tv_copyright_person.setText(conPerson);
                            }
                        }

                        publication = SplashConfig.getInstance().getPublicationNum() + "　" + SplashConfig.getInstance().getPublicationPerson();
                        if(!TextUtils.isEmpty(publication)){
                            int iLen = 0;
                            float iEmp = 0;
                            char chTemp ;
                            for(iLen=publication.length()-1;iLen>=0;iLen--){
                                chTemp = publication.charAt(iLen);
                                if(Character.isDigit(chTemp)
                                        || (chTemp >= 'A' && chTemp <= 'Z')
                                        || (chTemp >= 'a' && chTemp <= 'z')){
                                    iEmp += 0.5;
                                }else{
                                    iEmp += 1;

                                }
                            }

                            int nLen = 0;
                            if(msg1.length() > iEmp) {
                                nLen = (int) ((msg1.length() - iEmp)/2 + 1);

                                if (nLen > 0) {
                                    StringBuffer sb = new StringBuffer();
                                    for(int i=0;i<nLen;i++){
                                        sb.append("　");
                                    }

                                    publication = sb.toString()+publication+sb.toString();
                                }

                            }
                            tv_publication.setText(publication);

                        }
                        // This line has no separator, so a missing RegisteredNum leaves it empty
                        // and its text is never set.
                        registered = SplashConfig.getInstance().getRegisteredNum();
                        if(!TextUtils.isEmpty(registered)){
                            int iLen = 0;
                            float iEmp = 0;
                            char chTemp;
                            for(iLen=registered.length()-1;iLen>=0;iLen--){
                                chTemp = registered.charAt(iLen);
                                if(Character.isDigit(chTemp)
                                        || (chTemp >= 'A' && chTemp <= 'Z')
                                        || (chTemp >= 'a' && chTemp <= 'z')){
                                    iEmp += 0.5;
                                }else{
                                    iEmp += 1;

                                }
                            }

                            int nLen = 0;
                            if(msg1.length() > iEmp) {
                                nLen = (int) ((msg1.length() - iEmp)/2 + 1);
                                LogUtil.log("CogfigVigame", "len:" + nLen);
                                if (nLen > 0) {
                                    StringBuffer sb = new StringBuffer();
                                    for(int i=0;i<nLen;i++){
                                        sb.append("　");
                                    }

                                    registered = sb.toString()+registered+sb.toString();
                                }
                            }
                            tv_registered.setText(registered);

                        }

                        //set the content text color

                        tv_title.setTextColor(SplashConfig.getInstance().getHealthColor());
                        // Replaces the black set at creation with the configured health color on
                        // every notice line.
                        tv_msg1.setTextColor(SplashConfig.getInstance().getHealthColor());
                        tv_msg2.setTextColor(SplashConfig.getInstance().getHealthColor());
                        tv_copyright_person.setTextColor(SplashConfig.getInstance().getHealthColor());
                        tv_publication.setTextColor(SplashConfig.getInstance().getHealthColor());
                        tv_registered.setTextColor(SplashConfig.getInstance().getHealthColor());


                        // Title and both message lines share one visibility: shown only when the
                        // msg1 resource text is non-empty and HealthMsgEnable is true, otherwise
                        // GONE. The delayed tasks posted earlier copy the title's value again.
                        int healthMsgEnableVisible = (tv_msg1.getText().length() > 0
                                && SplashConfig.getInstance().isHealthMsgEnable())?View.VISIBLE:View.GONE;

                        tv_title.setVisibility(healthMsgEnableVisible);
                        tv_msg1.setVisibility(healthMsgEnableVisible);
                        tv_msg2.setVisibility(healthMsgEnableVisible);

                        LinearLayout.LayoutParams tempParams = new LinearLayout.LayoutParams(-1, -2);
                        ll.removeAllViews();

                        // Limits 1, 2 and 3 each show their own drawable; 0, which the loader uses
                        // when AgeLimit is missing, and any other value hide the icon.
                        int limit = getAgeLimit();
                        ImageView ageLimitCon = new ImageView(context);
                        switch (limit) {
                            case 1:
                                ageLimitCon.setVisibility(View.VISIBLE);
                                ageLimitCon.setImageDrawable(context.getResources().getDrawable(DrawableRes.limit_eight));
                                break;
                            case 2:
                                ageLimitCon.setVisibility(View.VISIBLE);
                                ageLimitCon.setImageDrawable(context.getResources().getDrawable(DrawableRes.limit_twelve));
                                break;
                            case 3:
                                ageLimitCon.setVisibility(View.VISIBLE);
                                ageLimitCon.setImageDrawable(context.getResources().getDrawable(DrawableRes.limit_sixteen));
                                break;
                            default:
                                ageLimitCon.setVisibility(View.GONE);
                                break;

                        }

                        // When the caller asks for no age icon it is hidden whatever the limit,
                        // though it is still added to the container and keeps its click handler.
                        if(!isShowLimitCon){
                            ageLimitCon.setVisibility(View.GONE);
                        }

                        // The limit is captured for the click handler, which asks getAgeTips for
                        // text and opens the dialog only when that text is non-empty.
                        final int flag = limit;
                        ageLimitCon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String sAgeTip = getAgeTips(context, flag);

                                if (!TextUtils.isEmpty(sAgeTip)) {
                                    showAgeDialog(context, sAgeTip);
                                }
                            }
                        });

                        // The icon is 40 × 50 dp, centered horizontally, with 20 dp below it.
                        LinearLayout.LayoutParams layoutParamAge = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 40), DensityUtil.dip2px(context, 50));

                        layoutParamAge.bottomMargin = DensityUtil.dip2px(context, 20);
                        layoutParamAge.gravity = Gravity.CENTER_HORIZONTAL;
                        ll.addView(ageLimitCon, layoutParamAge);

                        ll.addView(tv_title, tempParams);
                        ll.addView(tv_msg1, tempParams);
                        ll.addView(tv_msg2, tempParams);

                        //set copyright content visibility

                        if(!TextUtils.isEmpty(SplashConfig.getInstance().getCopyrightPerson()) || !TextUtils.isEmpty(SplashConfig.getInstance()
                                .getCopyrightNum())){
                            LogUtil.log("ConfigVigame", "--------tv_copyright_person---------");
                            ll.addView(tv_copyright_person, tempParams);
                        }else{
                            tv_copyright_person.setVisibility(View.GONE);
                        }

                        if(!TextUtils.isEmpty(SplashConfig.getInstance().getPublicationNum()) || !TextUtils.isEmpty(SplashConfig.getInstance()
                                .getPublicationPerson())){

                            // The publication line is added when either its number or its person
                            // is non-empty.
                            ll.addView(tv_publication, tempParams);
                        }else{
                            tv_publication.setVisibility(View.GONE);
                        }

                        // The registered line is added only when RegisteredNum itself is
                        // non-empty.
                        if(!TextUtils.isEmpty(SplashConfig.getInstance().getRegisteredNum())){
                            ll.addView(tv_registered, tempParams);
                        }else{
                            tv_registered.setVisibility(View.GONE);

                        }

                    }
                }
                //find resource c_lsn content
                String sConLsn = Utils.get_c_lsn();
                // The lsn text view is looked up in whichever layout was inflated, and is shown
                // only when Utils.get_c_lsn() returns non-empty text.
                TextView tvLsn = (TextView) view.findViewById(IdRes.vigame_splash_lsn);
                if(!TextUtils.isEmpty(sConLsn)){
                    tvLsn.setText(sConLsn);
                    tvLsn.setVisibility(View.VISIBLE);
                }else{
                    tvLsn.setVisibility(View.GONE);
                }
            }
        }
        // Each touch-down inside the top-left 200 × 200 px adds one to the count, and touches
        // elsewhere leave it unchanged. The third such tap opens the database and drops the count
        // to -1000, so 1003 more corner taps are needed before it fires again. Returning true
        // consumes every event that reaches this view.
        if (view != null) {
            view.setOnTouchListener(new View.OnTouchListener() {
                int cornerTaps = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        float fX = event.getX();
                        float fY = event.getY();
                        LogUtil.d("qqqqqq", " cornerTaps = " + this.cornerTaps);
                        if (fX < 200.0f && fY < 200.0f) {
                            this.cornerTaps++;
                            if (this.cornerTaps >= 3) {
                                this.cornerTaps = -1000;
                                try{
                                    DBUtil.openDB(CoreManager.getInstance2().getContext());
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                LogUtil.d("qqqqqq", " DB = " + Utils.getDB());
                            }
                        }
                    }
                    return true;
                }
            });
        }
        return view;
    }

    public void loadConfig(Context context) {
        // Later calls return at once, so values already copied into the fields are not read again
        // from the asset.
        if(configLoaded){
            return;
        }
        configLoaded = true;
        try {
            String assetsName = "ConfigVigame.xml";
            // If the name is unmapped or maps to itself, the plain asset is parsed directly.
            // Otherwise the mapped asset is read as text and passed through EncodeUtil.decode
            // twice before being parsed as UTF-8 XML.
            assetsName = AssetMappingConfig.instance().lookup(assetsName);
            InputStream configStream;
            if(TextUtils.isEmpty(assetsName) || assetsName.equals("ConfigVigame.xml")){
                configStream = context.getAssets().open("ConfigVigame.xml");
            }else {
                InputStreamReader isr = new InputStreamReader(context.getAssets().open(assetsName));
                BufferedReader br = new BufferedReader(isr);
                StringBuffer sb = new StringBuffer();
                String cur;
                // readLine drops the line breaks, so the mapped asset reaches the decoder as one
                // unbroken string.
                while((cur = br.readLine()) != null){
                    sb.append(cur);
                }
                br.close();

                String temp = sb.toString();
                // Each decoded result becomes a String in the platform charset, and the final text
                // is re-encoded as UTF-8 for the parser.
                temp = new String(EncodeUtil.decode(temp));
                temp = new String(EncodeUtil.decode(temp));
                LogUtil.d("ConfigVigame","config data->" + temp);
                configStream = new ByteArrayInputStream(temp.getBytes("UTF-8"));
            }


            // The stream is closed in the finally block whether or not parsing succeeds; a parse
            // error still propagates to the outer catch.
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = factory.newDocumentBuilder();
            Document document;
            try {
                document = db.parse(configStream);
            } finally {
                configStream.close();
            }
            Element root = document.getDocumentElement();
            // Only direct element children of the root are stored, with text and comment nodes
            // skipped, and getTextContent joins any nested text. Orientation then becomes 0 when
            // ScreenOrientation equals "landscape" in any letter case, and 1 for any other or
            // missing value.
            if(root != null) {
                NodeList sons = root.getChildNodes();
                if(sons != null) {
                    for(int i = 0; i < sons.getLength(); i++) {
                        if(sons.item(i).getNodeType() ==  Node.ELEMENT_NODE) {
                            configValues.put(sons.item(i).getNodeName(), sons.item(i).getTextContent());
                        }
                    }
                }
                // 判断游戏是否是横屏
                setOrientation(getConfigString("ScreenOrientation","").equalsIgnoreCase("landscape")?0:1);
                setDebug(getConfigBoolean(getConfigString("Debug",""),debug));
                setGameOpenActivity(getConfigString("GameOpenActivity",""));
                setSplashFile(getConfigString("SplashFile",""));
                setCompany(getConfigString("Company",""));

                // Each boolean key falls back to the field's current value, so a missing key keeps
                // the initial value declared on the field.
                setSdkEnabled(getConfigBoolean(getConfigString("IsSDK",""),sdkEnabled));
                setWithSplashAd(getConfigBoolean(getConfigString("WithSplashAD",""),withSplashAd));
                setNoSplash(getConfigBoolean(getConfigString("NoSplash",""),noSplash));
                setBlackFirst(getConfigBoolean(getConfigString("BlackFirst",""),blackFirst));
                setFixSpecialScreen(getConfigBoolean(getConfigString("FixSpecialScreen",""),fixSpecialScreen));
                setCopyright(getConfigBoolean(getConfigString("Copyright",""),copyright));
                setAutoFullScreen(getConfigBoolean(getConfigString("AutoFullScreen",""),autoFullScreen));
                // A missing or non-numeric SplashTime gives 3000.
                setSplashTime(getConfigInt(getConfigString("SplashTime",""),3000));

                // APPDelayTime falls back to the value already held by the shared instance, not to
                // a fixed number.
                setAppDelayTime(getConfigInt(getConfigString("APPDelayTime",""),SplashConfig.getInstance().getAppDelayTime()));
                setDelaySplashAD(getConfigInt(getConfigString("DelaySplashAD",""),0));
                setCompanyIndex(getConfigInt(getConfigString("CompanyIndex",""),0));
                // A missing AutoProtocol gives -1, and a missing IgnorePermissionActivity gives
                // false regardless of the field's prior value.
                setAutoProtocol(getConfigInt(getConfigString("AutoProtocol",""),-1));
                setIgnorePermissionActivity(getConfigBoolean(getConfigString("IgnorePermissionActivity",""),false));

                setHealthEnable(getConfigBoolean(getConfigString("HealthEnable",""), healthEnable));
                setHealthMsgEnable(getConfigBoolean(getConfigString("HealthMsgEnable",""),healthMsgEnable));
                setCopyrightPerson(getConfigString("CopyrightPerson",""));
                setCopyrightNum(getConfigString("CopyrightNum",""));
                setPublicationNum(getConfigString("PublicationNum",""));
                setPublicationPerson(getConfigString("PublicationPerson",""));
                setRegisteredNum(getConfigString("RegisteredNum",""));

                //健康提示文字颜色，十六进制
                setHealthColor(parseHexInt(getConfigString("HealthColor",""),0xff000000));
                // A missing HealthBottom stores -1, the value that selects the default margin in
                // createSplashView.
                setHealthBottomMargin(getConfigInt(getConfigString("HealthBottom",""),-1));
                setBcEnabled(getConfigBoolean(getConfigString("IsBC",""),bcEnabled));
                setAdTest(getConfigBoolean(getConfigString("ADTest",""),adTest));
                setHideUpdateWin(getConfigBoolean(getConfigString("HideUpdateWin",""),hideUpdateWin));
                setPolicyUrl(getConfigString("PolicyUrl",""));
                setAgreementUrl(getConfigString("AgreementUrl",""));

                // A missing AgeLimit stores 0 in AgeInfo, which hides the age icon on the splash
                // screen.
                setAgeLimit(getConfigInt(getConfigString("AgeLimit",""),0));
                setAgeDescription(getConfigString("AgeDes",""));
                // When the key is absent, two default permission names are stored. When it is
                // present but empty, permissions keeps its earlier value, which is null if nothing
                // set it. Otherwise the text is split on commas without trimming, so "A,B" gives
                // ["A","B"] and " A, B" keeps the spaces.
                if (getConfigString("Permissions",null) != null) {
                    String permissions = getConfigString("Permissions","");
                    if (!TextUtils.isEmpty(permissions)) {
                        String[] permissionItems = permissions.split(",");
                        setPermissions(permissionItems);
                    }
                }else{
                    String[] temp = new String[2];
                    temp[0] = "READ_PHONE_STATE";
                    temp[1] = "WRITE_EXTERNAL_STORAGE";
                    setPermissions(temp);
                }

            }

        } catch (Exception ex) {
            // Any failure is logged and swallowed; fields set before the failure keep their new
            // values, the rest keep their old ones, and configLoaded blocks a retry.
            LogUtil.e("ConfigVigame", "load config failed", ex);
        }
    }

    /**
     * Everything here depends on AutoFullScreen: the full-screen flag is set first, then the
     * cutout handling if FixSpecialScreen, then the system bars are hidden.
     */
    public void setupActivity(Activity activity) {
        if (getInstance().isAutoFullScreen()) {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (getInstance().isFixSpecialScreen()) {
                fixSpecialScreen(activity);
            }

            hideSystemBars(activity);
        }
    }

    public void hideSystemBars(Activity activity) {
        // On KitKat and above a fixed set of system UI visibility flags is applied to the decor
        // view; on older versions nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = activity.getWindow().getDecorView();
            decorView.setSystemUiVisibility(5894);
        }

    }

    public void fixSpecialScreen(final Activity activity) {
        // Runs only on Android P and above and uses the same short-side-first scale as the splash
        // background. Below 0.8 the window lays out into display cutouts on the short edges, and
        // at 0.8 or more the window is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            int w = activity.getResources().getDisplayMetrics().widthPixels;
            int h = activity.getResources().getDisplayMetrics().heightPixels;
            LogUtil.d("fixSpecialScreen","w:" + w + ",h:" + h);

            double scale = 0.0;
            if(w < h){
                scale = AppUtil.getScale(w, h, 1);
            }else{
                scale = AppUtil.getScale(h, w, 1);
            }
            LogUtil.d("fixSpecialScreen","scale:" + scale);
            if(scale < 0.8){
                WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                activity.getWindow().setAttributes(layoutParams);
            }
        }
    }
}
