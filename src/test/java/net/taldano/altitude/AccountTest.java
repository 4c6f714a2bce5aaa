/*
 * Drives the account screens end to end: it registers with a verify code read from the sign-in
 * log, then logs in, changes the nickname and password, signs out and logs off, checking toasts,
 * the current auth user and the record the test backend stores. The helpers do several jobs: they
 * launch the activity that an earlier one started, type into fields, click by id or by visible
 * text, and confirm the latest dialog. Each click and each dialog confirm idles the main looper,
 * so posted work runs before the next assertion. The backend server is created once and kept
 * across tests, so a registered number stays registered; the two tests therefore use different
 * numbers.
 */
package net.taldano.altitude;

import static net.taldano.altitude.Kit.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.agconnect.auth.AGConnectAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Reassigned in setUp; getUser(uid) on it gives the stored nickname and phone, in that order,
     * as the assertions read it.
     */
    private static BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // Kit.backend starts the server only on its first call, but it always points the app back
        // at it, which undoes any error host set by an earlier test.
        backend = Kit.backend();
        // Signing out first keeps a user left from a previous test from skipping the login
        // screens.
        AGConnectAuth.getInstance().signOut();
    }

    /**
     * Pops the intent that from started last, asserts its target class, and builds the new
     * activity with that same intent so its extras arrive; setup runs it through to resumed.
     */
    static <T extends Activity> ActivityController<T> start(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup();
    }

    static <T extends Activity> T next(Activity from, Class<T> cls) {
        return start(from, cls).get();
    }

    /**
     * Builds the activity with no intent from another screen, for screens the tests open directly.
     */
    static <T extends Activity> T open(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /**
     * findViewsWithText matches views whose text contains text, and the first match is clicked;
     * with no match, get(0) throws.
     */
    static void click(Activity a, String text) {
        ArrayList<View> out = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_TEXT);
        out.get(0).performClick();
        idle();
    }

    /**
     * Confirms the positive button of the AlertDialog shown most recently, then idles so its
     * handler's posted work runs.
     */
    static void dialogOk() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Clicks send and reads the code the sign-in stand-in logged. */
    static String sendCode(Activity a) {
        click(a, R.id.btn_send);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AGConnectAuth");
        String msg = logs.get(logs.size() - 1).msg;
        return msg.substring(msg.length() - 6);
    }

    /**
     * Clicks the agreement control before registering, unlike the first test, which leaves it and
     * confirms the terms dialog instead.
     */
    static RegisterActivity register(RegisterActivity r, String phone, String code, String pwd) {
        type(r, R.id.et_phoneNumber, phone);
        type(r, R.id.et_verify_code, code);
        type(r, R.id.et_password, pwd);
        click(r, R.id.agreeRadio);
        click(r, R.id.btn_register);
        return r;
    }

    /**
     * Returns the screen so callers can check isFinishing: a finishing login screen means the
     * sign-in was accepted.
     */
    static LoginActivity login(String phone, String pwd) {
        LoginActivity l = open(LoginActivity.class);
        type(l, R.id.et_phoneNumber, phone);
        type(l, R.id.et_password, pwd);
        click(l, R.id.btn_login);
        return l;
    }

    @Test
    public void registerLoginNicknamePasswordSignOutLogOff() throws Exception {
        String phone = "15866600001";
        ActivityController<MainActivity> mainCtl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainCtl.get();
        // While signed out, the Set tab's top item starts LoginActivity, which start() asserts.
        click(main, R.id.tab_set);
        click(main, R.id.topView);
        ActivityController<LoginActivity> loginCtl = start(main, LoginActivity.class);
        LoginActivity login = loginCtl.get();
        click(login, R.id.tv_register);
        // Pausing login here means the later resume runs its resume handling, and that is where it
        // is seen to finish once a user is signed in.
        loginCtl.pause();
        RegisterActivity reg = next(login, RegisterActivity.class);
        type(reg, R.id.et_phoneNumber, phone);
        // sendCode clicks send with the phone already typed, and its result fills the code field.
        type(reg, R.id.et_verify_code, sendCode(reg));
        type(reg, R.id.et_password, "abc12345");
        click(reg, R.id.btn_register);
        dialogOk(); // agree to the terms
        // Registration completes through callbacks, so Kit.until sleeps 20 ms and idles up to 250
        // times, about 5 s, before asserting.
        Kit.until(reg::isFinishing);
        assertEquals("注册成功.", toast());
        String uid = AGConnectAuth.getInstance().getCurrentUser().getUid();
        // A new account is stored with the default nickname "新用户" and its phone number.
        assertArrayEquals(new String[]{"新用户", phone}, backend.getUser(uid));
        // back on the login screen, the new user is signed in
        loginCtl.resume();
        assertTrue(login.isFinishing());

        // Set tab shows the number; its account item now opens the user screen
        mainCtl.pause().resume();
        // The Set tab shows the phone number because the nickname is still the default.
        assertEquals(phone, ((TextView) main.findViewById(R.id.tv_nick_name)).getText().toString());
        click(main, R.id.topView);
        UserActivity user = next(main, UserActivity.class);
        assertEquals(phone, ((TextView) user.findViewById(R.id.tv_phoneNumber)).getText().toString());
        assertEquals("新用户", ((TextView) user.findViewById(R.id.et_nickName)).getText().toString());
        // The spaces around the name are trimmed before sending, as the backend ends up with "小明".
        type(user, R.id.et_nickName, " 小明 ");
        click(user, R.id.btn_modify_nickname);
        Kit.until(user::isFinishing);
        assertEquals("小明", backend.getUser(uid)[0]);

        // A fresh UserActivity is opened because the previous one finished after the nickname
        // change.
        user = open(UserActivity.class);
        click(user, "修改密码");
        ChangePwdActivity pwd = next(user, ChangePwdActivity.class);
        assertEquals(phone, ((TextView) pwd.findViewById(R.id.et_phoneNumber)).getText().toString());
        type(pwd, R.id.et_verify_code, sendCode(pwd));
        type(pwd, R.id.et_password, "xyz98765");
        click(pwd, R.id.btn_change_pwd);
        Kit.until(pwd::isFinishing);

        click(user, R.id.btn_logout);
        dialogOk();
        assertTrue(user.isFinishing());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());

        // The old password is refused and the login screen stays open.
        assertFalse(login(phone, "abc12345").isFinishing());
        assertEquals("密码错误.", toast());
        LoginActivity in = login(phone, "xyz98765");
        Kit.until(in::isFinishing);
        assertEquals("登录成功.", toast());
        // The auth user's display name carries the nickname set earlier.
        assertEquals("小明", AGConnectAuth.getInstance().getCurrentUser().getDisplayName());

        user = open(UserActivity.class);
        click(user, "注销账号");
        LogoffActivity off = next(user, LogoffActivity.class);
        click(off, R.id.btn_logoff);
        assertEquals("账号已注销.", toast());
        assertTrue(off.isFinishing());
        // Logging off finishes the screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(off).getNextStartedActivity().getComponent().getClassName());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
        login(phone, "xyz98765");
        assertEquals("该手机号码未注册.", toast());
    }

    @Test
    public void screensReportWrongCodeExistingUserBadInput() throws Exception {
        String phone = "15866600002";
        // The ten-digit number is rejected before any request is made.
        RegisterActivity reg = register(open(RegisterActivity.class), "1586660000", "123456", "abc12345");
        assertEquals("请输入正确的手机号验证码和密码.", toast());
        click(reg, R.id.btn_send);
        assertEquals("请输入正确的手机号码.", toast());

        type(reg, R.id.et_phoneNumber, phone);
        String code = sendCode(reg);
        // Changes only the first digit so the code is surely wrong: "135790" becomes "235790", and
        // "905123" becomes "105123".
        type(reg, R.id.et_verify_code, code.charAt(0) == '1' ? "2" + code.substring(1) : "1" + code.substring(1));
        click(reg, R.id.btn_register);
        assertEquals("验证码错误.", toast());
        assertFalse(reg.isFinishing());
        type(reg, R.id.et_verify_code, code);
        click(reg, R.id.btn_register);
        Kit.until(reg::isFinishing);

        UserActivity user = open(UserActivity.class);
        // Seven characters exceed the 2-to-6 limit, so the name is refused locally and the display
        // name stays null.
        type(user, R.id.et_nickName, "七个字的昵称呀");
        click(user, R.id.btn_modify_nickname);
        assertEquals("昵称长度2至6个字符", toast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser().getDisplayName());
        // the backend answers the profile sync with an HTTP error: the name is kept, the screen closes
        Kit.host(Kit.answer(500, "{\"msg\":\"server error\"}"));
        type(user, R.id.et_nickName, "小红");
        click(user, R.id.btn_modify_nickname);
        Kit.until(user::isFinishing);
        assertEquals("小红", AGConnectAuth.getInstance().getCurrentUser().getDisplayName());
        // Points the app back at the test backend for the rest of the test.
        Kit.backend();
        AGConnectAuth.getInstance().signOut();

        // A number already registered is refused, and the screen stays open.
        assertFalse(register(open(RegisterActivity.class), phone, "123456", "abc12345").isFinishing());
        assertEquals("已注册用户.", toast());
        // A number that does not start with 1 is rejected as a phone number.
        login("2586660000", "abc12345");
        assertEquals("请输入正确的手机号码.", toast());
        login(phone, "");
        assertEquals("请输入密码.", toast());
        assertNull(AGConnectAuth.getInstance().getCurrentUser());
    }
}
