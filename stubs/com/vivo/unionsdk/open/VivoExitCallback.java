// Stand-in for the vivo union SDK's VivoExitCallback: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public interface VivoExitCallback {
    void onExitCancel();
    void onExitConfirm();
}
