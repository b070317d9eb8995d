// Stand-in for the vivo union SDK's VivoConfigInfo: the vendor SDK is not part of this build.
package com.vivo.unionsdk.open;

public class VivoConfigInfo {
    boolean passPrivacy;

    public void setPassPrivacy(boolean passPrivacy) {
        this.passPrivacy = passPrivacy;
    }
}
