/*
 * Keeps Vivo reward video ads per AdParam id and tracks whether the current show earned its
 * reward. load creates the ad on the application context, stores it by id and starts loading; its
 * listener forwards ready, show, click and failure to the param, sets rewarded on the reward event
 * and calls finish on close. show resets rewarded, attaches a media listener that treats playback
 * errors as open failures, and plays the ad on the info's activity. finish turns rewarded into
 * either onOpenSuccess or an open failure, then closes the param and drops the ad.
 */
package app.ad.vivo;

import android.util.SparseArray;

import com.brilavan.ad.common.AdInfo;
import com.brilavan.ad.common.AdParam;
import com.brilavan.ad.common.AdSdkCoordinator;
import com.brilavan.core.common.utils.LogUtil;
import com.vivo.mobilead.unified.base.AdParams;
import com.vivo.mobilead.unified.base.VivoAdError;
import com.vivo.mobilead.unified.base.callback.MediaListener;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAd;
import com.vivo.mobilead.unified.reward.UnifiedVivoRewardVideoAdListener;

public class VivoVideoAgent {
    /**
     * One flag for the whole agent, not per ad: reset in show, set by onRewardVerify, read in
     * finish.
     */
    private boolean rewarded = false;
    private SparseArray<UnifiedVivoRewardVideoAd> ads = new SparseArray<>();

    /**
     * param must not be null; its id picks the entry to drop.
     */
    public void remove(AdParam param) {
        ads.remove(param.getId());
    }

    public void show(final AdParam param,final AdInfo info) {
        // Cleared before showing so a reward from an earlier video cannot carry into this one's
        // finish.
        rewarded = false;
        LogUtil.i("ad-vv", "VivoVideoAgent Open newVideo .paramId=" + param.getId());
        final UnifiedVivoRewardVideoAd video = ads.get(param.getId());
        if (video != null) {
            video.setMediaListener(new MediaListener() {
                @Override
                public void onVideoStart() {
                    LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onVideoStart");
                }

                @Override
                public void onVideoPlay() {
                    LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onVideoPlay....");
                }

                @Override
                public void onVideoCompletion() {
                    LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onVideoCompletion");
                    LogUtil.d("ad-vv", "VivoVideoAgent Video completed.paramId=" + param.getId());
                }

                @Override
                public void onVideoPause() {
                    LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onVideoPause....");
                }

                @Override
                public void onVideoError(VivoAdError vivoAdError) {
                    LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onVideoError:" + vivoAdError.toString());
                    // A playback error is reported and the param closed here; the ad stays in the
                    // map, since only finish and remove take it out.
                    param.reportOpenFail("-20", "", vivoAdError.getCode() + " ", vivoAdError.getMsg());
                    param.doClose();
                }

                @Override
                public void onVideoCached() {
                }
            });
            // info must not be null here; showAd takes its activity.
            video.showAd(info.getActivity());
        } else {
            // No stored ad for this id: report code -18 and close at once.
            param.reportOpenFail("-18", "UnifiedVivoRewardVideoAd is null", "", "");
            param.doClose();
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void finish(AdParam param) {
        // Example: the reward event fires, then close calls finish with rewarded true, giving
        // onOpenSuccess; a close without the reward event reports code -17.
        if (rewarded) {
            param.onOpenSuccess();
        } else {
            param.reportOpenFail("-17", "The video didn't finish", "", "");
        }
        param.doClose();
        ads.remove(param.getId());
    }

    public void load(final AdParam adParam){
        AdParams.Builder builder = new AdParams.Builder(adParam.getCode());
        UnifiedVivoRewardVideoAd uAd = new UnifiedVivoRewardVideoAd(AdSdkCoordinator.getSharedInstance().getApplication(), builder.build(), new UnifiedVivoRewardVideoAdListener() {
            @Override
            public void onAdReady() {
                LogUtil.d("ad-vv", "VivoVideoAgent NewVideo load success.paramId=" + adParam.getId());
                adParam.onDataLoaded();
                adParam.onLoaded();
            }

            @Override
            public void onAdShow() {
                LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onAdShow");
                adParam.tryShow();
            }

            @Override
            public void onAdClose() {
                LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onAdClose");
                finish(adParam);
            }

            @Override
            public void onAdFailed(VivoAdError vivoAdError) {
                LogUtil.d("ad-vv", "VivoVideoAgent NewVideo load fail:" + vivoAdError.getCode() + " " + vivoAdError.getMsg());
                // A load failure leaves the ad in the map, so a later show for this id still finds
                // it.
                adParam.reportLoadFail("-20", "", "" + vivoAdError.getCode(), vivoAdError.getMsg());
            }

            @Override
            public void onAdClick() {
                LogUtil.d("ad-vv", "VivoVideoAgent NewVideo onAdClick");
                adParam.onClicked();
            }

            @Override
            public void onRewardVerify() {
                // Only sets the flag; the param hears of it at close, through finish.
                rewarded = true;
            }
        });
        ads.put(adParam.getId(), uAd);
        uAd.loadAd();
    }

    public boolean isRewarded(){
        return rewarded;
    }

}
