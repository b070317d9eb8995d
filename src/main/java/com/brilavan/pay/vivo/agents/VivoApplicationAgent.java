/*
 * Application hook for pay type VivoAgent.PAYTYPE. When the application is created, it reads the
 * app id from the meta value wb_vivo_app_id, hands it to VivoSdkManager to start VivoUnionSDK, and
 * then reports that initialization has finished.
 */
package com.brilavan.pay.vivo.agents;

import android.app.Application;
import android.content.Context;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.pay.manager.PayAppAgent;
import com.brilavan.pay.manager.PayManagerImpl;

public class VivoApplicationAgent extends PayAppAgent {

    @Override
    public int getPayType() {
        return VivoAgent.PAYTYPE;
    }

    @Override
    public void attachBaseContext(Application application, Context base) {
        
    }

    @Override
    public void onCreate(Application application) {
        String vivoAppId = PayManagerImpl.getPayManager().getMetaValue("wb_vivo_app_id");
        LogUtil.info("pay-vv", " vivoApplicationAgent vivo init appid =" + vivoAppId);
        VivoSdkManager.getInstance().init(application, vivoAppId);
        onInitFinish();
    }
}
