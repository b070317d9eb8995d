/*
 * Keeps a stored list of payment orders whose outcome is not yet known, and settles them by asking
 * a server for their status. saveOrder appends each order as a JSON object to a JSON array saved
 * under the preference key wb_pay_params. resumePending walks that array and starts one background
 * status query for each order whose payType is 10 or 11. A paid result hands the order to
 * PayManagerImpl and deletes it, while an unpaid one deletes it only once its trade day has
 * passed. The active flag gates resumePending and scheduleRetry: saveOrder sets it, and
 * resumePending and removeOrder clear it.
 */
package com.brilavan.pay.manager;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brilavan.core.common.http.HttpClient;
import com.brilavan.core.common.http.HttpResponse;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.utils.PrefsUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PendingOrderManager {
    /**
     * Starts true, so the first scan in a process runs. After resumePending or removeOrder clears
     * it, further scans and retries do nothing until saveOrder sets it again.
     */
    boolean active = true;
    /**
     * The order-status service; a test points it at a local server.
     */
    static String queryUrl = "https://cfg.sdkconfig.example/pay/queryOrder/v3";
    /**
     * Bound to the main looper, so retryTask runs on the UI thread whichever thread calls
     * scheduleRetry.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Checks active again when it runs, because the flag may have been cleared after the task was
     * posted.
     */
    Runnable retryTask = new Runnable() {
        @Override
        public void run() {
            if (PendingOrderManager.this.active) {
                resumePending();
            }
        }
    };

    /**
     * getString renders each value as text, so numbers come back in string form; a key that raises
     * JSONException is logged and left out of the map.
     */
    private HashMap<String, String> toMap(JSONObject obj) {
        HashMap<String, String> map = new HashMap();
        for (Iterator<String> iterator = obj.keys(); iterator.hasNext(); ) {
            String key = iterator.next();
            try {
                map.put(key, obj.getString(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }

    /**
     * Holder idiom: the JVM builds INSTANCE on first access to InstanceHolder, once and
     * thread-safely, with no lock here.
     */
    public static PendingOrderManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    protected void resumePending() {
        if (!active) {
            return;
        }
        // Cleared before the scan, so a repeated call or a later retryTask does nothing until the
        // next saveOrder.
        active = false;
        String payString = PrefsUtil.getString("wb_pay_params", "");
        if (payString.length() > 0) {
            try {
                JSONArray jsonArrayList = new JSONArray(payString);
                if (jsonArrayList != null && jsonArrayList.length() > 0) {
                    for (int i = 0; i < jsonArrayList.length(); i++) {
                        // Each entry has its own try, so one malformed entry does not stop the
                        // others from being queried.
                        try {
                            JSONObject object = jsonArrayList.getJSONObject(i);
                            if (object != null) {
                                // payType is compared in string form, so a stored number 10 also
                                // matches through getString.
                                if (object.has("tradeId") && object.has("payType") && (object.getString("payType").equalsIgnoreCase("11") || object.getString("payType").equalsIgnoreCase("10"))) {
                                    String tradeId = object.getString("tradeId");
                                    // Entries that removeOrder blanked on older API levels still
                                    // pass this check, but their empty tradeId makes
                                    // queryOrderStatus return at once.
                                    queryOrderStatus(tradeId);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends without looking for an existing tradeId, so saving the same order twice stores two
     * entries. If the stored text is not a JSON array, the error is logged and an array holding
     * only this order replaces it. Synchronized with removeOrder so their read-modify-write cycles
     * on the preference do not interleave.
     */
    synchronized void saveOrder(PayOrder order) {
        active = true;
        String payString = PrefsUtil.getString("wb_pay_params", "");				
        JSONArray jsonArrayList = null;	
        JSONObject object = new JSONObject(PayOrder.toMap(order));
        if (payString.length() > 0) {
            try {
                jsonArrayList = new JSONArray(payString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArrayList == null) {
            jsonArrayList = new JSONArray();
        }
        jsonArrayList.put(object);
        PrefsUtil.putString("wb_pay_params",jsonArrayList.toString());
    }

    void queryOrderStatus(final String tradeId) {
        if (tradeId.length() <= 0) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                // The request is a GET of queryUrl?value=, followed by {"orderId": tradeId} passed
                // through EncodeUtil.encode.
                String PAY_QUERY_URL = queryUrl + "?" + "value=";
                JSONObject obj = new JSONObject();
                try {
                    obj.put("orderId", tradeId);
                    String urlString = PAY_QUERY_URL + EncodeUtil.encode(obj.toString());
                    HttpResponse resp = new HttpClient().get(urlString);
                    String result = resp.getBody();
                    // Only a non-empty body with res equal to 1 and a data field produces a
                    // result. Any other reply leaves the stored order for a later scan.
                    if (!TextUtils.isEmpty(result)) {
                        JSONObject object = new JSONObject(result);
                        if (object.has("res")) {
                            String res = object.getString("res");
                            if (res.equalsIgnoreCase("1")) {
                                if (object.has("data")) {
                                    // data is read as a string and parsed again, so it may arrive
                                    // as a nested object or as JSON text. orderstatus SUCCESS maps
                                    // to 0, and anything else, including a missing orderstatus,
                                    // maps to 1.
                                    JSONObject dataObject = new JSONObject(object.getString("data"));
                                    if (dataObject.has("orderstatus") && dataObject.getString("orderstatus").equalsIgnoreCase("SUCCESS")) {
                                        // handleQueryResult runs on this worker thread, not on the
                                        // main thread.
                                        handleQueryResult(tradeId, 0);
                                    } else {
                                        handleQueryResult(tradeId, 1);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    void handleQueryResult(String tradeId, int result) {
        if (result == 0) {
            // The order is rebuilt from preferences, so PayManagerImpl receives the stored fields
            // with the pay result set to 0. It is removed only after handleInventoryFinish
            // returns, and nothing happens if it is no longer stored.
            PayOrder pendingOrder = findOrder(tradeId);
            if (pendingOrder != null) {
                pendingOrder.setPayResult(0);
                PayManagerImpl.getPayManager().handleInventoryFinish(pendingOrder);
                removeOrder(tradeId);
            }
        } else {
            // the trade id starts with its yyyyMMdd date; unpaid orders from an earlier day are dropped
            int tradeDay = 0;
            int today = 0;
            try {
                // yyyyMMdd integers sort in date order, so any earlier day gives a positive
                // difference. Across a month end the gap is larger than 1, which still meets the
                // test.
                String day = tradeId.substring(0, 8);
                tradeDay = Integer.parseInt(day);
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyyMMdd");
                today = Integer.parseInt(timeformat.format(new Date(System.currentTimeMillis())));
                if (today - tradeDay >= 1) {
                    removeOrder(tradeId);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the first entry whose tradeId matches ignoring case, rebuilt through toMap. It
     * returns null for an empty id, no stored list, or no match. An entry without tradeId throws
     * inside the loop, and the outer catch then ends the search with null.
     */
    PayOrder findOrder(String tradeId) {
        if (tradeId.length() <= 0) {
            return null;
        }
        String payString = PrefsUtil.getString("wb_pay_params", "");				
        JSONArray jsonArrayList = null;
        if (payString.length() > 0) {
            try {
                jsonArrayList = new JSONArray(payString);
                if (jsonArrayList != null && jsonArrayList.length() > 0) {
                    for (int i = 0; i < jsonArrayList.length(); i++) {
                        JSONObject object = jsonArrayList.getJSONObject(i);
                        if (object != null) {
                            if (object.getString("tradeId").equalsIgnoreCase(tradeId)) {
                                return new PayOrder(toMap(object));
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Delegates to resumePending, so the active gate applies here too.
     */
    void resume() {
        resumePending();
    }

    /**
     * Deletes only the first entry whose tradeId equals id exactly and case-sensitively, unlike
     * findOrder's ignore-case match, then writes the array back at once. When nothing matches,
     * nothing is written. It also clears active.
     */
    synchronized void removeOrder(String id) {
        active = false;
        String payString = PrefsUtil.getString("wb_pay_params", "");				
        JSONArray jsonArrayList = null;
        if (payString.length() > 0) {
            try {
                jsonArrayList = new JSONArray(payString);
                if (jsonArrayList != null && jsonArrayList.length() > 0) {
                    for (int i = 0; i < jsonArrayList.length(); i++) {
                        JSONObject object = jsonArrayList.getJSONObject(i);
                        if (object != null) {
                            if (object.has("tradeId") && object.getString("tradeId").equals(id)) {
                                // JSONArray.remove needs API 19; older versions blank the id instead
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    jsonArrayList.remove(i);
                                } else {
                                    object.put("tradeId", "");
                                }
					            PrefsUtil.putString("wb_pay_params",jsonArrayList.toString());							
                                return;
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void cancelRetry() {
        // Has no effect when no retryTask is posted.
        handler.removeCallbacks(retryTask);
    }
    
    protected void scheduleRetry() {
        if (!active) {
            return;
        }
        
        // Removing first keeps at most one retry pending, so repeated calls push the run to 1500
        // ms after the latest call.
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, 1500);
    }

    private static class InstanceHolder {
        private static final PendingOrderManager INSTANCE = new PendingOrderManager();
    }
}
