/*
 * Exercises the list tab: compass heading and rotation, the address lines from the geocoder
 * shadow, the ad handling chosen by the config's ad value, and a config request that fails. It
 * reuses MainActivityTest's setUp, grant, launch, fix and sensor helpers, and passes an answer()
 * server URL to setUp to control what the config endpoint returns.
 */
package net.taldano.altitude;

import static net.taldano.altitude.Kit.*;
import static net.taldano.altitude.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedGeocoder.class)
public class ListFragmentTest {

    @Test
    public void compassPlaceAndConfigWithoutAds() throws Exception {
        setUp(null);
        grant();
        address("中国", "四川省", "成都市", "武侯区", "天府大道");
        FragmentActivity a = launch();
        click(a, R.id.tab_list);
        // With the test backend's config the fragment logs that ads are off and leaves the banner
        // container empty.
        Kit.until(() -> logged("不显示广告"));
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.GDTbannerView)).getChildCount());

        sensor(Sensor.TYPE_ORIENTATION, 100.6f);
        assertEquals("东南", text(a, R.id.bearing_tv));
        // The heading of 100.6 is shown as a whole number, "100°", in the south-east sector.
        assertEquals("100°", text(a, R.id.angle_tv));
        // The compass dial is turned the other way by 360 - 100.6 = 259.4 degrees.
        assertEquals(259.4f, a.findViewById(R.id.compass_detail).getRotation(), 0.01f);
        sensor(Sensor.TYPE_ORIENTATION, 270f);
        assertEquals("西", text(a, R.id.bearing_tv));

        fix(30.66, 104.06, 520, 0f, 5f);
        assertEquals("中国", text(a, R.id.country_tv));
        assertEquals("四川省", text(a, R.id.province_tv));
        // the city line shows district and street
        assertEquals("武侯区天府大道", text(a, R.id.city_tv));
    }

    @Test
    public void adsAsConfigSaysScreenGoesOnWithoutAd() throws Exception {
        // a backend whose config asks for the TT ad mode (ad 2)
        setUp(Kit.answer(200, "{\"config\":{\"vip\":0,\"ad\":2}}"));
        grant();
        FragmentActivity a = launch();
        click(a, R.id.tab_list);
        Kit.until(() -> logged("TT-ad"));
        idle();
        // After ad mode 2 is logged and the looper idles, the banner container holds one child
        // view.
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.GDTbannerView)).getChildCount());
        // no TT ad: the GDT interstitial is tried, and neither serves an ad
        assertTrue(logged("loadInteractionExpressAd  error : 20001"));
        // "GDT UnifiedAD onNoAD" appears twice in the log.
        assertEquals(2, countLogs("GDT UnifiedAD onNoAD"));
        sensor(Sensor.TYPE_ORIENTATION, 0f);
        assertEquals("北", text(a, R.id.bearing_tv));
    }

    @Test
    public void configErrorKeepsScreenCompassRestsWhilePaused() throws Exception {
        setUp(Kit.answer(500, "{\"msg\":\"server error\"}"));
        grant();
        // The counter is shared by every answer() server, so the test measures from its value
        // before launch.
        int before = Kit.answered.get();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        click(c.get(), R.id.tab_list);
        // Home's and List's config requests are answered with the error, and it reaches the fragment
        Kit.until(() -> Kit.answered.get() >= before + 2);
        // Waits for the error callback, then idles so what it posts to the main looper runs.
        Thread.sleep(300);
        idle();
        assertNull(BaseApplication.config);

        c.pause();
        // While paused, no sensor listener belongs to a class nested in ListFragment.
        assertFalse(shadowOf(sensors()).getListeners().stream()
                .anyMatch(l -> l.getClass().getEnclosingClass() == ListFragment.class));
        c.resume();
        // After resume the compass reacts again, so the listener was registered again.
        sensor(Sensor.TYPE_ORIENTATION, 45f);
        assertEquals("东北", text(c.get(), R.id.bearing_tv));
    }

    /**
     * Counts every log entry whose message contains text, across all tags.
     */
    static long countLogs(String text) {
        return org.robolectric.shadows.ShadowLog.getLogs().stream().filter(l -> l.msg.contains(text)).count();
    }
}
