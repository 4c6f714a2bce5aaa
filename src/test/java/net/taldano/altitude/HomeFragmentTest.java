/*
 * Drives the home screen with simulated GPS fixes and sensor events, and reads its text views and
 * map camera. The address comes from the TypedGeocoder shadow, which address() fills. The tests
 * cover coordinate, address, speed, heading and pressure display; altitude gated on sign-in and
 * VIP, with pressure taking over on weak fixes; the permission request with its tip window; and
 * sharing without WeChat. Each test calls setUp before launch so the backend, sign-out state,
 * config and sensors are in place.
 */
package net.taldano.altitude;

import static net.taldano.altitude.Kit.*;
import static net.taldano.altitude.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;

import androidx.fragment.app.FragmentActivity;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TypedGeocoder.class)
public class HomeFragmentTest {

    static AMap map(FragmentActivity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    /**
     * Searches every window root that WindowManagerGlobal knows, not only the activity's own view
     * tree, so the permission tip is found in whatever window shows it.
     */
    static boolean tipShown() {
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        ArrayList<View> out = new ArrayList<>();
        for (String name : g.getViewRootNames()) {
            g.getRootView(name).findViewsWithText(out, "定位权限用于测量海拔", View.FIND_VIEWS_WITH_TEXT);
        }
        return !out.isEmpty();
    }

    @Test
    public void fixShowsPositionAddressSpeedHeadingMapAndPressure() throws Exception {
        setUp(null);
        grant();
        address("中国", "四川省", "成都市", "武侯区", "天府大道");
        FragmentActivity a = launch();
        assertEquals("请在室外空旷的地方测量海拔", ShadowToast.getTextOfLatestToast());
        fix(30.6612345678, 104.0612345678, 520, 2.5f, 5f);
        // Both values come out as ten characters: longitude keeps six decimals and latitude seven,
        // cut rather than rounded, since rounding would end in 5 and 6.
        assertEquals("104.061234", text(a, R.id.lon_tv));
        assertEquals("30.6612345", text(a, R.id.lat_tv));
        assertEquals("中国 成都市", text(a, R.id.city_country_tv));
        // This matches 2.5 m/s times 3.6 = 9 km/h.
        assertEquals("9", text(a, R.id.speed_tv));
        assertEquals("海拔", text(a, R.id.altitude_label));
        // While signed out, the altitude field shows "未登录" instead of a number.
        assertEquals("未登录", text(a, R.id.altitude_tv));
        CameraPosition cam = map(a).getCameraPosition();
        assertEquals(30.6612345678, cam.target.latitude, 1e-9);
        assertEquals(104.0612345678, cam.target.longitude, 1e-9);
        // The camera centres on the fix at zoom 17.
        assertEquals(17f, cam.zoom, 0f);

        sensor(Sensor.TYPE_ORIENTATION, 45.7f);
        assertEquals("东北", text(a, R.id.bearing_tv));
        // A heading of -90 reads as west, the same as 270.
        sensor(Sensor.TYPE_ORIENTATION, -90f);
        assertEquals("西", text(a, R.id.bearing_tv));
        sensor(Sensor.TYPE_PRESSURE, 1013.25f);
        // 1013.25 hPa is 101.325 kPa, shown with two decimals as "101.32".
        assertEquals("101.32", text(a, R.id.kpa_tv));
        // a good GPS fix is not overwritten by pressure altitude
        assertEquals("海拔", text(a, R.id.altitude_label));

        // Each click switches between satellite and normal map types.
        click(a, R.id.map_type);
        assertEquals(AMap.MAP_TYPE_SATELLITE, map(a).getMapType());
        click(a, R.id.map_type);
        assertEquals(AMap.MAP_TYPE_NORMAL, map(a).getMapType());
    }

    @Test
    public void altitudeNeedsSignInAndVipAndFallsBackToPressure() throws Exception {
        setUp(null);
        grant();
        Kit.signIn("13900000009");
        FragmentActivity a = launch();
        // The config loads from the backend in the background, so the test waits for it; a new
        // user has vip 0.
        Kit.until(() -> BaseApplication.config != null);
        assertEquals(0, BaseApplication.config.vip);
        fix(30.66, 104.06, 520.26, 0f, 5f);
        assertEquals("非会员", text(a, R.id.altitude_tv));
        // For a non-member, tapping the altitude opens PayActivity.
        click(a, R.id.altitude_tv);
        assertEquals(PayActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        BaseApplication.config.vip = 1; // paid state, set by the test only
        fix(30.66, 104.06, 520.26, 0f, 5f);
        // The altitude shows one decimal, so 520.26 becomes "520.3".
        assertEquals("520.3", text(a, R.id.altitude_tv));
        assertEquals("米", text(a, R.id.meter_tv));

        // weak fix (accuracy worse than 50 m): pressure altitude takes over
        fix(30.66, 104.06, 700, 0f, 80f);
        assertEquals("卫星信号弱", text(a, R.id.meter_tv));
        // A weak fix leaves the last good altitude showing and only changes the unit label to a
        // warning.
        assertEquals("520.3", text(a, R.id.altitude_tv));
        sensor(Sensor.TYPE_PRESSURE, 950f);
        assertEquals("气压", text(a, R.id.altitude_label));
        // The pressure reading replaces the altitude and switches the label to "气压".
        assertEquals("540.3", text(a, R.id.altitude_tv));
        assertEquals("95.0", text(a, R.id.kpa_tv));
        fix(30.66, 104.06, 700, 0f, 80f);
        // While fixes stay weak, the altitude from the 700 m GPS value does not replace the
        // pressure altitude.
        assertEquals("540.3", text(a, R.id.altitude_tv));
        // A good fix switches the display back to GPS altitude.
        fix(30.66, 104.06, 512, 0f, 5f);
        assertEquals("海拔", text(a, R.id.altitude_label));
        assertEquals("512.0", text(a, R.id.altitude_tv));
    }

    @Test
    public void locateAsksPermissionWithTipsThenOncePerHour() throws Exception {
        setUp(null);
        FragmentActivity a = launch();
        // Without location permission, the altitude field asks the user to go outdoors.
        assertEquals("请到室外", text(a, R.id.altitude_tv));
        click(a, R.id.btnLocation);
        // An explanation dialog comes first, and the tip does not appear until it is confirmed.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("请同意获取定位权限，否则无法显示海拔等信息", shadowOf(d).getMessage().toString());
        assertFalse(tipShown());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(tipShown());
        // Confirming requests two permissions with request code 1000.
        ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertEquals(1000, req.requestCode);
        assertEquals(2, req.requestedPermissions.length);
        // The tip is gone after 5 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        assertFalse(tipShown());

        // Clicking again right away shows no new dialog: the latest one is still the first.
        click(a, R.id.btnLocation);
        assertSame(d, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void shareWithoutWeChatIsRefusedBySdkQuietly() throws Exception {
        setUp(null);
        FragmentActivity a = launch();
        // Resetting drops the toast shown at launch, so the null check below covers only the share
        // click.
        ShadowToast.reset();
        click(a, R.id.btnShare);
        assertTrue(logged("sendReq failed"));
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
