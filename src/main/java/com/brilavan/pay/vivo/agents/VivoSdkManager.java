/*
 * Runs the one-time setup of VivoUnionSDK and reads a channel auth flag. init calls
 * VivoUnionSDK.initSdk on the first call that has a non-empty app id, passing the user-agreement
 * state from CoreManager as the privacy flag. It records both values for isInitialized and
 * isUserAgreed. getAuthStatus maps the channel config's auth value to -1, 0 or 1. When CoreManager
 * has no config, it falls back to parsing the MMChnl element of VigamePrefs.xml in the app files
 * directory.
 */
package com.brilavan.pay.vivo.agents;

import android.content.Context;
import android.text.TextUtils;

import app.sdk.core.CoreManager;
import app.sdk.config.MmChannelConfig;
import com.brilavan.core.common.utils.LogUtil;
import com.vivo.unionsdk.open.VivoConfigInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * VIVO联运管理类，负责联运的初始化处理
 */
public class VivoSdkManager {
    
    /**
     * Not synchronized; set by the first init that has a non-empty app id, and never reset.
     */
    private boolean initialized = false;
    private boolean userAgreed;

    public VivoSdkManager() {

    }

    /**
     * 解析prefs实体文档中的指定内容
     */
    private String readXmlValue(String target) {
        // Yields the text of the first element named target anywhere below the root. It yields
        // null when the file is missing, cannot be parsed, or has no such element, because every
        // exception is swallowed.
        String retUrl = null;
        String path = CoreManager.getInstance2().getContext().getFilesDir().getAbsolutePath() + File.separator + "VigamePrefs.xml";
        File file = new File(path);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        FileInputStream inputStream = null;
        try {
            try {
                // Refuses DOCTYPE declarations. A parser that does not know this feature throws,
                // and parsing continues without it.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Exception ignored) {
            }
            inputStream = new FileInputStream(file);
            builder = factory.newDocumentBuilder();
            Document doc = builder.parse(inputStream);
            org.w3c.dom.Element root = doc.getDocumentElement();
            NodeList nodeList = root.getElementsByTagName(target);
            Node node = nodeList.item(0);
            if (node != null) {
                retUrl = node.getTextContent();
            }
        } catch (Exception e) {
        } finally {
            // Closed in finally so the stream is released on both success and failure.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception ignored) {
                }
            }
        }
        return retUrl;
    }

    private static final class InstanceHolder {
        private static VivoSdkManager INSTANCE = new VivoSdkManager();
    }

    public static VivoSdkManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 获取认证状态
     */
    public int getAuthStatus() {
        // -1 means unknown, and is also returned when no config can be found at all.
        int retState = -1;
        MmChannelConfig channelConfig = CoreManager.getInstance2().getMmChannelConfig();
        if (channelConfig == null) {
            String channelStr = readXmlValue("MMChnl");
            if (channelStr != null && channelStr.length() > 0) {
                channelConfig = MmChannelConfig.parse(channelStr);
            }
        }
        if (channelConfig != null) {
            String v1  = channelConfig.getValue("auth", "");
            // An empty or absent auth gives -1, "0" gives 1, and any other value gives 0; for
            // example, auth "2" returns 0.
            if (TextUtils.isEmpty(v1)) {
                retState = -1;
            } else if (v1.equals("0")) {
                retState = 1;
            } else {
                retState = 0;
            }
        }
        return retState;
    }

    /**
     * vivo联运 sdk初始化处理
     */
    public void init(Context context, String appId) {
        // Vivo 用户协议回传
        if (!TextUtils.isEmpty(appId) && !initialized) {
            // Set before initSdk, so a later call is ignored even if it passes another app id.
            initialized = true;
            // Agreement is read only at this first init. Later changes reach neither userAgreed
            // nor the SDK config.
            userAgreed = CoreManager.getInstance2().isUserAgreed();
            LogUtil.info("pay-vv", "vivo init isUserAgreed = " + userAgreed);
            VivoConfigInfo configInfo = new VivoConfigInfo();
            configInfo.setPassPrivacy(userAgreed);
            VivoUnionSDK.initSdk(context, appId, false, configInfo);
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isUserAgreed() {
        return userAgreed;
    }
}
