package com.brilavan.pay.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.pay.dialog.VivoAuthDialogActivity;
import com.brilavan.pay.vivo.agents.VivoAgent;
import com.brilavan.pay.vivo.agents.VivoSdkManager;
import com.qq.e.base.IBase;
import com.qq.e.base.IInApp;
import com.sun.net.httpserver.HttpServer;
import com.vivo.unionsdk.open.OrderResultInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import app.res.ids.IdRes;
import app.sdk.core.CoreManager;

@RunWith(RobolectricTestRunner.class)
public class PayManagerImplTest {
    public static class GameActivity extends Activity implements IBase, IInApp {
    }

    private final List<PayOrder> results = new ArrayList<>();
    private final List<PayOrder> inventory = new ArrayList<>();
    private final List<AbstractPayChannel> ready = new ArrayList<>();
    private PayManagerImpl pay;
    private Activity activity;
    private HttpServer server;

    @Before
    public void freshSingletons() throws Exception {
        // Empties the singleton cache by reflection so each test builds fresh managers instead of
        // reusing state from an earlier test.
        Field cache = Class.forName("com.brilavan.core.common.singleton.SingletonBase$InstanceCache")
                .getDeclaredField("instances");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // VivoSdkManager keeps its own holder, outside the cache above, so it is replaced
        // separately.
        Field vivo = Class.forName("com.brilavan.pay.vivo.agents.VivoSdkManager$InstanceHolder")
                .getDeclaredField("INSTANCE");
        vivo.setAccessible(true);
        vivo.set(null, new VivoSdkManager());
        VivoUnionSDK.resetForTest();
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Starts the SDK as the game does; mmChnl is the native core's channel config, if any.
     */
    private void launch(String mmChnl) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CoreManager core = CoreManager.getInstance2();
        core.applicationAttachBaseContext(app, app);
        // Without mmChnl no prefs file is written and core.init() is not called.
        if (mmChnl != null) {
            // The file must exist before core.init() so init can read the channel config.
            try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "VigamePrefs.xml"))) {
                w.write("<prefs><MMChnl>" + mmChnl + "</MMChnl></prefs>");
            }
            core.init();
        }
        pay = PayManagerImpl.getPayManager();
        pay.applicationAttachBaseContext(app, app);
        pay.applicationOnCreate(app);
        // The activity is created after the pay manager's application hooks and passed to the core
        // before the pay manager, the order the tests rely on.
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        core.activityOnCreate(activity);
        pay.activityOnCreate(activity);
        pay.setPayStateListener(new PayManagerImpl.PayStateListener() {
            @Override
            public void onChannelReady(AbstractPayChannel channel) {
                ready.add(channel);
            }

            @Override
            public void onPayResult(PayOrder order) {
                results.add(order);
            }
        });
        // Receives orders delivered outside startPay, such as pending and replenished ones.
        pay.setInventoryListener(inventory::add);
    }

    /**
     * Prices are in hundredths: 600 is logged as 6.0 and shown as 6.00元.
     */
    private static PayOrder order(int id, int price, String tradeId, int type) {
        PayOrder order = new PayOrder();
        order.setPayId(id);
        order.setPayPrice(price);
        order.setPayType(type);
        order.setTradeId(tradeId);
        return order;
    }

    /**
     * Advances the looper clock by millis and runs the delayed tasks that become due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for background threads (login poller, order queries), running main-thread work. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Gives up after 600 × 50 ms = 30 s; callers assert afterwards, so a timeout shows up as a
        // failed check.
        for (int t = 0; t < 600 && !done.getAsBoolean(); t++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private int viewId(String name) {
        return RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void payFilesCreateTheVivoChannelWhichInitsAndReportsReady() throws Exception {
        launch(null);
        AbstractPayChannel channel = pay.findPayChannel(107);
        assertTrue(channel instanceof VivoAgent);
        assertTrue(channel.isInitFinished());
        assertTrue(ready.contains(channel));
        assertTrue(VivoSdkManager.getInstance().isInitialized());
        // 107 is the Vivo pay type; the name "Vivo" and the generic type 1 both resolve to it.
        assertEquals(107, pay.getTypeValue("Vivo"));
        assertEquals(107, pay.resolvePayType(1));
    }

    @Test
    public void purchaseNeedsAVivoLoginAndCompletesOnceTheTestsAccountPays() throws Exception {
        launch(null);
        // An adult age keeps the minor pay limit out of this test. With no age stored, startPay is
        // refused at once, as the next test shows.
        PrefsUtil.putString("antiaddiction_userAge", "30");

        // not logged in: the sign-in is cancelled, and the order fails when the game resumes
        pay.startPay(order(1, 600, "20261213a", 107));
        // The cancelled sign-in is only turned into a failed result when the game resumes.
        idle(10);
        pay.activityOnResume(activity);
        await(() -> results.size() == 1);
        assertEquals(1, results.size());
        assertEquals(-2, results.get(0).getPayResult());

        VivoUnionSDK.signInForTest("openid-1", "token-1");
        VivoUnionSDK.payForTest();
        pay.startPay(order(1, 600, "20261213b", 107));
        // An order in progress is kept in wb_pay_params and removed once it succeeds.
        assertTrue(PrefsUtil.getString("wb_pay_params", "").contains("20261213b"));
        idle(1000);
        assertEquals(2, results.size());
        assertEquals(0, results.get(1).getPayResult());
        assertEquals("gem60", results.get(1).getPayCode());
        assertFalse(PrefsUtil.getString("wb_pay_params", "").contains("20261213b"));
        assertTrue(logged("pay  price = 6.0 , payId = 1 , payType = 107"));
        assertEquals(1, VivoUnionSDK.completedOrders().size());

        // a later sign-in does not launch the finished order again
        VivoUnionSDK.payForTest();
        VivoUnionSDK.login(activity);
        idle(1000);
        assertEquals(2, results.size());
    }

    @Test
    public void minorLimitBlocksByAgeAndAmountAndCountsTheMonth() throws Exception {
        launch(null);
        // No age is stored, so the order fails synchronously, without idling, and a dialog
        // explains why.
        pay.startPay(order(1, 600, "", 107));
        assertEquals(1, results.size());
        assertTrue(results.get(0).getReason().contains("超过支付限额"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(IdRes.tv_content)).getText().toString().contains("未实名认证"));

        // checkPayLimit returns true when the amount would be blocked. At age 12, 3000 passes and
        // 6000 does not. After 18000 paid this month, 3000 more is blocked but 2000 is not.
        PrefsUtil.putString("antiaddiction_userAge", "12");
        assertFalse(pay.payAgentRecord.checkPayLimit(3000));
        assertTrue(pay.payAgentRecord.checkPayLimit(6000));
        PayOrder paid = order(3, 18000, "", 107);
        paid.setPayResult(0);
        pay.payAgentRecord.onPaySuccess(paid);
        assertTrue(pay.payAgentRecord.checkPayLimit(3000));
        assertFalse(pay.payAgentRecord.checkPayLimit(2000));
    }

    @Test
    public void monthTotalStartsAgainInTheSameMonthOfANewYear() throws Exception {
        launch(null);
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        // 15000 is stored with the last payment one year ago, in the same calendar month. The
        // total must reset, so the month number alone cannot decide it.
        RuntimeEnvironment.getApplication().getSharedPreferences("vigame_limit_test", 0).edit()
                .putInt("Price_Month", 15000).putLong("LastPayMillis", lastYear.getTimeInMillis()).commit();
        PayLimitManager limit = new PayLimitManager();
        limit.init("vigame_limit_test");
        assertEquals(0, limit.getMonthPrice());
    }

    @Test
    public void pendingOrdersAreQueriedThenCompletedOrExpired() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pay/queryOrder/v3", exchange -> {
            // The query carries value= as URL-safe Base64 text. Only trade ids containing "paid"
            // are answered SUCCESS.
            String value = exchange.getRequestURI().getQuery().substring("value=".length());
            String query = new String(java.util.Base64.getUrlDecoder().decode(value), "UTF-8");
            String status = query.contains("paid") ? "SUCCESS" : "NOTPAY";
            byte[] body = ("{\"res\":\"1\",\"data\":{\"orderstatus\":\"" + status + "\"}}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Must be set before launch, since the pending check runs on resume.
        PendingOrderManager.queryUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/queryOrder/v3";
        launch(null);
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        PendingOrderManager orders = PendingOrderManager.getInstance();
        // A trade id from today that is paid gets delivered. An old-dated one is dropped without
        // being delivered. Today's unpaid one stays stored.
        orders.saveOrder(order(2, 3000, today + "paid", 10));
        orders.saveOrder(order(1, 600, "20200101old", 10));
        orders.saveOrder(order(1, 600, today + "open", 10));

        pay.activityOnResume(activity);
        await(() -> inventory.size() == 1 && !PrefsUtil.getString("wb_pay_params", "").matches(".*(paid|old).*"));
        assertEquals(1, inventory.size());
        assertEquals(today + "paid", inventory.get(0).getTradeId());
        assertEquals(0, inventory.get(0).getPayResult());
        String left = PrefsUtil.getString("wb_pay_params", "");
        assertFalse(left.contains("paid"));
        assertFalse(left.contains("old"));
        assertTrue(left.contains(today + "open"));
    }

    @Test
    public void missedOrdersOfTheSignedInAccountAreReplenished() throws Exception {
        VivoUnionSDK.signInForTest("openid-2", "token-2");
        // The missed order is returned with payId 2 and completed on the SDK side by its vivo
        // trade id.
        VivoUnionSDK.addMissedOrderForTest(new OrderResultInfo("cp-1", "3000", "vivo-t1"));
        launch("{\"clogin\":\"1\"}");
        // Waits until the login has stored the openid before resuming, so the missed-order check
        // has an account.
        await(() -> PrefsUtil.getString("vivo_openid", "").length() > 0);
        pay.activityOnResume(activity);
        // Over 8 s of looper time lets the delayed replenish step run.
        idle(8100);
        assertEquals(1, inventory.size());
        assertEquals(2, inventory.get(0).getPayId());
        assertEquals(0, inventory.get(0).getPayResult());
        assertTrue(VivoUnionSDK.completedOrders().contains("vivo-t1"));
    }

    @Test
    public void realNameNoticeOpensTheBrandsAuthDialogOnce() throws Exception {
        // The brand decides which auth dialog activity is started; here the vivo one is chosen.
        ReflectionHelpers.setStaticField(Build.class, "BRAND", "vivo");
        launch("{\"auth\":\"0\",\"healthFlag\":\"1\",\"clogin\":\"0\"}");
        // The notice is started after more than 20 s of looper time.
        idle(20100);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(VivoAuthDialogActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(PrefUtil.getBoolean("healthFlag", "isHealthFlag", false));

        Activity notice = Robolectric.buildActivity(VivoAuthDialogActivity.class, started).setup().get();
        notice.findViewById(IdRes.vivo_auth_confirm).performClick();
        assertTrue(notice.isFinishing());
    }

    @Test
    public void exitShowsTheOwnDialogWhenAuthIsZero() throws Exception {
        // With auth 0 the pay manager shows its own exit dialog; its left button runs the exit
        // callback.
        launch("{\"auth\":\"0\",\"clogin\":\"0\"}");
        final boolean[] exited = {false};
        pay.setExitCallback(() -> exited[0] = true);
        pay.openExitGame();
        idle(10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(IdRes.tv_left_btn).performClick();
        assertTrue(exited[0]);
    }

    @Test
    public void chooserDialogsCallTheirAisleListeners() {
        Activity host = Robolectric.buildActivity(GameActivity.class).setup().get();
        List<String> clicks = new ArrayList<>();
        DiscountDialog discount = new DiscountDialog(host, 600, "60钻石");
        discount.setAisle1Listener(v -> clicks.add("aisle1"));
        // A null listener hides the second aisle.
        discount.setAisle2Listener(null);
        discount.showGiftCoinPercent(0.1f);
        discount.show();
        assertEquals("6.00元", ((TextView) discount.findViewById(viewId("pay_style_price"))).getText().toString());
        assertEquals(View.GONE, discount.findViewById(viewId("pay_style_aisle2")).getVisibility());
        discount.findViewById(viewId("pay_style_aisle1")).performClick();

        PayFailDialog fail = new PayFailDialog(host);
        fail.setAisle2Listener(v -> clicks.add("fail-aisle2"));
        fail.setCloseListener(v -> clicks.add("close"));
        fail.show();
        fail.findViewById(viewId("pay_style_fail_aisle2")).performClick();
        fail.findViewById(viewId("pay_style_fail_close")).performClick();
        assertFalse(fail.isShowing());
        // The click order must match, and the fail dialog's close also dismisses it.
        assertEquals(List.of("aisle1", "fail-aisle2", "close"), clicks);
    }

    @Test
    public void loginAndRealNameReachStatisticsRolesAndPrivilegeLaunch() throws Exception {
        VivoUnionSDK.signInForTest("openid-3", "token-3");
        // The real-name age 16 must reach the statistics log as age=16.
        VivoUnionSDK.setRealNameForTest(true, 16);
        launch("{\"clogin\":\"1\"}");
        await(() -> logged("app_userinfo_post"));
        assertTrue(logged("app_login_succ"));
        assertTrue(logged("app_antiaddiction_pop"));
        assertTrue(logged("app_userinfo_post"));
        assertTrue(logged("age=16"));

        pay.reportGameInfoToChannels("s1", "uid-1", 12, "Hero", "r1", "", 0, 0, "");
        // The level is passed as an int and reported as the string "12".
        assertEquals("12", VivoUnionSDK.reportedRole().getRoleLevel());

        final boolean[] privileged = {false};
        pay.setvivoPrivilegeGame(() -> privileged[0] = true);
        // Setting the privilege callback launches an activity with the vivogame scheme. The
        // callback fires when a new intent from com.vivo.game arrives.
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals("vivogame", open.getData().getScheme());
        pay.activityOnNewIntent(new Intent().putExtra("fromPackage", "com.vivo.game"));
        assertTrue(privileged[0]);
    }
}
