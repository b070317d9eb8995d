/*
 * Reads the optional properties file clientupdate_server.cfg from the external path once, when the
 * singleton is first requested, and copies every entry into a map. The DBflag, testCity and
 * testProvince entries are also kept in fields and returned by getters. A DBflag of 1 switches
 * logging on in both the logger and CoreManager at load time. A missing file or a failed load
 * leaves dbFlag at -1 and the test fields null.
 */
package brilavan.sdk.config;

import app.sdk.core.CoreManager;
import app.sdk.core.ReportOptions;

import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.common.param.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ClientConfigLoader {
    private HashMap<String, Object> configMap;
    /**
     * Stays -1 when the key is absent; a non-numeric DBflag throws NumberFormatException, which
     * the catch below takes, so later entries are not processed.
     */
    private int dbFlag = -1;
    private String testCity;
    private String testProvince;
    private static ClientConfigLoader instance;

    private void loadLocalConfig() {
        File localFile = new File(Utils.get_ext_path(), "clientupdate_server.cfg");
        if (localFile.exists()) {
            LogUtil.i("ClientConfig", "localFile path:" + localFile.getPath());
            Properties props = new Properties();
            FileInputStream is = null;
            try {
                is = new FileInputStream(localFile);
                // The reader is built with UTF-8, so non-ASCII values load correctly rather than
                // through the byte-stream decoding of load(InputStream).
                props.load(new InputStreamReader(is, "UTF-8"));
                // The map is created only after the file loads, so it stays null when the file is
                // missing or unreadable.
                configMap = new HashMap<>();
                for (Map.Entry<Object, Object> entry : props.entrySet()) {
                    LogUtil.i("ClientConfig", entry.getKey() + " -- " + entry.getValue());
                    // Properties read from a file hold only strings, so these casts hold for every
                    // entry.
                    String key = (String) entry.getKey();
                    Object value = entry.getValue();
                    if (key.equals("isAutomatedTest")) {
                        boolean isAutoTest = Boolean.parseBoolean((String) value);
                    }
                    if (key.equals("isOlConfigDebug")) {
                        boolean isOlDebug = Boolean.parseBoolean((String) value);
                    }
                    if (key.equals("h5Url")) {
                        String h5Url = (String) value;
                    }
                    if (key.equals("DBflag")) {
                        dbFlag = Integer.parseInt((String) value);
                        if (dbFlag == 1) {
                            // Logging is switched to whatever isEnabled() returns on these built
                            // options, in both the logger and CoreManager.
                            ReportOptions.Builder reportOptions = new ReportOptions.Builder();
                            reportOptions.disableReportOnce();
                            reportOptions.setEnabled(true);
                            reportOptions.disableCheck();
                            ReportOptions options = reportOptions.build();
                            if (options != null) {
                                com.brilavan.core.common.log.Logger.getInstance().setEnabled(options.isEnabled());
                            }
                            CoreManager.getInstance2().setLogEnabled(options.isEnabled());
                        }
                    }
                    if (key.equals("testCity")) {
                        testCity = (String) value;
                    }
                    if (key.equals("testProvince")) {
                        testProvince = (String) value;
                    }
                    // Every key, including the ones handled above, ends up in the map; iteration
                    // follows hash order, so which entries are stored before a failing DBflag is
                    // not fixed.
                    configMap.put(key, value);
                }
            } catch (Exception e) {
                LogUtil.i("ClientConfig", "=文件加载失败=" + e.toString());
            } finally {
                // Closing the file stream in finally releases the file on success and on failure
                // alike.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        LogUtil.i("ClientConfig", "=文件关闭失败=");
                    }
                }
            }
        } else {
            LogUtil.i("ClientConfig", "=文件不存在=");
        }
    }

    /**
     * The file is read only on the first call; later calls return the same object without
     * rereading, and a failed load is not retried.
     */
    public static ClientConfigLoader getInstance() {
        if (instance == null) {
            instance = new ClientConfigLoader();
            instance.loadLocalConfig();
        }
        return instance;
    }

    public int getDbFlag() {
        return dbFlag;
    }

    public String getTestCity() {
        return testCity;
    }

    public String getTestProvince() {
        return testProvince;
    }
}
