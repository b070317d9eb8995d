package app.boot;

import android.app.Application;

import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;

import app.oaid.identifier.MdidManager;
import app.oaid.identifier.OaidHelper;

/**
 * Application-level start of the SDK's own parts: the file-split preference store and the OAID
 * lookup, whose result goes to MdidManager.
 */
public class AppInitializer extends SingletonBase {
    public static AppInitializer getInstance() {
        return (AppInitializer) SingletonBase.getInstance(AppInitializer.class);
    }

    public void init(Application app) {
        LogUtil.debug("AppInitializer", "init");
        PrefUtil.init(app);
        new OaidHelper().init(app, new OaidHelper.OaidCallback() {
            @Override
            public void onOaidResult(String oaid) {
                MdidManager.getInstance().onOaidReceived(oaid);
            }
        });
    }
}
