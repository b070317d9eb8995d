/*
 * Base class for a payment SDK's application hooks: subclasses get the Application's
 * attachBaseContext and onCreate calls and report readiness through onInitFinish, which isInited
 * then reflects.
 */
package com.brilavan.pay.manager;

import android.app.Application;
import android.content.Context;

public abstract class PayAppAgent {

    protected boolean mIsInited = false;

    public final boolean isInited(){
        return mIsInited;
    }

    public abstract int getPayType();

    protected final void onInitFinish(){
        mIsInited = true;
    }

    public abstract void onCreate(Application application);

    /**
     * @methodName: attachBaseContext
     * @Description: 类似Application的attachBaseContext
     * @param: application
     */
    public abstract void attachBaseContext(Application application, Context base);

}
