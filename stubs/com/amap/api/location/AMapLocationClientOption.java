// Stand-in for the AMap location SDK (the positioning device): settings read by AMapLocationClient.
package com.amap.api.location;

public class AMapLocationClientOption {
    private AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    private long interval = 2000;
    private boolean needAddress = true;
    private boolean sensorEnable;
    private boolean noLocReqCgiEnable;

    public AMapLocationClientOption setLocationMode(AMapLocationMode mode) {
        locationMode = mode;
        return this;
    }

    public AMapLocationClientOption setInterval(long interval) {
        this.interval = interval;
        return this;
    }

    public AMapLocationClientOption setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
        return this;
    }

    /**
     * Kept but never read by AMapLocationClient, unlike the AMap SDK, which then adds sensor
     * bearing, speed and altitude.
     */
    public AMapLocationClientOption setSensorEnable(boolean enable) {
        sensorEnable = enable;
        return this;
    }

    public void setNoLocReqCgiEnable(boolean enable) {
        noLocReqCgiEnable = enable;
    }

    public AMapLocationMode getLocationMode() {
        return locationMode;
    }

    public long getInterval() {
        return interval;
    }

    public boolean isNeedAddress() {
        return needAddress;
    }

    public boolean isSensorEnable() {
        return sensorEnable;
    }

    public boolean isNoLocReqCgiEnable() {
        return noLocReqCgiEnable;
    }

    /** Battery_Saving uses the network provider, Device_Sensors GPS, Hight_Accuracy both. */
    public enum AMapLocationMode {
        Battery_Saving, Device_Sensors, Hight_Accuracy
    }
}
