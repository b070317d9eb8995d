/*
 * Chooses and opens a startup splash ad. requestSplashConfig fetches the splash config in the
 * background and caches the response body in preferences, while showSplash prefers the config from
 * getAdConfig and falls back to parsing that cache. showSplash rolls the splash entry's weight,
 * picks an agent key from its rate group, finds the agent that owns that key and hands its ids to
 * invokeSplashAdapter. That method maps the agent name to an adapter class through the table
 * loadAdapterConfigs builds from XML assets, creates the adapter by reflection and calls its
 * openSplash. Each failure path reports openResult with -1 and returns false.
 */
package com.brilavan.ad.common;

import android.content.Context;
import android.text.TextUtils;

import app.oaid.mapping.AssetMappingConfig;
import app.ads.splash.core.config.SplashConfig;
import app.sdk.core.DnReporter;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.core.common.singleton.SingletonBase;
import com.brilavan.core.common.http.HttpClient;
import com.brilavan.core.common.http.HttpResponse;
import com.brilavan.core.common.thread.Task;
import com.brilavan.core.common.thread.TaskExecutor;
import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefUtil;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.UmengNative;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SplashAdManager extends SingletonBase {
    public static SplashAdManager getSharedInstance() {
        return (SplashAdManager) SingletonBase.getInstance(SplashAdManager.class);
    }

    /**
     * Null until getAdConfig loads it; showSplash takes null to mean no local config and uses the
     * cached server response instead.
     */
    private SplashConfig adConfig = null;
    /**
     * The splash config server. A run or test may point it at another server.
     */
    static String splashServer = "https://cfg.splash-config.example/";

    /**
     * If SplashConfig.load yields null, nothing is kept and the next call tries again.
     */
    public SplashConfig getAdConfig(Context context) {
        if (this.adConfig == null) {
            this.adConfig = SplashConfig.load(context);
        }
        return this.adConfig;
    }

    /**
     * Sends appid, pid and channel as encoded JSON in the query string, posts an empty body in the
     * background, and caches the raw response body for showSplash to parse when no loaded config
     * exists. A failed request keeps the earlier cache.
     */
    public void requestSplashConfig(Context context) {
        DnReporter.reportEvent("sdk_splash_cfg_req_new");
        JSONObject params = new JSONObject();
        // A JSONException here is ignored, so the query carries whatever keys were put before it.
        try {
            params.put("appid", Utils.get_appid());
            params.put("pid", Utils.get_prjid());
            params.put("cha_id", Utils.getChannel());
        } catch (JSONException e) {
        }
        // The URL is built on the calling thread and captured as final, so the background task
        // uses the server value from call time.
        final String url = splashServer + "v1/splash?value=" + EncodeUtil.encode(params.toString());
        TaskExecutor.getInstance().execute(new Task() {
            @Override
            public void doWork() {
                HttpResponse response = new HttpClient().post(url, "");
                DnReporter.reportEvent("sdk_splash_cfg_resp_new");
                // Any code other than 200, including other 2xx codes, leaves the preference
                // untouched.
                if (response.getCode() == 200) {
                    PrefUtil.putString("vigame_adCfg2", "config", response.getBody());
                }
            }
        });
    }

    /**
     * Set before any asset is read, so a scan that fails midway is never retried and the table
     * keeps only the entries read so far.
     */
    private boolean configLoaded = false;
    /**
     * Maps a lower-cased agent name to the adapter class name given in its XML file.
     */
    private HashMap<String, String> adapterNames = new HashMap<String, String>();

    /**
     * Lower-cases the query to match the stored keys; returns null for an agent that no XML file
     * named.
     */
    public String getAdapterName(String agentName) {
        return adapterNames.get(agentName.toLowerCase());
    }

    public void loadAdapterConfigs(Context context) {
        if (configLoaded) {
            return;
        }

        configLoaded = true;
        adapterNames.clear();
        try {
            // The asset directory name comes from the mapping lookup rather than being used
            // directly.
            String dirpath = AssetMappingConfig.instance().lookup("wbADFiles");
            String files[] = context.getAssets().list(dirpath);
            // An empty or missing listing leaves the table empty while configLoaded stays true.
            if (files == null || files.length <= 0) {
                return;
            }

            for (String fileName : files) {
                // The suffix check is case-sensitive, so a file ending in .XML is skipped.
                if (false == fileName.endsWith(".xml")) {
                    continue;
                }

                // The stream is closed in finally even when parsing throws; any IO or parse
                // exception then ends the whole loop, because the catches sit outside it, leaving
                // later files unread.
                InputStream config = context.getAssets().open(dirpath + "/" + fileName);
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document doc;
                try {
                    doc = builder.parse(config);
                } finally {
                    config.close();
                }
                Element root = doc.getDocumentElement();
                if (null != root) {
                    String agentName = null;
                    {
                        // getElementsByTagName searches all descendants, so only the first agent
                        // element anywhere under the root counts.
                        NodeList node = root.getElementsByTagName("agent");
                        Element agentNode = (Element) node.item(0);
                        if (null != agentNode) {
                            agentName = agentNode.getTextContent();
                        }
                    }

                    // Keys are lower-cased, so the first file wins over a later one whose agent
                    // differs only in case.
                    if (null != agentName && false == adapterNames.containsKey(agentName.toLowerCase())) {
                        // An agent without an adaptername element adds nothing, which lets a later
                        // file for the same agent still supply one.
                        NodeList node = root.getElementsByTagName("adaptername");
                        Element adapterNode = (Element) node.item(0);
                        if (null != adapterNode) {
                            adapterNames.put(agentName.toLowerCase(), adapterNode.getTextContent());
                        }
                    }
                }
            }
        } catch (IOException e) {
        } catch (ParserConfigurationException e) {
        } catch (SAXException e) {
        }
    }

    public boolean showSplash() {

        // The adapter table is built on the first show if nothing built it earlier, using the
        // application context.
        if (!configLoaded) {
            loadAdapterConfigs(AdSdkCoordinator.getSharedInstance().getApplication());
        }

        // config stays empty unless the cached fallback is used.
        String config = "";
        String appId = "";
        String appKey = "";
        String slotId = "";
        String type = "";
        String adAgentName = "";

        // Called for its side effect of filling adConfig; the result is read through the field
        // below.
        getAdConfig(AdSdkCoordinator.getSharedInstance().getApplication());
        boolean isCacheCfg = false;
        SplashConfig.EntryMap _entryMap = null;
        ArrayList<SplashConfig.AgentConfig> _agentList = null;
        SplashConfig.RateMap _rateMap = null;
        // Fallback path: the cached server body is parsed and only counts if it has at least one
        // entry.
        if (null == adConfig) {
            config = PrefUtil.getString("vigame_adCfg2", "config", "");
            if (!TextUtils.isEmpty(config)) {
                SplashConfig cacheCfg = SplashConfig.parse(config);
                // Marked as cache-based once a non-empty string exists, even if parsing then
                // fails; that case stops at the null check below anyway.
                isCacheCfg = true;
                if (null != cacheCfg && cacheCfg.getEntryMap().size() > 0) {
                    _entryMap = cacheCfg.getEntryMap().lookup("splash");
                    _agentList = cacheCfg.getAgentList();
                    _rateMap = cacheCfg.getRateMap();
                }
            }
        } else {
            _entryMap = adConfig.getEntryMap().lookup("splash");

            _agentList = adConfig.getAgentList();
            _rateMap = adConfig.getRateMap();
            // The loaded config is released after its entries are taken out; the next getAdConfig
            // (splash tracking) loads it again.
            adConfig.release();
            adConfig = null;
        }

        // Any missing piece fails with an empty agent name.
        if (null == _entryMap || null == _agentList || null == _rateMap) {
            ADManagerNative.openResult("", -1);
            return false;
        }

        // The entry weight acts as a percent chance: weight 30 passes when 100 * random, which
        // lies in [0, 100), is at most 30, about 30% of calls; 100 or more always passes.
        if (_entryMap.getType().equals("splash") && (_entryMap.getWeight() >= (100 * Math.random()))) {


            // A zero flag stops the show before any agent is picked.
            if (Utils.getAFlag() == 0) {
                ADManagerNative.openResult(adAgentName, -1);
                return false;
            }

            // The entry key selects the rate group that lists the candidate agent keys.
            SplashConfig.RateGroup rateGroup = _rateMap.get(_entryMap.getKey());
            if (null == rateGroup) {
                ADManagerNative.openResult(adAgentName, -1);
                return false;
            }

            int interIndex = 0;
            // Weighted pick: with weights 20, 30, 50 the sum is 100; a draw of 45 passes the
            // running total 20, then reaches 50 >= 45, so index 1 is chosen. If no running total
            // reaches the draw, index 0 is kept.
            if (_entryMap.getKey().contains("rate") && rateGroup.getWeights().size() > 0) {
                int weightsSum = 0;
                for (int i = 0; i < rateGroup.getWeights().size(); ++i) {
                    weightsSum += rateGroup.getWeights().get(i);
                }

                double rand = weightsSum * (Math.random());
                int tempIndex = 0;
                int weight = 0;

                for (int i = 0; i < rateGroup.getWeights().size(); ++i) {
                    weight += rateGroup.getWeights().get(i);
                    if (weight >= rand) {
                        tempIndex = i;
                        break;
                    }
                }

                LogUtil.debug("SplashADManager", "splashmanager   rand = " + rand + "   tempIndex = " + tempIndex + "  total = " + weight);
                interIndex = tempIndex;
            } else {
                // Without a rate key, the first non-empty agent key not containing bid is used; if
                // none qualifies, index 0 stays.
                for (int i = 0; i < rateGroup.getAgentKeys().size(); ++i) {
                    String key = rateGroup.getAgentKeys().get(i);
                    if (!TextUtils.isEmpty(key) && !key.contains("bid")) {
                        interIndex = i;
                        break;
                    }
                }
            }

            // The weights list can be longer than the agent keys, so a chosen index may be out of
            // range; that case falls to the failure report below.
            if (rateGroup.getAgentKeys().size() > interIndex) {
                String itemKey = rateGroup.getAgentKeys().get(interIndex);

                // The first agent with an item under the key supplies all ids; if no agent has it,
                // the agent name stays empty and invokeSplashAdapter reports the failure.
                for (int i = 0; i < _agentList.size(); ++i) {
                    if (null != _agentList.get(i) && null != _agentList.get(i).findItem(itemKey)) {
                        adAgentName = _agentList.get(i).getAdAgentName();
                        appId = _agentList.get(i).getAppId();
                        appKey = _agentList.get(i).getAppKey();
                        slotId = _agentList.get(i).findItem(itemKey).getCode();
                        type = _agentList.get(i).findItem(itemKey).getType();
                        break;
                    }
                }
                return this.invokeSplashAdapter(adAgentName, appId, appKey, slotId, type, isCacheCfg);
            }
        }
        // Reached when the type is not splash, the weight roll fails, or the index is out of
        // range.
        ADManagerNative.openResult(adAgentName, -1);
        return false;
    }

    /**
     * Returns true once the adapter's splash is opened; an adapter that cannot be made or opened
     * reports failure like a missing one.
     */
    public boolean invokeSplashAdapter(String adAgentName, String appId, String appKey, String slotId, String type, boolean isCache) {
        LogUtil.debug("SplashManager", "splashmanager   adAgentName = " + adAgentName);
        // Both an agent name and a slot id are required; otherwise nothing is created and failure
        // is reported.
        if (adAgentName.length() > 0 && slotId.length() > 0) {
            String adapterName = this.getAdapterName(adAgentName);
            if (null != adapterName && adapterName.length() > 0) {
                try {
                    // The adapter class needs an accessible no-argument constructor for
                    // newInstance to succeed.
                    Class<?> adapterClass = Class.forName(adapterName);
                    Object adapter = adapterClass.newInstance();

                    // LOADING is tracked before either open attempt, so it is recorded even when
                    // opening fails.
                    AdParam.reportTrack(adAgentName, AdParam.AdStatus.LOADING, slotId);
                    // Native splash adapters get an AdParam with id -1, which the native ad views
                    // treat specially: they use reportTrack instead of open callbacks, and the
                    // load listener hands loaded data to NativeDispatchProxy.showNatSplash.
                    if (TextUtils.equals(type, "natSplash")) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("code", slotId);
                        params.put("appid", appId);
                        params.put("appkey", appKey);
                        params.put("type", type);
                        params.put("adAgentName", adAgentName);
                        params.put("id", "-1");
                        final AdParam adParam = new AdParam(params);
                        adParam.setLoadListener(new AdParam.LoadListener() {
                            @Override
                            public void onLoadFail(String code, String error) {
                                LogUtil.info("ad-manager", " onDataLoadFailed  id : " + adParam.getId());
                            }

                            @Override
                            public void onNativeLoaded(NativeData nativeData) {
                                NativeDispatchProxy.getInstance().showNatSplash(nativeData);
                                LogUtil.info("ad-manager", " onDataLoadSuccess  id : " + adParam.getId());
                            }
                        });
                        try {
                            // If the AdParam overload is missing or fails, control falls through
                            // to the four-string openSplash below.
                            Method openMethod = adapterClass.getMethod("openSplash", new Class[]{AdParam.class, String.class});
                            openMethod.invoke(adapter, adParam, type);
                            UmengNative.event("app_splash_start");
                            return true;
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }

                    // Success here means invoke returned without throwing; true does not wait for
                    // the ad to appear.
                    Method openMethod = adapterClass.getMethod("openSplash", new Class[]{String.class, String.class, String.class, String.class});
                    openMethod.invoke(adapter, slotId, appId, appKey, type);
                    UmengNative.event("app_splash_start");
                    return true;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                }
            }
        }
        // Any other Throwable, such as a missing adapter class or a failed constructor, is
        // swallowed silently and ends here like the other failures.
        ADManagerNative.openResult(adAgentName, -1);
        return false;
    }
}
