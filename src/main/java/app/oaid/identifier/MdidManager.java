/*
 * Works out one stable device identifier, caches it in shared preferences under the key "" and
 * records in a second preference, "dn_other", where it came from. A raw OAID reaches handleOaid
 * either from an external callback (onOaidReceived) or from getOaid's own timed retry. A valid raw
 * OAID is hashed into a name-based UUID. Otherwise resolveIdentifier walks a chain of device
 * properties until one yields a valid value. The stored preferences are re-read on each call, so a
 * persisted identifier always wins over any newer input.
 */
package app.oaid.identifier;

import app.sdk.core.CoreManager;

import android.os.Build;
import android.text.TextUtils;

import com.brilavan.core.common.utils.EncodeUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.PrefsUtil;
import com.brilavan.core.kinetic.common.param.Utils;

import java.util.UUID;
import java.util.regex.Pattern;

public class MdidManager {
    private static MdidManager instance;
    private String oaid;
    /**
     * Wall-clock time of the first getOaid call that found no stored identifier; zero means no
     * attempt has been timed yet.
     */
    private long firstAttemptTime;
    /**
     * Counts attempts; handleOaid ignores only an empty raw value that arrives while this is still
     * zero.
     */
    private int retryCount;
    /**
     * Source marker for the current identifier: a source string plus a suffix ",1" to ",6" from
     * resolveIdentifier, or empty when the identifier came from a raw OAID.
     */
    private String oaidTag;

    /**
     * Tries six sources in a fixed order, and each step runs only while the identifier is still
     * invalid per isValidId, so the first source that yields a valid value wins. Every candidate
     * string is turned into a UUID with UUID.nameUUIDFromBytes, which is MD5-based, so the same
     * input always gives the same identifier.
     */
    private void resolveIdentifier() {
        if (Build.VERSION.SDK_INT < 26) {
            String oaidTmp = Utils.get_androidid() + Utils.get_hardware();
            if (!TextUtils.isEmpty(oaidTmp)) {
                this.oaidTag = Utils.get_hardware() + ",1";
                this.oaid = UUID.nameUUIDFromBytes(oaidTmp.getBytes()).toString();
            }
            LogUtil.log("MdidManager", "唯一标识方式->androidid+硬件信息：" + oaidTmp);
        }
        if (!isValidId(this.oaid)) {
            String oaidTmp = Utils.get_imei();
            if (!TextUtils.isEmpty(oaidTmp)) {
                this.oaidTag = oaidTmp + ",2";
                this.oaid = UUID.nameUUIDFromBytes(oaidTmp.getBytes()).toString();
            }
            LogUtil.log("MdidManager", "唯一标识方式->Imei：" + oaidTmp);
        }
        if (!isValidId(this.oaid)) {
            String oaidTmp = Utils.get_mac();
            if (!TextUtils.isEmpty(oaidTmp)) {
                this.oaidTag = oaidTmp + ",3";
                this.oaid = UUID.nameUUIDFromBytes(oaidTmp.getBytes()).toString();
            }
            LogUtil.log("MdidManager", "" + oaidTmp);
        }

        if (!isValidId(this.oaid)) {
            // brand-specific fallback: hostname + hardware info
            String brand = Utils.get_brand();
            if (!TextUtils.isEmpty(brand) && (brand.toLowerCase().equals("") || brand.toLowerCase().equals("honor"))) {
                String oaidTmp = Utils.get_hostName("") + Utils.get_hardware();
                if (!TextUtils.isEmpty(oaidTmp)) {
                    this.oaidTag = Utils.get_hardware() + ",4";
                    this.oaid = UUID.nameUUIDFromBytes(oaidTmp.getBytes()).toString();
                }
                LogUtil.log("MdidManager", "唯一标识方式->hostname+硬件信息：" + oaidTmp);
            }
        }
        
        // The serial-based source is tried only on API 26 and above, and only when the serial is
        // non-empty and not "unknown".
        if (Build.VERSION.SDK_INT >= 26 && !isValidId(this.oaid)) {
            String serialName = Utils.get_serial();
            if (!TextUtils.isEmpty(serialName) && !serialName.equals("unknown")) {
                String oaidTmp = Utils.get_serial() + Utils.get_id();
                if (!TextUtils.isEmpty(oaidTmp)) {
                    this.oaidTag = Utils.get_id() + ",5";
                    this.oaid = UUID.nameUUIDFromBytes(oaidTmp.getBytes()).toString();
                }
                LogUtil.log("MdidManager", "唯一标识方式->硬件序列号+设备版本号：" + oaidTmp);
            }
        }

        if (!isValidId(this.oaid)) {
            String oaidTmp = Utils.bootTime() + Utils.get_hardware();
            if (!TextUtils.isEmpty(oaidTmp)) {
                this.oaidTag = Utils.get_hardware() + ",6";
                this.oaid = UUID.nameUUIDFromBytes(oaidTmp.getBytes()).toString();
            }
            LogUtil.log("MdidManager", "唯一标识方式->开机时间+硬件信息：" + oaidTmp);
        }

        if (!isValidId(this.oaid)) {
            LogUtil.log("MdidManager", "唯一标识方式->000");
            // "000" itself fails isValidId, so a later handleOaid call will run the whole chain
            // again.
            this.oaid = "000";
        }
        // "000" is never persisted, so the preference stays empty and getOaid keeps scheduling
        // retries.
        if (!this.oaid.equals("000")) {
            PrefsUtil.getPrefs().putString("", this.oaid);
            PrefsUtil.getPrefs().putString("dn_other", this.oaidTag);
        }
    }

    public static MdidManager getInstance() {
        if (instance == null) {
            instance = new MdidManager();
        }
        return instance;
    }

    public MdidManager() {
    }

    /**
     * Rejects empty strings and any string made only of '0' and '-', such as
     * "00000000-0000-0000-0000-000000000000" or "000".
     */
    boolean isValidId(String oaidUuid) {
        if (TextUtils.isEmpty(oaidUuid)) {
            return false;
        }
        Pattern pattern = Pattern.compile("^[0-]*$");
        return !pattern.matcher(oaidUuid).matches();
    }

    /**
     * Returns the persisted identifier when there is one. Otherwise, once the core is initialized,
     * the first call only records the time. A later call more than 1500 ms after that pulls
     * Utils.get_oaid() and runs handleOaid with the fallback forced on. Example: a first call at
     * t=1000 returns ""; a call at t=2600 (1600 > 1500) retries and returns whatever handleOaid
     * left in oaid, possibly "000".
     */
    public String getOaid() {
        oaid = PrefsUtil.getString("", "");
        if (TextUtils.isEmpty(oaid) && CoreManager.getInstance2().isInitialized()) {
            long currentTime = System.currentTimeMillis();
            if (this.firstAttemptTime == 0) {
                firstAttemptTime = currentTime;
            } else {
                if (currentTime - this.firstAttemptTime > 1500L) {
                    // Incrementing first means handleOaid's "ignore the first empty result" guard
                    // never blocks this path.
                    retryCount++;
                    this.handleOaid(Utils.get_oaid(), true);
                }
            }
        }
        return oaid;
    }

    /**
     * Lazily loads the source marker from "dn_other" when it is not in memory, then returns it
     * passed through EncodeUtil.encode; an empty marker is encoded as well.
     */
    public String getEncodedOtherIds() {
        if (TextUtils.isEmpty(this.oaidTag)) {
            this.oaidTag = PrefsUtil.getPrefs().getString("dn_other", "");
            if (TextUtils.isEmpty(this.oaidTag)) {
                this.oaidTag = "";
            }
        }
        String encode = EncodeUtil.encode(this.oaidTag.getBytes());
        LogUtil.log("MdidManager", "encode_other->" + encode);
        return encode;
    }

    public void onOaidReceived(String rawOaid) {
        this.handleOaid(rawOaid, false);
    }

    /**
     * Acts only while no valid identifier is stored. An empty raw value on the very first attempt
     * just bumps retryCount. A valid raw value becomes the stored UUID with an empty marker.
     * Anything else falls back to resolveIdentifier, but only if an activity is known or the
     * caller forces it.
     */
    public void handleOaid(String rawOaid, boolean fallbackToAndroidId) {
        this.oaid = PrefsUtil.getString("", "");
        if (!this.isValidId(this.oaid)) {
            if (retryCount <= 0 && TextUtils.isEmpty(rawOaid)) {
                retryCount++;
            } else {
                LogUtil.log("MdidManager", "" + rawOaid);
                // The raw value is passed through the same validity check, so an all-zero OAID
                // counts as missing.
                if (this.isValidId(rawOaid)) {
                    this.oaidTag = "";
                    this.oaid = UUID.nameUUIDFromBytes(rawOaid.getBytes()).toString();
                    PrefsUtil.getPrefs().putString("", this.oaid);
                    PrefsUtil.getPrefs().putString("dn_other", this.oaidTag);
                } else if (CoreManager.getInstance2().getLastActivity() != null || fallbackToAndroidId) {
                    this.resolveIdentifier();
                }
            }
        }
    }
}
