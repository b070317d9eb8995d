/*
 * Base class for one payment channel. Subclasses supply the pay type, the attribute, the fee file
 * name, init and pay; the base class keeps the parsed fee table and the init flags and gives empty
 * hooks that match an Activity's lifecycle. A subclass loads its fee table through initFeeInfo and
 * then calls onInitFinish, which sets both flags and tells the PayManagerImpl singleton that the
 * channel is ready. When a payment completes, onPayFinish records success on the optional
 * PayLimitManager and then passes the order to the same manager.
 */
package com.brilavan.pay.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brilavan.core.common.toast.ToastUtil;
import com.brilavan.core.common.utils.Scheduler;

import app.sdk.core.CoreManager;

public abstract class AbstractPayChannel {
    /**
     * Stays null until initFeeInfo runs with a non-null context; haveFeeItem(int, int) returns
     * false while it is null.
     */
    protected FeeInfo mFeeInfo = null;
    protected boolean mIsInited = false;

    /**
     * Only onInitFinish sets this, together with mIsInited; because it is private, subclasses
     * cannot set it directly.
     */
    private boolean initFinished = false;

    /**
     * Optional; when it is null, onPayFinish skips the success record and still notifies the
     * manager.
     */
    protected PayLimitManager mPayAgentRecord = null;

    public FeeInfo getFeeInfo() {
        return mFeeInfo;
    }

    public boolean haveFeeItem(int itemId) {
        // True when at least one parsed item has this id, because getFeeItemList returns null, not
        // an empty list, when nothing matches.
        return mFeeInfo.getFeeItemList(itemId) != null;
    }

    public boolean haveFeeItem(int itemId, int price){
        if(mFeeInfo == null){
            return false;
        }
        // A single item must match both the id and the price; two items that each match one of
        // them do not count.
        return mFeeInfo.findFeeItem(itemId,price) != null;
    }

    public abstract int getPayType();

    public abstract String getFeeInfoFileName();

    public abstract int getPayAttribute();

    public String getFeeInfoString() {
        return mFeeInfo.getRawXml();
    }

    public String getMarketPackage(){
        return "";
    }

    public boolean isSupportLogin() {
        return false;
    }

    /**
     * 是否初始化完成
     */
    public boolean isInited() {
        return mIsInited;
    }


    public abstract boolean init(Context context);

    public abstract void pay(Activity activity, PayOrder payOrder);

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void showText(final String text) {
        // Posts the toast to the UI thread, so any thread can call this; the toast uses the
        // context held by CoreManager, not an Activity.
        Scheduler.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showToast(CoreManager.getInstance2().getContext(), text);
            }
        });
    }

    public void reportUserGameInfo(String userId, String userName, int level, String serverId, String serverName, String roleName,int vip, int money, String extra){
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onInitFinish() {
        mIsInited = true;
        initFinished = true;
        // Both flags are set before the manager is told, so isInited() and isInitFinished()
        // already return true inside that callback.
        PayManagerImpl.getPayManager().notifyPayChannelReady(this);
    }

    public boolean isInitFinished() {
        return initFinished;
    }

    public void onPayFinish(PayOrder payOrder) {

        if (null != mPayAgentRecord) {
            mPayAgentRecord.onPaySuccess(payOrder);
        }

        PayManagerImpl.getPayManager().handlePayFinish(payOrder);
    }

    protected boolean initFeeInfo(Context context) {
        return initFeeInfo(context, getFeeInfoFileName());
    }

    /**
     * Returns false only for a null context. If the file cannot be read, the result is still true,
     * with a new empty fee table and null raw XML; each call replaces the previous table.
     */
    protected boolean initFeeInfo(Context context, String filename) {
        if (null == context) {
            return false;
        }

        mFeeInfo = new FeeInfo();
        mFeeInfo.parseFeeInfo(context, filename);

        mFeeInfo.getFeeItemCount();

        return true;
    }

}
