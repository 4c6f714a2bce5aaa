// Stand-in for the AMap maps SDK (a renderer): the map's control settings, only kept as state.
package com.amap.api.maps;

/**
 * Setters only store values and nothing on screen changes, unlike the AMap SDK, where they show or
 * place the map's controls.
 */
public class UiSettings {
    private boolean compassEnabled;
    private boolean scaleControlsEnabled;
    private boolean myLocationButtonEnabled;
    private int zoomPosition;
    private int logoPosition;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setScaleControlsEnabled(boolean enabled) {
        scaleControlsEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomPosition(int position) {
        zoomPosition = position;
    }

    public void setLogoPosition(int position) {
        logoPosition = position;
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isScaleControlsEnabled() {
        return scaleControlsEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public int getZoomPosition() {
        return zoomPosition;
    }

    public int getLogoPosition() {
        return logoPosition;
    }
}
