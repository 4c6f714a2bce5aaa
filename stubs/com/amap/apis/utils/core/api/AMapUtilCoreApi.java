// Stand-in for the AMap core utilities: data-collection switches, only remembered.
package com.amap.apis.utils.core.api;

public class AMapUtilCoreApi {
    private static boolean collectInfoEnable = true;
    private static boolean collectIPEnable = true;

    public static void setCollectInfoEnable(boolean enable) {
        collectInfoEnable = enable;
    }

    public static void setCollectIPEnable(boolean enable) {
        collectIPEnable = enable;
    }

    public static boolean isCollectInfoEnable() {
        return collectInfoEnable;
    }

    public static boolean isCollectIPEnable() {
        return collectIPEnable;
    }
}
