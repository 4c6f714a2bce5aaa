/*
 * Holds the helpers that the home and list tests share, plus a test that switches between the
 * three tabs. setUp must run before launch: it points the app at the backend or a given URL, signs
 * out, clears the loaded config and registers pressure and orientation sensors. grant, address,
 * fix and sensor then feed permissions, geocoder answers, GPS locations and sensor events to the
 * screens, and click and idle run the resulting main-looper work.
 */
package net.taldano.altitude;

import static net.taldano.altitude.Kit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.huawei.agconnect.auth.AGConnectAuth;

import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Points the app at the backend stand-in (or at url) and adds the two sensors. */
    static void setUp(String url) throws Exception {
        // The backend is started first even when url is given, so the server exists, and then
        // host() overrides where the app points.
        Kit.backend();
        if (url != null) {
            Kit.host(url);
        }
        AGConnectAuth.getInstance().signOut();
        // Clearing the config keeps one loaded by an earlier test from deciding VIP or ad
        // behaviour here.
        BaseApplication.config = null;
        SensorManager sm = sensors();
        // sensor() finds these with getDefaultSensor, so both types must be added before an event
        // is sent.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SensorManager sensors() {
        return (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
    }

    static FragmentActivity launch() throws Exception {
        // Uses the manifest's launcher intent, so the test starts whichever activity is marked as
        // launcher; launcherOpensTabsHomeListSet asserts that it is MainActivity.
        Intent i = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> c = Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(c, i).setup().get();
        idle();
        return (FragmentActivity) a;
    }

    static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    static void grant() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Every later geocoder lookup in the test returns this one address, through TypedGeocoder.
     */
    static void address(String country, String province, String city, String district, String street) {
        Address a = new Address(Locale.CHINA);
        a.setCountryName(country);
        a.setAdminArea(province);
        a.setLocality(city);
        a.setSubLocality(district);
        a.setThoroughfare(street);
        TypedGeocoder.answer(Collections.singletonList(a));
    }

    /**
     * Advances the looper clock, then delivers a GPS location stamped with the current wall and
     * elapsed time through the LocationManager shadow, and idles so the screen's updates run.
     */
    static void fix(double lat, double lon, double alt, float speed, float accuracy) {
        // the location client asks for fixes at most every 2 s
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAltitude(alt);
        l.setSpeed(speed);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /**
     * The value goes in the first slot with the other two set to zero, and it reaches every
     * registered listener of that sensor type.
     */
    static void sensor(int type, float value) {
        shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors().getDefaultSensor(type)).setValues(new float[] {value, 0f, 0f})
                .setTimestamp(System.nanoTime()).build());
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * Reports the class of the fragment currently in the container, which shows which tab is open.
     */
    static Class<?> shown(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass();
    }

    @Test
    public void launcherOpensTabsHomeListSet() throws Exception {
        setUp(null);
        FragmentActivity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        assertEquals(HomeFragment.class, shown(main));
        assertEquals("首页", text(main, R.id.tab_home));
        click(main, R.id.tab_list);
        assertEquals(ListFragment.class, shown(main));
        click(main, R.id.tab_set);
        assertEquals(SetFragment.class, shown(main));
        click(main, R.id.tab_home);
        assertEquals(HomeFragment.class, shown(main));
    }
}
