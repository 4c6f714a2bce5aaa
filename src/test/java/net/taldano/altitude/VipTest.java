/*
 * Robolectric tests of the VIP purchase screens against the local backend, which is started and
 * config cleared before every test. pay() signs a phone in, builds PayActivity and waits for
 * config; click() presses the first view showing a label and runs the looper; toast() waits for a
 * given toast text; orders() opens the purchase records from a screen. The tests cover plan prices
 * and both pay buttons, the repurchase block and empty records, the WeChat result screen, and the
 * ad paths of WebViewActivity.
 */
package net.taldano.altitude;

import static net.taldano.altitude.Kit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import backend.BackendServer;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.time.Duration;
import java.util.ArrayList;
import net.taldano.altitude.wxapi.WXPayEntryActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VipTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void reset() throws Exception {
        Kit.backend();
        BaseApplication.config = null;
    }

    private PayActivity pay(String phone) throws Exception {
        Kit.signIn(phone);
        PayActivity a = Robolectric.buildActivity(PayActivity.class).setup().get();
        Kit.until(() -> BaseApplication.config != null);
        return a;
    }

    /**
     * findViewsWithText with FIND_VIEWS_WITH_TEXT matches views whose text contains the label,
     * ignoring case; the first match in traversal order is clicked, and a label that matches
     * nothing fails with IndexOutOfBoundsException.
     */
    private static void click(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toast(String text) throws Exception {
        Kit.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private PayListActivity orders(Activity from) {
        click(from, "购买记录");
        // The activity is built from the intent the previous screen started, so whatever extras it
        // put there reach PayListActivity; that intent is consumed from the queue.
        return Robolectric.buildActivity(PayListActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void plansPayByWeChatAndAlipayThenOrderList() throws Exception {
        PayActivity a = pay("13900000002");
        // The three sale prices are the backend's 18, 48 and 88 yuan with two decimals; the three
        // origin prices are not among the config fields the backend sends.
        assertEquals("¥18.00 ¥48.00 ¥88.00 ¥32.00 ¥108.00 ¥216.00", text(a, R.id.tv_plan_month_price) + " "
                + text(a, R.id.tv_plan_half_price) + " " + text(a, R.id.tv_plan_year_price) + " " + text(a, R.id.tv_plan_month_origin)
                + " " + text(a, R.id.tv_plan_half_origin) + " " + text(a, R.id.tv_plan_year_origin));
        assertEquals(BackendServer.TIPS, text(a, R.id.tipsView));

        // Not agreed yet: the dialog only ticks the agreement, no order is placed.
        click(a, "支付宝支付");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((RadioButton) a.findViewById(R.id.agreeRadio)).isChecked());
        // A null latest toast means no toast at all was shown during the agreement step.
        assertNull(ShadowToast.getTextOfLatestToast());

        click(a, "微信支付"); // half-year plan, selected by default
        // The expected text says WeChat is not installed and payment cannot be completed; toast()
        // hands the check to Kit.until instead of reading the toast once.
        toast("未安装微信，无法完成支付.");
        ((View) a.findViewById(R.id.iv_plan_year).getParent()).performClick();
        // The year icon's parent was clicked just above to switch plans, so this Alipay attempt is
        // for the year plan.
        click(a, "支付宝支付");
        toast("已取消支付"); // the PayTask stand-in answers unpaid (6001)
        // Both pay buttons are enabled again after the cancelled payment.
        assertTrue(a.findViewById(R.id.btn_login).isEnabled() && a.findViewById(R.id.btn_alipay).isEnabled());
        assertFalse(BaseApplication.isVip());

        PayListActivity list = orders(a);
        ListView rows = list.findViewById(R.id.listView);
        // Two orders exist: the half-year WeChat attempt and the year Alipay attempt, each stored
        // by the backend even though neither was paid.
        Kit.until(() -> rows.getAdapter().getCount() == 2);
        assertEquals(View.GONE, list.findViewById(R.id.tv_empty).getVisibility());
        // The backend lists a user's orders in creation order, so row 1 is the year order, ¥88.00,
        // with the unpaid status text.
        View row = rows.getAdapter().getView(1, null, rows);
        assertTrue(((TextView) row.findViewById(android.R.id.text1)).getText().toString().endsWith("金额: ¥88.00"));
        assertTrue(((TextView) row.findViewById(android.R.id.text2)).getText().toString().startsWith("未支付"));
    }

    @Test
    public void vipRuleBlocksRepurchaseAndEmptyList() throws Exception {
        assertFalse(BaseApplication.isVip());
        PayActivity a = pay("13900000004");
        assertFalse(BaseApplication.isVip()); // backend config: vip 0
        // Setting vip locally is enough for isVip to report a member, since the backend keeps
        // answering vip 0 for this user.
        BaseApplication.config.vip = 1;
        assertTrue(BaseApplication.isVip());
        // Ticking the agreement first keeps the agreement dialog away, so the WeChat click reaches
        // the member check and shows the "already a member" toast.
        a.findViewById(R.id.agreeRadio).performClick();
        click(a, "微信支付");
        assertEquals("您已是会员，无需重复购买.", ShadowToast.getTextOfLatestToast());

        PayListActivity list = orders(a);
        // The repurchase was refused before any order was created, so this user has no orders and
        // the empty view replaces the list.
        Kit.until(() -> list.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.findViewById(R.id.listView).getVisibility());

        Kit.signIn(null);
        // Signed out, PayActivity finishes during setup, while PayListActivity stays open and
        // starts LoginActivity instead.
        assertTrue(Robolectric.buildActivity(PayActivity.class).setup().get().isFinishing());
        assertEquals("请先登录.", ShadowToast.getTextOfLatestToast());
        ActivityController<PayListActivity> signedOut = Robolectric.buildActivity(PayListActivity.class).setup();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // signed in on the login screen and back: the records are fetched then
        Kit.signIn("13900000004");
        // Replaying the lifecycle after signing in again, as when coming back from the login
        // screen, lets the records be fetched with a uid.
        signedOut.pause().stop().restart().resume();
        Kit.until(() -> signedOut.get().findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
    }

    /**
     * Writes a PayResp with the given error code into a Bundle and starts WXPayEntryActivity with
     * it, plus _mmessage extras whose checksum is built from the same empty content, version
     * number and package given beside it.
     */
    private WXPayEntryActivity wxResult(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        Bundle b = new Bundle();
        resp.toBundle(b);
        Intent i = new Intent(app, WXPayEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", "")
                .putExtra("_mmessage_sdkVersion", 638067200).putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a("", 638067200, "com.tencent.mm"));
        return Robolectric.buildActivity(WXPayEntryActivity.class, i).setup().get();
    }

    @Test
    public void weChatPayResult() throws Exception {
        Kit.signIn("13900000005");
        // A cancel result finishes the screen at once with the "payment cancelled" toast.
        assertTrue(wxResult(PayResp.ErrCode.ERR_USER_CANCEL).isFinishing());
        assertEquals("已取消支付", ShadowToast.getTextOfLatestToast());

        WXPayEntryActivity w = wxResult(PayResp.ErrCode.ERR_OK);
        assertEquals("支付成功，正在确认会员状态", ShadowToast.getTextOfLatestToast());
        // Polls getConfig; the backend keeps the order unpaid, so it gives up after four tries.
        for (int i = 0; i < 300 && !w.isFinishing(); i++) {
            // Each round sleeps 20 ms of real time and then advances the paused main looper by 100
            // ms, so 300 rounds cap the wait at about 6 s of sleep and 30 s of looper time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("支付成功。会员状态稍后刷新，请返回首页查看", ShadowToast.getTextOfLatestToast());
        // The backend never marks an order paid, so config still reports vip 0 after the retries.
        assertEquals(0, BaseApplication.config.vip);
    }

    @Test
    public void webViewLoadsPageWithoutAd() throws Exception {
        WebViewActivity w = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", AppConfig.HELP_PAGE_URL).putExtra("name", "使用帮助")).setup().get();
        // The WebView shadow records the last URL passed to loadUrl.
        assertEquals(AppConfig.HELP_PAGE_URL, shadowOf((WebView) w.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("使用帮助", text(w, R.id.navigation_title));
        // With the backend's ad value 0 the screen logs under XDY that no ad is shown, and the
        // banner container stays empty.
        Kit.until(() -> ShadowLog.getLogsForTag("XDY").stream().anyMatch(l -> l.msg.equals("不显示广告")));
        assertEquals(0, ((android.view.ViewGroup) w.findViewById(R.id.GDTbannerView)).getChildCount());

        // an HTTP error answer to the config request takes the failure path: GDT banner, TT interstitial
        Kit.host(Kit.answer(500, "{\"msg\":\"server error\"}"));
        WebViewActivity e = Robolectric.buildActivity(WebViewActivity.class, new Intent(app, WebViewActivity.class)
                .putExtra("url", AppConfig.HELP_PAGE_URL)).setup().get();
        // The 500 answer makes the screen log the API error under XDY, and one banner view is then
        // added to the container.
        Kit.until(() -> ShadowLog.getLogsForTag("XDY").stream().anyMatch(l -> l.msg.equals("接口报错")));
        assertEquals(1, ((android.view.ViewGroup) e.findViewById(R.id.GDTbannerView)).getChildCount());
    }
}
