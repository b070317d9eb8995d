// Stand-in for the vivo union SDK's MissOrderEventHandler: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public interface MissOrderEventHandler {
    void process(java.util.List<OrderResultInfo> orders);
}
