// Stand-in for the AMap maps SDK (a renderer): a plain view showing only a background colour for
// the map type; it owns one AMap, forwards touches to its touch listener and takes the lifecycle
// calls.
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private static final int NORMAL_COLOR = Color.rgb(0xE8, 0xE6, 0xDF);
    private static final int SATELLITE_COLOR = Color.rgb(0x3B, 0x4A, 0x35);

    private AMap map;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setBackgroundColor(NORMAL_COLOR);
    }

    public AMap getMap() {
        if (map == null) {
            map = new AMap(this);
        }
        return map;
    }

    void applyMapType(int type) {
        setBackgroundColor(type == AMap.MAP_TYPE_SATELLITE ? SATELLITE_COLOR : NORMAL_COLOR);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (map != null) {
            map.dispatchMapTouch(event);
        }
        super.dispatchTouchEvent(event);
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroy() {
        if (map != null) {
            map.destroy();
        }
    }
}
