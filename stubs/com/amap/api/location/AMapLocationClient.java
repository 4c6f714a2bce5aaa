// Stand-in for the AMap location SDK (the positioning device): hands on Android's own fixes.
// startLocation listens to LocationManager's GPS and network providers on the main looper (and
// posts the newest last-known fix), and each fix reaches the listener as an AMapLocation with error
// code 0 and the address from Geocoder. Without a location permission the listener gets one
// AMapLocation with error code 12 instead. A GPS fix that reports an accuracy worse than 50 m counts
// as GPS_ACCURACY_BAD, any other GPS fix as GPS_ACCURACY_GOOD, and a non-GPS fix as
// GPS_ACCURACY_UNKNOWN.
package com.amap.api.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixes come straight from Android's LocationManager, so coordinates are the device's own, not the
 * GCJ-02 coordinates the AMap SDK returns in mainland China.
 */
public class AMapLocationClient {
    private static final float GOOD_GPS_ACCURACY_METERS = 50f;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private LocationManager locationManager;
    private boolean started;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) throws Exception {
        if (context == null) {
            throw new Exception("context is null");
        }
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    /**
     * Both privacy calls are empty here and the constructor never checks consent, unlike the AMap
     * SDK, which does not locate until privacy has been shown and agreed.
     */
    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    /** Starting again restarts the updates with the current option. */
    public void startLocation() {
        stopLocation();
        started = true;
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            postError(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            postError(AMapLocation.ERROR_CODE_FAILURE_INIT, "定位服务不可用");
            return;
        }
        try {
            Location lastKnown = null;
            for (String provider : providers()) {
                locationManager.requestLocationUpdates(provider, option.getInterval(), 0f,
                        androidListener, Looper.getMainLooper());
                Location last = locationManager.getLastKnownLocation(provider);
                if (last != null && (lastKnown == null || last.getTime() > lastKnown.getTime())) {
                    lastKnown = last;
                }
            }
            if (lastKnown != null) {
                final Location fix = lastKnown;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(fix);
                    }
                });
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(androidListener);
            postError(AMapLocation.ERROR_CODE_FAILURE_LOCATION_PERMISSION, "缺少定位权限");
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        if (locationManager != null) {
            locationManager.removeUpdates(androidListener);
            locationManager = null;
        }
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private List<String> providers() {
        List<String> wanted = new ArrayList<>();
        AMapLocationClientOption.AMapLocationMode mode = option.getLocationMode();
        if (mode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            wanted.add(LocationManager.GPS_PROVIDER);
        }
        if (mode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            wanted.add(LocationManager.NETWORK_PROVIDER);
        }
        wanted.retainAll(locationManager.getAllProviders());
        return wanted;
    }

    private boolean hasPermission(String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED;
    }

    private void postError(final int code, final String info) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || listener == null) {
                    return;
                }
                AMapLocation error = new AMapLocation("");
                error.setErrorCode(code);
                error.setErrorInfo(info);
                listener.onLocationChanged(error);
            }
        });
    }

    private void deliver(Location location) {
        if (!started || listener == null || location == null) {
            return;
        }
        AMapLocation fix = new AMapLocation(location);
        fix.setErrorCode(AMapLocation.LOCATION_SUCCESS);
        fix.setErrorInfo("success");
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            boolean bad = location.hasAccuracy() && location.getAccuracy() > GOOD_GPS_ACCURACY_METERS;
            fix.setGpsAccuracyStatus(bad ? AMapLocation.GPS_ACCURACY_BAD : AMapLocation.GPS_ACCURACY_GOOD);
        } else {
            fix.setGpsAccuracyStatus(AMapLocation.GPS_ACCURACY_UNKNOWN);
        }
        if (option.isNeedAddress()) {
            fillAddress(fix);
        }
        listener.onLocationChanged(fix);
    }

    @SuppressWarnings("deprecation")
    private void fillAddress(AMapLocation fix) {
        List<Address> found;
        // Reverse geocoding uses Android's Geocoder here instead of AMap's own service; any
        // exception or empty result leaves every address field an empty string.
        try {
            found = new Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
        } catch (Exception e) {
            return;
        }
        if (found == null || found.isEmpty() || found.get(0) == null) {
            return;
        }
        Address address = found.get(0);
        fix.setCountry(orEmpty(address.getCountryName()));
        fix.setProvince(orEmpty(address.getAdminArea()));
        fix.setCity(orEmpty(address.getLocality()));
        fix.setDistrict(orEmpty(address.getSubLocality()));
        fix.setStreet(orEmpty(address.getThoroughfare()));
        fix.setAddress(address.getMaxAddressLineIndex() >= 0 ? orEmpty(address.getAddressLine(0)) : "");
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
