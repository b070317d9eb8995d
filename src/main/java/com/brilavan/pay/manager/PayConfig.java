/*
 * Turns channel configuration into payment-gating flags. readConfigInt first takes the channel
 * config from CoreManager. If that is null, it rebuilds the config from the MMChnl element, which
 * readConfigString reads out of VigamePrefs.xml in the app's files directory. getAuthStatus and
 * getLoginStatus each read one flag through readConfigInt, and canPay combines the two.
 */
package com.brilavan.pay.manager;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.sdk.core.CoreManager;
import app.sdk.config.MmChannelConfig;

public class PayConfig {
    /**
     * Yields -1 when no config is available or the value is empty, 1 only for the exact string
     * "1", and 0 for anything else, so "true" also gives 0.
     */
    private static int readConfigInt(String name) {
        MmChannelConfig mmChnlCfg =
                CoreManager.getInstance2().getMmChannelConfig();
        if (mmChnlCfg == null) {
            String str = readConfigString("MMChnl");
            if (str != null && str.length() > 0) {
                mmChnlCfg = MmChannelConfig.parse(str);
            }
        }
        if (mmChnlCfg != null) {
            String ret = mmChnlCfg.getValue(name, "");
            if (TextUtils.isEmpty(ret)) {
                return -1;
            }
            return ret.equals("1") ? 1 : 0;
        }
        return -1;
    }

    /**
     * Returns the text of the first element named key at any depth under the root. Returns null
     * when the file is missing, parsing fails or no such element exists.
     */
    private static String readConfigString(String key) {
        String ret = null;
        File fil = new File(
                CoreManager.getInstance2().getContext().getFilesDir().getAbsolutePath() +
                        File.separator + "VigamePrefs.xml");
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // 禁止 DOCTYPE，防止外部实体注入
        try {
            // A parser that rejects this feature throws here; that is ignored and parsing goes on
            // with default settings.
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
        }
        InputStream inStream = null;
        try {
            String keyNode = key;
            inStream = new FileInputStream(fil);
            Document dom = dbf.newDocumentBuilder().parse(inStream);
            Element root = dom.getDocumentElement();
            NodeList items = root.getElementsByTagName(keyNode);
            Element item = (Element) items.item(0);
            if (item != null) {
                ret = item.getTextContent();
            }
        } catch (Exception ignored) {

        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception ignored) {
                }
            }
        }

        return ret;
    }

    // -1 未获取 0 获取后的失败 1 获取后的成功
    public static int getAuthStatus() {
        return readConfigInt("auth");
    }

    public static boolean canPay() {
        // A flag of -1 from either read makes this false.
        return getLoginStatus() == 0 && getAuthStatus() == 0;
    }

    public static int getLoginStatus() {
        return readConfigInt("clogin");
    }

    public static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
