/*
 * Loads pay-channel and application-agent class names from XML assets, creates those classes, and
 * routes orders, Activity lifecycle events and results between the game, the channels and native
 * code. The start-up order matters. applicationAttachBaseContext runs loadConfig, which fills the
 * static name lists and typeValues and then reads ConfigPay.xml, and then loadApplicationPlugins.
 * init creates channels from agentNames, so it finds none if loadConfig has not run first.
 * startPay checks an order and hands it to a channel, and results come back through
 * handlePayFinish and handleInventoryFinish, which notify listeners on the UI thread. After the MM
 * channel reports success, a delayed health-auth check may show a real-name dialog.
 */
package com.brilavan.pay.manager;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qq.e.base.IInApp;
import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.thread.TaskExecutor;
import com.brilavan.core.common.toast.DensityUtil;
import com.brilavan.core.common.toast.ToastUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.AppUtil;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.Scheduler;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.core.kinetic.jni.UmengNative;
import com.brilavan.pay.dialog.HuaweiAuthDialogActivity;
import com.brilavan.pay.dialog.MiAuthDialogActivity;
import com.brilavan.pay.dialog.VivoAuthDialogActivity;
import com.brilavan.track.TrackManager;

import app.res.ids.IdRes;
import app.res.ids.AppLayouts;
import app.res.ids.StringRes;
import app.res.ids.AppStyles;
import app.splash.config.SplashConfig;
import app.sdk.core.ChannelType;
import app.sdk.core.CoreManager;
import app.sdk.core.ResultCode;
import app.oaid.mapping.AssetMappingConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Holds all pay state for the program; getPayManager returns the instance kept by SingletonBase,
 * and every caller going through it shares the fields below.
 */
public class PayManagerImpl extends SingletonBase {
    /**
     * Class names taken from each pay XML's "applicationagentname" tag, without duplicates;
     * loadApplicationPlugins creates them. It is static and cleared at the start of each
     * loadPayConfigs run.
     */
    private static final List<String> applicationAgentNames = new ArrayList<String>();
    /**
     * Class names taken from each pay XML's "agentname" tag, without duplicates; init loads each
     * one as an AbstractPayChannel, in this list's order.
     */
    private static final List<String> agentNames = new ArrayList<String>();
    /**
     * Maps each "typename" to its "typevalue" (1 when the value is missing); getTypeValue uses it
     * to turn ConfigPay.xml text into pay type numbers.
     */
    private final HashMap<String, Integer> typeValues = new HashMap<String, Integer>();
    /**
     * Channels created in init; findPayChannel and hasAvailablePayType stop at the first match, so
     * when two channels share a pay type the earlier one wins.
     */
    private final List<AbstractPayChannel> payChannels = new ArrayList<AbstractPayChannel>();
    /**
     * Application-level agents; initPayChannel drops the ones that report inited and refuses to
     * init a channel while an uninited agent of the same pay type remains.
     */
    private final List<PayAppAgent> applicationPlugins = new ArrayList<>();
    /**
     * Orders whose inventory finished while no InventoryListener was set; setInventoryListener
     * replays them in arrival order and then empties the list.
     */
    private final List<PayOrder> pendingOrders = new ArrayList<>();
    /**
     * Set from the DefaultOperator "Other" attribute through getTypeValue; it stays 0 when the
     * config or the name is missing.
     */
    public int defaultPayType = 0;
    /**
     * Set from the Market element; when nonzero, getDefaultPayType returns it in place of any
     * selected type below 10.
     */
    public int marketType = 0;
    /**
     * Rejects orders over the pay limit in startPay and is told about every finished order in
     * handlePayFinish.
     */
    protected PayLimitManager payAgentRecord = new PayLimitManager();
    /**
     * Preference key polled by startAuthPolling; the auth toast waits until it reads true.
     */
    public static String gameActivityShownKey = "game_open_activity_has_show";
    /**
     * Run by openExitGame when openExitGameCallback is null; when both are null, the built-in exit
     * dialog is shown.
     */
    private Runnable defaultExitGameAction = null;
    private Runnable openExitGameCallback = null;
    /**
     * isMoreGame and openMoreGame depend on this being non-null.
     */
    private Runnable moreGameCallback = null;
    /**
     * When null, isCertificationed reports true and openCertification does nothing.
     */
    private Runnable certificationCallback = null;
    /**
     * Run by runExitCallback, and by the exit dialog's confirm button when exitYesCallback is
     * null.
     */
    private Runnable exitCallback = null;
    /**
     * Takes priority over exitCallback on the exit dialog's confirm button.
     */
    private Runnable exitYesCallback = null;
    private Runnable vivoPrivilegeCallback = null;
    /**
     * Run each time setvivoPrivilegeGame stores a callback, so it must be set before that call to
     * fire.
     */
    private Runnable privilegeReadyCallback = null;
    /**
     * 0 means nothing selected yet; getDefaultPayType then fills it from lastChannelCode.
     */
    private int selectedPayType = 0;
    /**
     * Starts at -1, so the first onChannelCodeChanged always counts as a change and
     * getDefaultPayType skips lazy resolution until a positive code arrives.
     */
    private int lastChannelCode = -1;
    /**
     * The last provFee URL handed to the downloader; the same value is not downloaded again.
     */
    private String cachedProvFee = "";
    /**
     * The three flags below make init, loadConfig and loadApplicationPlugins run their bodies
     * once; each is set inside synchronized(this) before the work, so a failed run is not retried.
     */
    private boolean initialized = false;
    private boolean configLoaded = false;
    private boolean pluginsLoaded = false;
    private PayStateListener payStateListener = null;
    private InventoryListener inventoryListener = null;
    /**
     * Above 0 counts as real-name authorized; once it reaches 2, setCertificationLevel can no
     * longer change it.
     */
    private int certificationLevel = 0;
    private String logTag = "PayManagerImpl";
    /**
     * Makes the delayed health check get scheduled at most once, even if the MM success status
     * arrives several times.
     */
    private boolean healthAuthNotified;
    /**
     * Makes showBrandAuthDialog pass its guard once per instance; later calls return at once.
     */
    boolean authDialogStarted = false;
    /**
     * Retries a failed order through the channel with pay type 13, doing nothing unless that
     * channel exists and is inited; handlePayFinish calls it.
     */
    private OrderRetryListener orderRetryListener = new OrderRetryListener() {
        @Override
        public void onRetryPay(PayOrder order) {
            AbstractPayChannel channel = findPayChannel(13);
            if (channel == null || !channel.isInited()) {
                return;
            }

            // Uses whichever Activity CoreManager reports at retry time, not the one the first
            // attempt used.
            Activity activity = CoreManager.getInstance2().getActivity();
            channel.pay(activity, order);
        }
    };

    public static PayManagerImpl getPayManager() {
        return (PayManagerImpl) PayManagerImpl.getInstance(PayManagerImpl.class);
    }

    public boolean isRealNameAuthorized() {
        return certificationLevel > 0;
    }

    /**
     * Drops the first three characters of a manifest meta value longer than three. For example,
     * "abc123" becomes "123"; empty values and values of three or fewer characters come back
     * unchanged.
     */
    public String getMetaValue(String key) {
        String value = AppUtil.getMetaValue(CoreManager.getInstance2().getContext(), key);
        if (!TextUtils.isEmpty(value) && value.length() > 3) {
            value = value.substring(3);
        }
        return value;
    }

    public void runExitCallback() {
        if (exitCallback != null) {
            exitCallback.run();
        }
    }

    /**
     * Inventory results take two paths: tracking runs after a delay, while listener and native
     * notification run on the UI thread.
     */
    public void handleInventoryFinish(final PayOrder order) {
        LogUtil.d("pay-manager", "onGotInventoryFinish ---- ");

        // Tracking is delayed 4000 ms, and trackPayment records only orders whose result is 0.
        Scheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                trackPayment(order);
            }
        }, 4000);

        // The listener call and the native call run together here, so native code is told even
        // while the order waits in pendingOrders.
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (inventoryListener != null) {
                    inventoryListener.onInventoryReady(order);
                } else {
                    // Kept until setInventoryListener supplies a listener that can receive it.
                    pendingOrders.add(order);
                }

                PayManagerNative.nativeOnGotInventoryFinish(PayOrder.toMap(order));
            }
        });

    }

    /**
     * Called by channels as they become ready; setPayStateListener covers channels that were
     * already inited before a listener existed.
     */
    public void notifyPayChannelReady(AbstractPayChannel channel) {
        if (payStateListener != null) {
            payStateListener.onChannelReady(channel);
        }
    }

    /**
     * Reached both from channels and from every rejection in startPay. Tracking and the limit
     * record always run, but the listener hears only orders with payTimes 1 or 2.
     */
    public void handlePayFinish(final PayOrder order) {
        LogUtil.d("pay-manager", "onPayFinish ---- ");

        trackPayment(order);

        // payTimes 1 also removes the saved pending order and may retry; payTimes 2 only tells the
        // listener.
        if (order.getPayTimes() == 1) {
            Scheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (payStateListener != null) {
                        payStateListener.onPayResult(order);
                    }

                    PendingOrderManager.getInstance().removeOrder(order.getTradeId());

                    // Retries only a failed order with pay attribute 1 from a real-name-authorized
                    // user. For example, certificationLevel 1, result 1 and attribute 1 send the
                    // order to the type-13 channel.
                    if (isRealNameAuthorized()
                            && order.getPayResult() != 0
                            && order.getPayAttribute() == 1) {
                        orderRetryListener.onRetryPay(order);
                    }
                }
            });
        } else if (order.getPayTimes() == 2) {
            Scheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (payStateListener != null) {
                        payStateListener.onPayResult(order);
                    }
                }
            });
        }

        // Runs for every finished order, including failed ones and those rejected in startPay, and
        // on the calling thread rather than the UI thread.
        if (payAgentRecord != null) {
            payAgentRecord.onPaySuccess(order);
        }

    }

    /**
     * Maps a channel code to an internal pay type: 2→1, 3→3, 4→5, 5→6, 6→7, 8→2, 10→10, 11→11,
     * falling back to 0 when unavailable. hasAvailablePayType can init the matching channel as a
     * side effect. For example, code 4 returns 5 only if a type-5 channel exists and its init
     * succeeds.
     */
    public int resolvePayType(int vigamePayType) {
        int result = 0;
        if (0 == vigamePayType
                || 1 == vigamePayType) {
            // Codes 0 and 1 use defaultPayType if that type is available, and 0 otherwise.
            result = resolveDefaultPayType();
        } else if (2 == vigamePayType) {
            if (hasAvailablePayType(1)) {
                result = 1;
            } else {
                result = 0;
            }
        } else if (3 == vigamePayType) {
            if (hasAvailablePayType(3)) {
                result = 3;
            } else {
                result = 0;
            }
        } else if (4 == vigamePayType) {
            if (hasAvailablePayType(5)) {
                result = 5;
            } else {
                result = 0;
            }
        } else if (5 == vigamePayType) {
            if (hasAvailablePayType(6)) {
                result = 6;
            } else {
                result = 0;
            }
        } else if (6 == vigamePayType) {
            if (hasAvailablePayType(7)) {
                result = 7;
            } else {
                result = 0;
            }
        } else if (8 == vigamePayType) {
            if (hasAvailablePayType(2)) {
                result = 2;
            } else {
                result = 0;
            }
        } else if (10 == vigamePayType) {
            if (hasAvailablePayType(10)) {
                result = 10;
            } else {
                result = 0;
            }
        } else if (11 == vigamePayType) {
            if (hasAvailablePayType(11)) {
                result = 11;
            } else {
                result = 0;
            }
        } else if (12 == vigamePayType) {
            // Code 12 uses the market type and falls back to the default type, not to 0.
            if (hasAvailablePayType(marketType)) {
                result = marketType;
            } else {
                result = resolveDefaultPayType();
            }
        } else if (13 == vigamePayType) {
            if (hasAvailablePayType(13)) {
                result = 13;
            } else {
                result = resolveDefaultPayType();
            }
        } else if (14 == vigamePayType) {
            // Code 14 returns 10 without checking that a type-10 channel exists.
            result = 10;
        } else {
            // Codes without a branch, such as 7, 9 or negative numbers, give 0.
            result = 0;
        }

        return result;
    }

    /**
     * Builds the built-in exit dialog from a layout. Window flags are set before setContentView,
     * and the width is 300dp unless that is wider than the screen.
     */
    public void showExitDialog() {
        LayoutInflater inflater = LayoutInflater.from(CoreManager.getInstance2().getContext());
        LinearLayout content = (LinearLayout) inflater.inflate(AppLayouts.default_vigame_exit_dialog, null);

        ImageView ivappIcon = (ImageView) content.findViewById(IdRes.img_appIcon);
        TextView tittle = (TextView) content.findViewById(IdRes.tv_tittle);
        TextView desc = (TextView) content.findViewById(IdRes.tv_desc);
        TextView left = (TextView) content.findViewById(IdRes.tv_left_btn);
        TextView right = (TextView) content.findViewById(IdRes.tv_right_btn);
        final Dialog dialog = new Dialog(CoreManager.getInstance2().getContext());
        //去掉对话框标题  
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back and outside taps do nothing; only the buttons act.
        dialog.setCancelable(false);
        //设置全屏(在 setContentView 之前调用)
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        // Hides the navigation bar; sticky immersive mode lets it reappear briefly on swipe.
        attributes.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        dialog.getWindow().setAttributes(attributes);
        //设置dialog宽度
        int dialog_width = DensityUtil.dip2px(CoreManager.getInstance2().getContext(), 300);
        // Example: if 300dp comes to 900px on a 720px-wide display, the width becomes 720*9/10 =
        // 648px.
        if (dialog.getWindow() != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            if (dialog_width > metrics.widthPixels) {
                dialog_width = metrics.widthPixels * 9 / 10;
            }
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dialog_width, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        dialog.setContentView(content, params);
        //通过包管理器获得该应用的icon
        Drawable logo = getApplication().getPackageManager().getApplicationIcon(getApplication().getApplicationInfo());
        // Shows the host app's own launcher icon from the package manager.
        ivappIcon.setImageDrawable(logo);

        tittle.setText("Tip");
        desc.setText("Are you sure to exit?");
        left.setText("Yes");
        right.setText("No");
        // Matches on language only, so any Chinese-language locale gets the Chinese texts,
        // whatever the region.
        Locale curLocale = Locale.getDefault();
        if (curLocale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            tittle.setText("提示");
            desc.setText("退出游戏，休息一会？");
            left.setText("确定");
            right.setText("取消");
        }
        // Confirm does not dismiss the dialog. If neither exit callback is set, the tap does
        // nothing and the dialog stays up.
        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exitYesCallback != null) {
                    exitYesCallback.run();
                } else if (exitCallback != null) {
                    exitCallback.run();
                } else {
                    return;
                }
            }
        });
        // Cancel only dismisses; no callback runs.
        right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }


    /**
     * Posts the whole check-and-pay sequence to the UI thread. Checks run in order: limit, price,
     * channel, then init. Each failure sets result 1 and a reason, then goes through
     * handlePayFinish.
     */
    public void startPay(final PayOrder order) {
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int price = order.getPayPrice();
                int payType = order.getPayType();

                onPayTypeSelected(payType);
                LogUtil.i("Pay", "mPayAgentRecord:" + payAgentRecord + ",payPrice:" + price);
                // The limit check comes first, so an over-limit order fails with the limit reason
                // even when its price is invalid.
                if (null != payAgentRecord && payAgentRecord.checkPayLimit(price)) {
                    order.setPayResult(1);
                    order.setReason("支付失败！超过支付限额！");
                    handlePayFinish(order);
                    return;
                }

                // Zero or negative prices are rejected before any channel lookup.
                if (price <= 0) {
                    order.setPayResult(1);
                    order.setReason("支付失败！支付金额错误！");
                    handlePayFinish(order);
                    return;
                }

                // Looks the channel up by the order's own pay type, not by getDefaultPayType.
                AbstractPayChannel channel = findPayChannel(payType);
                // A channel reporting pay type 0 counts as no channel.
                if (channel == null || channel.getPayType() == 0) {
                    order.setPayResult(1);
                    order.setReason("支付失败！暂时没有可用的计费方式，请稍后再试！");
                    handlePayFinish(order);
                    return;
                }
                // Done before the init check, so a rejected order still carries the channel's
                // details.
                order.applyChannel(channel);

                // Starts init but still fails this order; the caller has to pay again once the
                // channel is ready.
                if (!channel.isInited()) {
                    channel.init(CoreManager.getInstance2().getContext());
                    order.setPayResult(1);
                    order.setReason("支付失败！尚未初始化完成，请稍后再试！！");
                    handlePayFinish(order);
                    return;
                }

                // Only orders with a non-empty trade id are saved; handlePayFinish removes them
                // when payTimes is 1.
                if (order.getTradeId().length() > 0) {
                    PendingOrderManager.getInstance().saveOrder(order);
                }

                channel.pay(CoreManager.getInstance2().getActivity(), order);
            }
        });
    }

    /**
     * Sent only to channels that are inited at the time of the call; channels inited later never
     * receive this report.
     */
    public void reportGameInfoToChannels(String server, String uid, int level, String roleName, String role, String adtData, int otherVip, int money, String gold) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.reportUserGameInfo(server, uid, level, roleName, role, adtData, otherVip, money, gold);
            }
        }
    }

    /**
     * Empty hook; startPay calls it with each order's pay type before the checks.
     */
    public void onPayTypeSelected(int payType) {

    }

    public void setSelectedPayType(int type) {
        this.selectedPayType = type;
    }

    /**
     * Replays queued inventory orders to the new listener at once, oldest first, then clears the
     * queue.
     */
    public void setInventoryListener(InventoryListener listener) {
        this.inventoryListener = listener;

        if (pendingOrders != null && pendingOrders.size() > 0) {
            for (PayOrder order : pendingOrders) {
                inventoryListener.onInventoryReady(order);
            }
            pendingOrders.clear();
        }
    }

    public void setExitCallback(Runnable callback) {
        this.exitCallback = callback;
    }


    /**
     * Reports every already-inited channel at once so a late listener does not miss readiness;
     * later readiness arrives through notifyPayChannelReady.
     */
    public void setPayStateListener(PayStateListener listener) {
        this.payStateListener = listener;

        if (listener != null) {
            for (AbstractPayChannel channel : payChannels) {
                if (channel != null && channel.isInited()) {
                    payStateListener.onChannelReady(channel);
                }
            }
        }
    }

    /**
     * Does two separate jobs: re-resolves the selected type when the channel code changes, and
     * downloads the provFee file when its native value changes.
     */
    public void onChannelCodeChanged(final int code) {
        if (lastChannelCode != code) {
            lastChannelCode = code;
            Scheduler.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int type = resolvePayType(code);
                    // lastChannelCode is already updated, so getDefaultPayType may itself fill
                    // selectedPayType from it when it is 0 before this comparison.
                    if (type != getDefaultPayType()) {
                        setSelectedPayType(type);
                    }
                }
            });
        }

        // Read on every call, even when the code is unchanged.
        final String provFee = MmChnlManager.nativeGetValue("provFee");
        if (provFee.length() > 0 && !cachedProvFee.equals(provFee)) {
            cachedProvFee = provFee;

            // The download runs on TaskExecutor, off the caller's thread, into the app's files
            // directory.
            TaskExecutor.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    String filePath = getApplication().getFilesDir().getAbsolutePath();
                    downloadProvFile(filePath, provFee);
                }
            });
        }
    }

    /**
     * Level 2 is sticky. For example, after setCertificationLevel(2), a later
     * setCertificationLevel(0) leaves it at 2.
     */
    public void setCertificationLevel(int level) {
        if (certificationLevel != 2) {
            certificationLevel = level;
        }
    }

    public void setPrivilegeReadyCallback(Runnable callback) {
        privilegeReadyCallback = callback;
    }


    /**
     * The progress text is English outside CN. A second call dismisses the earlier dialog before
     * showing its own.
     */
    public void showOrderProgressDialog() {
        // Runs on the UI thread and does nothing while no Activity is available; progressDialog is
        // shared with dismissProgressDialog.
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (CoreManager.getInstance2().getActivity() != null) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // Chooses the text by country code, not by language as showExitDialog does.
                    if (!Utils.getCountry().equals("CN")) {
                        progressDialog = ProgressDialog.show(CoreManager.getInstance2().getActivity(), "Tips", "Please wait a moment is getting orders...");
                    } else {
                        progressDialog = ProgressDialog.show(CoreManager.getInstance2().getActivity(), "提示", "正在获取订单请稍等...");
                    }
                }
            }
        });
    }

    /**
     * Activity callbacks here and below go only to channels that are already inited.
     */
    public void activityOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.onActivityResult(activity, requestCode, resultCode, data);
            }
        }

    }

    /**
     * On a later Activity create, the launch intent of an IInApp Activity is passed to channels as
     * a new intent; init then returns early. On the first create there is no replay.
     */
    public void activityOnCreate(Activity activity) {
        if (initialized && activity.getIntent() != null && activity instanceof IInApp) {
            activityOnNewIntent(activity.getIntent());
        }

        init(activity);
    }

    public void activityOnDestroy(Activity activity) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.onDestroy(activity);
            }
        }
    }

    public void activityOnNewIntent(Intent intent) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.onNewIntent(intent);
            }
        }
    }

    public void activityOnPause(Activity activity) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.onPause(activity);
            }
        }
        // Pausing stops the pending-order retry, and activityOnResume starts it again.
        PendingOrderManager.getInstance().cancelRetry();
    }

    public void activityOnResume(Activity activity) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.onResume(activity);
            }
        }
        PendingOrderManager.getInstance().resume();
    }

    public void activityOnStart(Activity activity) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.isInited()) {
                channel.onStart(activity);
            }
        }
    }

    /**
     * loadConfig must fill applicationAgentNames before loadApplicationPlugins creates them; each
     * agent then gets attachBaseContext.
     */
    public void applicationAttachBaseContext(Application application, Context base) {
        loadConfig(application);
        loadApplicationPlugins();
        for (PayAppAgent agent : applicationPlugins) {
            agent.attachBaseContext(application, base);
        }
    }

    /**
     * Forwarded to every agent in applicationPlugins at the time of the call.
     */
    public void applicationOnCreate(Application application) {
        for (PayAppAgent agent : applicationPlugins) {
            agent.onCreate(application);
        }

    }

    /**
     * Tracks successful orders only, with the price divided by 100; for example, 600 is reported
     * as 6.0.
     */
    void trackPayment(PayOrder order) {
        LogUtil.d("pay-manager", "payTJ ----  result " + order.getPayResult());
        if (order.getPayResult() == 0) {
            try {
                // Tracking errors are printed and ignored so the finish path carries on.
                TrackManager.getInstance().pay((float) order.getPayPrice() / 100, order.getPayId(), order.getPayType());
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
    }

    public Application getApplication() {
        return CoreManager.getInstance2().getApplication();
    }

    /**
     * Returns the selected type when no market type is set or the selected type is 10 or more, and
     * the market type otherwise. For example, market 4 with selected 1 gives 4; with selected 13
     * it gives 13.
     */
    public int getDefaultPayType() {
        // Lazy fill: the first call after a positive channel code resolves and stores the type.
        if (selectedPayType == 0 && lastChannelCode > 0) {
            setSelectedPayType(resolvePayType(lastChannelCode));
        }

        if (getMarketType() == 0 || selectedPayType >= 10) {
            return selectedPayType;
        } else {
            return getMarketType();
        }
    }

    public int getMarketType() {
        return marketType;
    }

    /**
     * Loads the pay channels and registers the health auth check.
     *
     * @param context context
     */
    public void init(Context context) {
        // Runs once, under the instance lock. It creates channels, starts the ones that are not
        // pay attribute 1, schedules order retry, and may register the health-auth listener.
        synchronized (this) {
            if (initialized) {
                return;
            }
            initialized = true;
            payAgentRecord.init("vigame_pay_record");
            // Classes that fail to load, to instantiate, or that are not AbstractPayChannel are
            // skipped silently.
            for (String name : agentNames) {
                ClassLoader classLoader = getClass().getClassLoader();
                try {
                    //判断Class是否实现了这个接口
                    Class<AbstractPayChannel> clazzItf = AbstractPayChannel.class;
                    Class clazz = classLoader.loadClass(name);
                    if (clazzItf.isAssignableFrom(clazz)) {
                        AbstractPayChannel object = (AbstractPayChannel) clazz.newInstance();
                        payChannels.add(object);
                    }
                } catch (Exception e) {

                }
            }

            boolean syncInited = false;

            // Channels with pay attribute 1 are not inited here; hasAvailablePayType or startPay
            // inits them on demand.
            for (AbstractPayChannel channel : payChannels) {
                if (channel.getPayAttribute() != 1) {
                    //判断是否同步支付，同步支付先初始化
                    initPayChannel(channel);
                } else {
                    // 其余对InitAttribute无要求
                    if (!syncInited) {
                        syncInited = true;
                    }
                }
            }

            // Starts retrying saved pending orders; activityOnPause and activityOnResume later
            // cancel and resume it.
            PendingOrderManager.getInstance().scheduleRetry();

            // PrefUtil must be initialized before the health flag below is read.
            PrefUtil.init(getContext());
            //判断游戏阈值标志位
            boolean isHealth = PrefUtil.getBoolean("healthFlag", "isHealthFlag", false);
            LogUtil.i(logTag, "isHealthFlag:" + isHealth);
            // Once showBrandAuthDialog or the polling toast has set the flag, later launches do
            // not register this listener.
            if (!isHealth) {
                //初始化结果监听
                CoreManager.getInstance2().addResultListener(new CoreManager.ResultListener() {
                    @Override
                    public void onStatus(ChannelType type, ResultCode result) {
                        // Only MM channel success triggers the check, and healthAuthNotified
                        // limits it to one scheduling.
                        if (type != null && type == ChannelType.CTYPE_MM && result != null && result == ResultCode.SUCCESS && !healthAuthNotified) {
                            LogUtil.i(logTag, "type:" + type + ",result:" + result);
                            healthAuthNotified = true;
                            // The delay defaults to 20000 ms; a numeric healthAuthTime overrides
                            // it, for example "5000" gives 5 seconds. A non-numeric value is
                            // logged and the default stays.
                            int delayTime = 20000;
                            String healthAuthTime = SplashConfig.getInstance().getConfigValue("healthAuthTime");
                            if (!TextUtils.isEmpty(healthAuthTime)) {
                                try {
                                    delayTime = Integer.parseInt(healthAuthTime);
                                } catch (Exception e) {
                                    LogUtil.i(logTag, "healthAuthTime e:" + e.toString());
                                }
                            }
                            // Passes the live channel list, so channels added before the delay
                            // ends are included.
                            Scheduler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //处理游戏阈值
                                    checkHealthAuth(payChannels);
                                }
                            }, delayTime);
                        }
                    }
                });
            }
        }
    }

    /**
     * True when no certification callback is set.
     */
    public boolean isCertificationed() {
        if (certificationCallback == null) {
            return true;
        }
        return false;
    }

    /**
     * True when either custom exit action is set; false means openExitGame falls back to the
     * built-in dialog.
     */
    public boolean isExitGame() {
        if (openExitGameCallback == null && defaultExitGameAction == null && openExitGameCallback == null) {
            return false;
        }
        return true;
    }

    public boolean isMoreGame() {
        if (moreGameCallback == null) {
            return false;
        }
        return true;
    }

    public void runVivoPrivilegeCallback() {
        if (vivoPrivilegeCallback != null) {
            vivoPrivilegeCallback.run();
        }
    }

    /**
     * Downloads a file to savePath and overwrites any file of the same name. All errors are caught
     * here and nothing is reported, so the caller cannot tell whether it worked.
     */
    public void downloadProvFile(String savePath, String url_path) {
        try {
            long start = System.currentTimeMillis();
            URL url = new URL(url_path);
            URLConnection conn = url.openConnection();
            // Limits only the time to connect; reads have no timeout set here.
            conn.setConnectTimeout(15000);
            conn.connect();
            // Takes the last URL path segment as the default name; for example, a URL ending in
            // /dir/prov.dat gives prov.dat.
            String fileName = url_path.substring(url_path.lastIndexOf("/") + 1);
            String disposition = conn.getHeaderField("Content-Disposition");
            if (disposition != null) {
                // A Content-Disposition filename overrides the URL name; the greedy pattern takes
                // the text up to the last quote in the header.
                Pattern p = Pattern.compile(".*filename=\"(.*)\"");
                Matcher m = p.matcher(disposition);
                if (m.find()) {
                    fileName = m.group(1);
                }
            }
            // Keeps only the final path part, so a header value like "a/b.dat" saves as b.dat
            // inside savePath.
            fileName = new File(fileName).getName();
            // Empty, "." and ".." names are rejected before any file is opened.
            if (fileName.length() == 0 || ".".equals(fileName) || "..".equals(fileName)) {
                throw new IOException("invalid file name");
            }
            InputStream inputStream = conn.getInputStream();

            // Fails only when the length is unknown and there is also no stream.
            if (conn.getContentLength() <= 0 && inputStream == null) {
                throw new RuntimeException("stream is null");
            }

            // Creates the target directory if needed; the mkdirs result is not checked.
            File file = new File(savePath);
            if (!file.exists()) {
                file.mkdirs();
            }
            FileOutputStream output = null;
            try {
                // Writes in 1 KB chunks; the finally block closes both streams even if a read
                // fails.
                output = new FileOutputStream(savePath + "/" + fileName);
                byte buffer[] = new byte[1024];
                int readsize = 0;
                while ((readsize = inputStream.read(buffer)) != -1) {
                    output.write(buffer, 0, readsize);
                }
            } finally {
                inputStream.close();
                if (output != null) {
                    output.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing unless the channel "auth" value is exactly "0". Channels of pay type 104, 106,
     * 107 or 113 route to showBrandAuthDialog, and all others to the common dialog; either dialog
     * needs healthFlag "1".
     */
    public void checkHealthAuth(List<AbstractPayChannel> processes) {
        String healthKey = MmChnlManager.getValueForKey("healthFlag");
        String authKey = MmChnlManager.getValueForKey("auth");
        LogUtil.i(logTag, "authKey:" + authKey + " healthKey =" + healthKey);
        if (TextUtils.isEmpty(authKey) || !authKey.equals("0")) {
            return;
        }
        boolean supportCommon = true;

        // Several matching channels each call showBrandAuthDialog, but authDialogStarted lets only
        // the first call act.
        for (int i = 0; i < processes.size(); i++) {
            int process = processes.get(i).getPayType();
            if (process == 104 || process == 106
                    || process == 107 || process == 113) {
                supportCommon = false;
                if (!TextUtils.isEmpty(healthKey) && healthKey.equals("1")) {
                    showBrandAuthDialog();
                }
            }
        }

        // The common dialog appears only when no channel matched the types above.
        if (supportCommon) {
            if (!TextUtils.isEmpty(healthKey) && healthKey.equals("1")) {
                showApproveCommonDialog();
            }
        }
    }

    /**
     * Opens the store page for this app's own package.
     */
    public boolean openAppraise() {
        return openMarket(Utils.get_package_name());
    }


    /**
     * The listener goes to a setter that does nothing; only certificationCallback runs, on the UI
     * thread.
     */
    public void openCertification(CertificationListener listener) {
        setCCertificationListener(listener);
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (certificationCallback != null) {
                    certificationCallback.run();
                }
            }
        });
    }

    /**
     * Priority on the UI thread: openExitGameCallback, then defaultExitGameAction, then the
     * built-in dialog.
     */
    public void openExitGame() {
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (openExitGameCallback == null) {
                    if (defaultExitGameAction == null) {
                        showExitDialog();
                    } else {
                        defaultExitGameAction.run();
                    }

                } else {
                    openExitGameCallback.run();
                }

            }
        });

    }

    public boolean openMarket(String packageName) {
        Activity activity = CoreManager.getInstance2().getActivity();
        return Utils.jumpToAppStoreAlways(activity, packageName);
    }

    public void openMoreGame() {
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (moreGameCallback != null) {
                    moreGameCallback.run();
                }
            }
        });
    }

    public Context getContext() {
        return CoreManager.getInstance2().getContext();
    }

    /**
     * Returns the first channel with this pay type, or null; it does not check init state.
     */
    public AbstractPayChannel findPayChannel(int payType) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.getPayType() == payType) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Unknown names give 0, so an unrecognized Market or DefaultOperator value leaves that type at
     * 0.
     */
    public int getTypeValue(String typename) {
        if (typeValues != null && typeValues.size() > 0 && typeValues.get(typename) != null) {
            return typeValues.get(typename);
        } else {
            return 0;
        }
    }

    /**
     * Takes the listener but does nothing with it.
     */
    public void setCCertificationListener(CertificationListener certificationListener) {
    }

    /**
     * The confirm button of the exit dialog runs this in place of the game's exit callback.
     */
    public void setKillProcessCallback(Runnable callback) {
        exitYesCallback = callback;
    }

    /**
     * Once set, it takes over openExitGame completely.
     */
    public void setOpenExitGameCallback(Runnable callback) {
        openExitGameCallback = callback;
    }

    /**
     * Stores the callback, then runs privilegeReadyCallback at once if one is set.
     */
    public void setvivoPrivilegeGame(Runnable callback) {
        vivoPrivilegeCallback = callback;
        if (privilegeReadyCallback != null) {
            privilegeReadyCallback.run();
        }
    }

    /**
     * Shows the common real-name dialog on the last Activity. It returns without showing if there
     * is no Activity or it is finishing or destroyed.
     */
    public void showApproveCommonDialog() {

        /**
         * 判断是能存在commondialog
         */

        Activity activity = CoreManager.getInstance2().getLastActivity();

        if (activity == null) {
            return;
        }

        if (activity.isFinishing()) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        // Shown before its window is sized; the attributes set below take effect on the visible
        // window.
        Dialog dialog = new ApproveDialog(activity, AppStyles.wb_PayDialog);
        dialog.show();
        UmengNative.event("app_frealname_authed_pop");
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        int gravity = Gravity.CENTER;
        window.setGravity(gravity);

        // The width is 80% of the shorter screen side, so landscape and portrait match. For
        // example, 1920x1080 gives 1080*0.8 = 864px.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int height = getContext().getResources().getDisplayMetrics().heightPixels;

        if (width > height) {
            width = height;
        }

        double wtimes = 0.80;
        lp.width = (int) (width * wtimes);

        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * May init the first channel of this pay type as a side effect; returns false if no channel
     * has that type or its init fails or is blocked.
     */
    public boolean hasAvailablePayType(int payType) {
        for (AbstractPayChannel channel : payChannels) {
            if (channel.getPayType() == payType) {
                return initPayChannel(channel);
            }
        }
        return false;
    }

    /**
     * Falls back to 0, not to another type, when the default type is unavailable.
     */
    private int resolveDefaultPayType() {
        int type = defaultPayType;
        if (hasAvailablePayType(type)) {
            return type;
        } else {
            return 0;
        }
    }

    /**
     * Receives each finished inventory order on the UI thread, including ones queued before
     * registration.
     */
    public interface InventoryListener {
        void onInventoryReady(PayOrder order);
    }

    public interface CertificationListener {
    }

    /**
     * onChannelReady fires for inited channels when the listener is set and later through
     * notifyPayChannelReady; onPayResult fires on the UI thread for payTimes 1 and 2.
     */
    public interface PayStateListener {
        void onChannelReady(AbstractPayChannel channel);

        void onPayResult(PayOrder order);
    }

    public interface PayResultListener {
        void onOrderResult(PayOrder order);

        void onCompleted();
    }


    /**
     * Implemented by orderRetryListener; the retry goes through the type-13 channel.
     */
    public interface OrderRetryListener {
        void onRetryPay(PayOrder order);
    }

    /**
     * load all pay config files
     *
     * @param context application context
     */
    public void loadConfig(Context context) {
        // Runs once under the instance lock; configLoaded is set first, so a failed parse is never
        // retried.
        synchronized (this) {
            if (configLoaded) {
                return;
            }

            configLoaded = true;

            // Fills typeValues first, so the Market and DefaultOperator names below can be turned
            // into numbers.
            loadPayConfigs(context);
            InputStream inputStream = null;
            try {
                // Reads ConfigPay.xml from assets; any error is ignored, which leaves marketType
                // and defaultPayType at their earlier values.
                inputStream = context.getAssets().open("ConfigPay.xml");
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = factory.newDocumentBuilder();
                Document document = parser.parse(inputStream);
                Element rootElement = document.getDocumentElement();

                if (rootElement != null) {

                    // Only the first Market element is used.
                    Element marketTypeElement = (Element) rootElement.getElementsByTagName("Market").item(0);
                    if (marketTypeElement != null) {
                        marketType = getTypeValue(marketTypeElement.getTextContent());
                    }

                    Element defaultPayElement;
                    Element defaultPayImplElement;
                    // The DefaultPay/DefaultOperator spelling is tried first, and the
                    // DefalultPay/DefalultOperator spelling only when no DefaultPay element
                    // exists.
                    defaultPayElement = (Element) rootElement.getElementsByTagName("DefaultPay").item(0);
                    if (defaultPayElement != null) {
                        defaultPayImplElement = (Element) defaultPayElement.getElementsByTagName("DefaultOperator").item(0);
                        if (defaultPayImplElement == null) {
                            // An early return still closes the stream through finally.
                            return;
                        }
                        defaultPayType = getTypeValue(defaultPayImplElement.getAttribute("Other"));
                    } else {
                        defaultPayElement = (Element) rootElement.getElementsByTagName("DefalultPay").item(0);
                        if (defaultPayElement == null) {
                            return;
                        }
                        defaultPayImplElement = (Element) defaultPayElement.getElementsByTagName("DefalultOperator").item(0);
                        if (defaultPayImplElement == null) {
                            return;
                        }
                        defaultPayType = getTypeValue(defaultPayImplElement.getAttribute("Other"));
                    }

                }
            } catch (Exception ex) {
            } finally {
                // Close errors are ignored so they do not hide an earlier result.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Touched only inside UI-thread runnables, by showOrderProgressDialog and
     * dismissProgressDialog.
     */
    ProgressDialog progressDialog = null;

    /**
     * Scans every .xml file in the asset directory named by the "wbPayFiles" mapping. Each file
     * can add one agent name, one application agent name and one typename→typevalue pair.
     */
    private void loadPayConfigs(Context context) {
        // Clears both static lists and the map first, so entries from an earlier run do not
        // survive.
        applicationAgentNames.clear();
        agentNames.clear();
        typeValues.clear();
        InputStream inputStream = null;
        try {
            // An IO or parse error ends the whole scan, keeping whatever entries were read before
            // it.
            String path = AssetMappingConfig.instance().lookup("wbPayFiles");
            String[] list = context.getAssets().list(path);
            if (list != null && list.length > 0) {
                for (String fileName : list) {
                    // Non-XML files are skipped; the files are handled in the order AssetManager
                    // lists them.
                    if (fileName.endsWith(".xml")) {
                        inputStream = context.getAssets().open(path + "/" + fileName);
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder parser = factory.newDocumentBuilder();
                        Document document = parser.parse(inputStream);
                        inputStream.close();
                        Element rootElement = document.getDocumentElement();
                        if (rootElement != null) {
                            Element agentNameElement = (Element) rootElement.getElementsByTagName("agentname").item(0);
                            // Each name is added once; a repeated agent name in another file is
                            // ignored.
                            if (agentNameElement != null && !PayManagerImpl.agentNames.contains(agentNameElement.getTextContent())) {
                                PayManagerImpl.agentNames.add(agentNameElement.getTextContent());
                            }

                            Element applicationagentNameElement = (Element) rootElement.getElementsByTagName("applicationagentname").item(0);
                            if (applicationagentNameElement != null && !PayManagerImpl.applicationAgentNames.contains(applicationagentNameElement.getTextContent())) {
                                PayManagerImpl.applicationAgentNames.add(applicationagentNameElement.getTextContent());
                            }

                            Element typeNameElement = (Element) rootElement.getElementsByTagName("typename").item(0);
                            String typeName = "";
                            if (typeNameElement != null) {
                                typeName = typeNameElement.getTextContent();
                            }

                            Element typeValueElement = (Element) rootElement.getElementsByTagName("typevalue").item(0);
                            int typevalue = 1;
                            if (typeValueElement != null && typeValueElement.getTextContent() != null && typeValueElement.getTextContent().length() > 0) {
                                // A non-numeric typevalue throws NumberFormatException, which is
                                // not caught here; loadConfig's catch then also skips
                                // ConfigPay.xml.
                                typevalue = Integer.parseInt(typeValueElement.getTextContent());
                            }

                            // A repeated typename overwrites the value from an earlier file.
                            if (typeName.length() > 0) {
                                typeValues.put(typeName, typevalue);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true for an inited channel after sending its fee info to native code: the full
     * string once init has finished, and an empty string before that.
     */
    private boolean initPayChannel(AbstractPayChannel channel) {

        if (channel.isInited()) {
            if (channel.isInitFinished()) {
                PayManagerNative.nativeInsertFeeInfo(channel.getPayType(), channel.getFeeInfoString());
            } else {
                PayManagerNative.nativeInsertFeeInfo(channel.getPayType(), "");
            }
            return true;
        }

        // Removes inited agents as it goes, through the iterator. It stops at the first uninited
        // agent of the same pay type, so agents after it are not checked on that call.
        Iterator<PayAppAgent> appAgentIterator = applicationPlugins.iterator();
        while (appAgentIterator.hasNext()) {
            PayAppAgent agent = appAgentIterator.next();

            if (agent.isInited()) {
                appAgentIterator.remove();
            } else {
                if (agent.getPayType() == channel.getPayType()) {
                    return false;
                }
            }
        }

        // The result of channel.init decides availability for resolvePayType and
        // hasAvailablePayType.
        return channel.init(CoreManager.getInstance2().getContext());
    }

    /**
     * Polls on a new thread once a second until the game-activity flag is true. It then shows a
     * toast and sets the health flag only if PayConfig.canPay is true; otherwise it stops
     * silently.
     */
    private void startAuthPolling() {
        //获取当前启动的activity
        final Activity currentActivity = CoreManager.getInstance2().getLastActivity();
        // Captures the last Activity up front; the toast later uses this same Activity.
        if (currentActivity == null) {
            return;
        }
        //子线程中轮询，直到游戏第一个activity已打开
        new Thread(new Runnable() {
            @Override
            public void run() {
                //判断第一个打开的activity是否已经打开，如果是，弹窗
                boolean isShow = true;
                do {
                    boolean hasShow = PrefsUtil.getBoolean(gameActivityShownKey, false);
                    boolean enableAuthMask = PayConfig.canPay();
                    LogUtil.d(logTag, "game activity hasShow: " + hasShow + "  enableAuthMask =" + enableAuthMask);
                    // Both conditions true ends the loop and posts the toast and the flag write to
                    // the Scheduler.
                    if (hasShow && enableAuthMask) {
                        isShow = false;
                        Scheduler.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                LogUtil.d(logTag, "auth dialog show");
                                PrefUtil.putBoolean("healthFlag", "isHealthFlag", true);

                                UmengNative.event("app_frealname_authed_pop");
                                ToastUtil.showToast(currentActivity, currentActivity.getResources().getString(StringRes.verified_notify_oppo_toast));
                            }
                        });
                    } else {
                        // The game Activity has shown but paying is off: the loop ends without any
                        // toast.
                        if (hasShow && !enableAuthMask) {
                            isShow = false;
                        }
                    }
                    // The thread keeps sleeping and polling for as long as the flag stays false.
                    if (isShow) {
                        PayConfig.sleepMillis(1000);
                    }
                } while (isShow);
            }
        }).start();
    }

    /**
     * Picks a real-name flow by device brand. It returns early when the brand is empty, there is
     * no Activity, or the flow has already started once.
     */
    private void showBrandAuthDialog() {
        //显示真实姓名认证（小米、华为、VIVO、OPPO）
        String model = Utils.get_brand();
        // Lowercased so the substring tests below ignore case.
        model = model.toLowerCase();
        //取得当前的activity
        Activity vivoAactivity = CoreManager.getInstance2().getLastActivity();
        LogUtil.v(logTag, " model = " + model + " activity =" + vivoAactivity + " started = " + authDialogStarted);
        if (TextUtils.isEmpty(model) || vivoAactivity == null || authDialogStarted) {
            return;
        }
        authDialogStarted = true;
        String cLogin = MmChnlManager.getCLogin();
        String auth = MmChnlManager.getValueForKey("auth");
        LogUtil.v(logTag, "show virtual diaog clogin = " + cLogin +"  auth ="+auth);
        // Brand substrings are tested in a fixed order and the first match wins. The last brand
        // branch tests a two-letter substring, which also catches any other brand containing it.
        if (model.contains("vivo")) {
            // The dialog Activities in these branches start only when the channel's login value is
            // exactly "0".
            if (!TextUtils.isEmpty(cLogin)&&cLogin.equals("0")) {
                UmengNative.event("app_frealname_authed_pop");
                Intent intent = new Intent(vivoAactivity, VivoAuthDialogActivity.class);
                vivoAactivity.startActivity(intent);
            }
        } else if (model.contains("huawei") || model.contains("honor") || model.contains("nova")) {
            if (!TextUtils.isEmpty(cLogin)&&cLogin.equals("0")) {
                UmengNative.event("app_frealname_authed_pop");
                Intent intent = new Intent(vivoAactivity, HuaweiAuthDialogActivity.class);
                vivoAactivity.startActivity(intent);
            }
        } else if (model.contains("oppo") || model.contains("oneplus") || model.contains("realme")) {
            // This branch starts background polling with no login-value check.
            startAuthPolling();
        } else if (model.contains("mi") || model.contains("redmi")) {
            if (!TextUtils.isEmpty(cLogin)&&cLogin.equals("0")) {
                UmengNative.event("app_frealname_authed_pop");
                Intent intent = new Intent(vivoAactivity, MiAuthDialogActivity.class);
                vivoAactivity.startActivity(intent);
            }
        } else {
            // Unmatched brands get the common dialog, which has its own Activity checks.
            showApproveCommonDialog();
        }
        //不管弹不弹窗的，都不要再每次打开游戏都虚拟认证
        PrefUtil.putBoolean("healthFlag", "isHealthFlag", true);
    }

    /**
     * Clears the field after dismissing, so a later showOrderProgressDialog starts fresh.
     */
    public void dismissProgressDialog() {
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        });
    }

    /**
     * Runs once under the instance lock. applicationAgentNames must already be filled by
     * loadConfig, or no agents are created.
     */
    public void loadApplicationPlugins() {
        synchronized (this) {
            if (pluginsLoaded) {
                return;
            }

            pluginsLoaded = true;

            // Uses the same rules as init: names that fail to load or are not PayAppAgent are
            // skipped silently.
            for (String className : applicationAgentNames) {
                ClassLoader classLoader = getClass().getClassLoader();
                try {
                    Class<PayAppAgent> clazzItf = PayAppAgent.class;
                    Class clazz = classLoader.loadClass(className);
                    if (clazzItf.isAssignableFrom(clazz)) {
                        PayAppAgent object = (PayAppAgent) clazz.newInstance();
                        applicationPlugins.add(object);
                    }
                } catch (Exception e) {
                }
            }
        }
    }

}
