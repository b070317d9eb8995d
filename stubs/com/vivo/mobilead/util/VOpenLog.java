// Stand-in for the vivo ad SDK (an ad service, not rebuilt): log switch.
package com.vivo.mobilead.util;

public class VOpenLog {
    /**
     * Does nothing in this stub, while the SDK's switch turns its own logging on or off.
     */
    public static void setEnableLog(boolean enable) {
    }
}
