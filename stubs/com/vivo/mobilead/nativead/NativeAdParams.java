// Stand-in for the vivo ad SDK (an ad service, not rebuilt): native ad request parameters.
package com.vivo.mobilead.nativead;

public class NativeAdParams {
    private final String posId;

    NativeAdParams(String posId) {
        this.posId = posId;
    }

    public String getPositionId() {
        return posId;
    }

    public static class Builder {
        private final String posId;

        public Builder(String posId) {
            this.posId = posId;
        }

        public NativeAdParams build() {
            return new NativeAdParams(posId);
        }
    }
}
