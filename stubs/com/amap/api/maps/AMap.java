// Stand-in for the AMap maps SDK (a renderer): the map controller behind a MapView. It draws
// nothing; it keeps the map type, the last camera position and the last my-location fix so a test
// can read them, and runs a LocationSource while my-location is enabled.
package com.amap.api.maps;

import android.location.Location;
import android.view.MotionEvent;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.MyLocationStyle;

public class AMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    private final MapView mapView;
    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition cameraPosition;
    private MyLocationStyle myLocationStyle;
    private boolean myLocationEnabled;
    private LocationSource locationSource;
    private boolean sourceActive;
    private Location myLocation;
    private OnMapTouchListener onMapTouchListener;

    private final LocationSource.OnLocationChangedListener sourceListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) {
                        myLocation = location;
                    }
                }
            };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
        mapView.applyMapType(type);
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
    }

    public MyLocationStyle getMyLocationStyle() {
        return myLocationStyle;
    }

    public void setLocationSource(LocationSource source) {
        stopSource();
        locationSource = source;
        startSource();
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            startSource();
        } else {
            stopSource();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** The last fix the LocationSource handed to the map, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    /** No animation: the camera jumps to the update's position at once. */
    public void animateCamera(CameraUpdate update) {
        if (update != null) {
            cameraPosition = update.getCameraPosition();
        }
    }

    /** The last position the camera moved to, or null before any move. */
    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnMapTouchListener(OnMapTouchListener listener) {
        onMapTouchListener = listener;
    }

    void dispatchMapTouch(MotionEvent event) {
        if (onMapTouchListener != null) {
            onMapTouchListener.onTouch(event);
        }
    }

    void destroy() {
        stopSource();
    }

    private void startSource() {
        if (myLocationEnabled && locationSource != null && !sourceActive) {
            sourceActive = true;
            locationSource.activate(sourceListener);
        }
    }

    private void stopSource() {
        if (sourceActive && locationSource != null) {
            sourceActive = false;
            locationSource.deactivate();
        }
    }

    public interface OnMapTouchListener {
        void onTouch(MotionEvent event);
    }
}
