package net.taldano.altitude;

import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * Gives the screens one place to reach the Pangle ad manager, e.g.
 * TTAdManagerHolder.get().createAdNative(context).
 */
public class TTAdManagerHolder {

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }
}
