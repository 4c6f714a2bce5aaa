// Stand-in for the Pangle ads SDK (ad serving): how an ad is loaded.
package com.bytedance.sdk.openadsdk;

public enum TTAdLoadType {
    LOAD
}
