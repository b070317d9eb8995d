// Stand-in for the vivo union SDK's VivoPayCallback: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int code, OrderResultInfo info);
}
