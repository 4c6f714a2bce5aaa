// Stand-in for the Pangle ads SDK (ad serving): loads ads; see TTAdManager for the no-ad answer.
package com.bytedance.sdk.openadsdk;

public interface TTAdNative {
    void loadFullScreenVideoAd(AdSlot adSlot, FullScreenVideoAdListener listener);

    interface FullScreenVideoAdListener {
        void onError(int code, String message);

        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);

        void onFullScreenVideoCached();

        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }
}
