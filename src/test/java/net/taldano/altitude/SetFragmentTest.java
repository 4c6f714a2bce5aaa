/*
 * Robolectric tests of the settings tab reached from MainActivity, run against the local backend
 * started once for the class. open() builds MainActivity, clicks the tab, runs the main looper's
 * queued tasks and hands Kit.until the condition that BaseApplication.config is filled again
 * before returning the list. tap() clicks a row and pops the next activity intent that Robolectric
 * recorded. The signed-out test checks the six row labels, the login redirects, the failed share,
 * the three web pages and the about dialog. The signed-in test checks that the header and row 0
 * lead to the account and pay screens.
 */
package net.taldano.altitude;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.umeng.analytics.AnalyticsConfig;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;

    @BeforeClass
    public static void backend() throws Exception {
        Kit.backend();
    }

    @Before
    public void reset() {
        // Clearing config before each test makes the wait in open() depend on this test's
        // MainActivity loading config again, not on a value left over from an earlier test.
        BaseApplication.config = null;
    }

    private ListView open() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_set).performClick();
        // Runs the tasks posted by the tab click, such as the fragment switch, so the list exists
        // before findViewById looks it up.
        shadowOf(Looper.getMainLooper()).idle();
        Kit.until(() -> BaseApplication.config != null);
        return main.findViewById(R.id.listView);
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one start; it
     * gives null when the click started no activity, as for the share and about rows.
     */
    private Intent tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void signedOutMenu() throws Exception {
        Kit.signIn(null);
        ListView list = open();
        String[] names = {"VIP会员中心", "分享给好友", "使用帮助", "隐私政策", "服务协议", "关于"};
        for (int i = 0; i < names.length; i++) {
            // getChildAt reads laid-out rows, so this loop relies on all six rows being attached
            // as children of the list.
            assertEquals(names[i], ((TextView) list.getChildAt(i).findViewById(R.id.set_name)).getText().toString());
        }
        assertEquals("注册/登录", ((TextView) main.findViewById(R.id.tv_nick_name)).getText().toString());
        // Signed out, row 0 sends the user to LoginActivity and also shows the toast checked below
        // ("please sign in first").
        assertEquals(LoginActivity.class.getName(), tap(list, 0).getComponent().getClassName());
        assertEquals("请先登录.", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.topView).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No WeChat app: the SDK refuses the share itself and nothing is started.
        assertNull(tap(list, 1));
        assertTrue(ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(l -> l.msg.startsWith("sendReq failed")));

        String[][] pages = {{AppConfig.HELP_PAGE_URL, "使用帮助"}, {AppConfig.PRIVACY_PAGE_URL, "隐私协议"},
                {AppConfig.PROTOCOL_PAGE_URL, "用户协议"}};
        // Rows 2 to 4 map to pages[0] to pages[2]; the expected name extras for rows 3 and 4
        // differ from the row labels checked above, so they follow what the tapped rows pass to
        // WebViewActivity.
        for (int i = 0; i < 3; i++) {
            Intent web = tap(list, i + 2);
            assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(pages[i][0], web.getStringExtra("url"));
            assertEquals(pages[i][1], web.getStringExtra("name"));
        }

        assertNull(tap(list, 5));
        // The channel comes from Umeng's AnalyticsConfig, which is null while Umeng is not initialised.
        assertEquals("3.5." + AnalyticsConfig.getChannel(app),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void signedInOpensAccountAndVip() throws Exception {
        // No nick name is given at sign-in, so the header shows the phone number itself.
        Kit.signIn("13900000001");
        ListView list = open();
        assertEquals("13900000001", ((TextView) main.findViewById(R.id.tv_nick_name)).getText().toString());
        main.findViewById(R.id.topView).performClick();
        assertEquals(UserActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PayActivity.class.getName(), tap(list, 0).getComponent().getClassName());
    }
}
