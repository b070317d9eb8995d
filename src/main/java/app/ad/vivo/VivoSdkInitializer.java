/*
 * Starts the Vivo ad SDK once per process and records whether and when it became usable.
 * getInstance hands out one lazily created object, and init sets the framework's layout flags and
 * the SDK config, then starts the SDK's asynchronous init. Its callback sets initSuccess and
 * initTime and notifies the single registered InitCallback. Other agents read initTime; the splash
 * agent delays its first load until three seconds after it. A callback registered after init has
 * already succeeded is not called back, so setCallback has to come before init finishes.
 */
package app.ad.vivo;

import android.app.Application;

import androidx.annotation.NonNull;

import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.core.common.utils.LogUtil;
import com.vivo.mobilead.manager.FPSetting;
import com.vivo.mobilead.manager.VInitCallback;
import com.vivo.mobilead.manager.VivoAdManager;
import com.vivo.mobilead.model.VAdConfig;
import com.vivo.mobilead.model.VCustomController;
import com.vivo.mobilead.model.VLocation;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.util.VOpenLog;

public class VivoSdkInitializer {
    private static VivoSdkInitializer instance = null;
    /**
     * Set before the SDK call, so a second init returns at once even while the first is still
     * running or after it failed.
     */
    private boolean initStarted = false;
    private boolean initSuccess = false;
    /**
     * Wall-clock millis of the successful init; it stays 0 until then, so a gap measured against
     * it is huge and the splash agent does not wait.
     */
    private long initTime;

    private InitCallback callback;

    public static VivoSdkInitializer getInstance() {
        if (instance == null) {
            instance = new VivoSdkInitializer();
        }
        return instance;
    }

    public long getInitTime() {
        return initTime;
    }

    public void init(Application app, String mediaId) {
        // A null app, a null mediaId or one shorter than two characters makes init a no-op and
        // leaves initStarted false, so a later call can still try.
        if (initStarted || app == null || mediaId == null || mediaId.length() < 2) {
            return;
        }
        //开始初始化
        initStarted = true;
        AdSdkCoordinator.getSharedInstance().setSpecialMode(true);
        AdSdkCoordinator.getSharedInstance().setLayoutMode(1);
        FPSetting.getInstance().init(app, "VivoOpenAdSDK", true);
        // The controller returns null for IMEI and location while allowing phone state, location,
        // wifi state and external writes.
        VAdConfig config = new VAdConfig.Builder().setMediaId(mediaId).setDebug(false).setCustomController(new VCustomController() {
            @Override
            public boolean isCanUsePhoneState() {
                return true;
            }

            @Override
            public String getImei() {
                return null;
            }

            @Override
            public boolean isCanUseLocation() {
                return true;
            }

            @Override
            public VLocation getLocation() {
                return null;
            }

            @Override
            public boolean isCanUseWifiState() {
                return true;
            }

            @Override
            public boolean isCanUseWriteExternal() {
                return true;
            }
        }).build();
        // Success and the 402133 failure take the same path; any other failure leaves initSuccess
        // false, and since initStarted stays true, init cannot run again in this process.
        VivoAdManager.getInstance().init(app, config, new VInitCallback() {
            @Override
            public void suceess() {
                LogUtil.i("ad-vv", "suceess");
                initSuccess = true;
                initTime = System.currentTimeMillis();
                if (callback != null) {
                    callback.onInit();
                }
            }

            @Override
            public void failed(@NonNull VivoAdError vivoAdError) {
                LogUtil.e("ad-vv", "failed: " + vivoAdError.toString());
                // this error code is handled like a successful init
                if (vivoAdError.getCode() == 402133) {
                    initSuccess = true;
                    initTime = System.currentTimeMillis();
                    if (callback != null) {
                        callback.onInit();
                    }
                }
            }
        });
        //设置是否开启日志
        VOpenLog.setEnableLog(false);
        VivoAdManager.getInstance().repairNavigationBar(true);
    }

    /**
     * Holds one listener; a new call replaces the previous one.
     */
    public void setCallback(InitCallback callback) {
        this.callback = callback;
    }

    public boolean isInitSuccess(){
        return initSuccess;
    }

    public interface InitCallback {
        void onInit();
    }
}
