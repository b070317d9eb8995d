// Stand-in for the vivo union SDK's ChannelInfoCallback: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public interface ChannelInfoCallback {
    void onReadResult(String channelInfo);
}
