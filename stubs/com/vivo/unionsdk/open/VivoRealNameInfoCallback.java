// Stand-in for the vivo union SDK's VivoRealNameInfoCallback: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public interface VivoRealNameInfoCallback {
    void onGetRealNameInfoSucc(boolean realName, int age);
    void onGetRealNameInfoFailed();
}
