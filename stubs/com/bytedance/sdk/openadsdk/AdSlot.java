// Stand-in for the Pangle ads SDK (ad serving): describes the ad a load asks for.
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private final String codeId;
    private final boolean supportDeepLink;
    private final int orientation;
    private final TTAdLoadType adLoadType;

    private AdSlot(Builder builder) {
        codeId = builder.codeId;
        supportDeepLink = builder.supportDeepLink;
        orientation = builder.orientation;
        adLoadType = builder.adLoadType;
    }

    public String getCodeId() {
        return codeId;
    }

    public boolean isSupportDeepLink() {
        return supportDeepLink;
    }

    public int getOrientation() {
        return orientation;
    }

    public TTAdLoadType getAdLoadType() {
        return adLoadType;
    }

    public static class Builder {
        private String codeId;
        private boolean supportDeepLink;
        private int orientation = TTAdConstant.VERTICAL;
        private TTAdLoadType adLoadType = TTAdLoadType.LOAD;

        public Builder setCodeId(String codeId) {
            this.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean supportDeepLink) {
            this.supportDeepLink = supportDeepLink;
            return this;
        }

        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType adLoadType) {
            this.adLoadType = adLoadType;
            return this;
        }

        public AdSlot build() {
            return new AdSlot(this);
        }
    }
}
