// Stand-in for the vivo union SDK's VivoAccountCallback: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public interface VivoAccountCallback {
    void onVivoAccountLogin(String name, String openId, String authToken);
    void onVivoAccountLoginCancel();
    void onVivoAccountLogout(int code);
}
