package net.taldano.altitude;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;
import backend.BackendServer;
import com.huawei.agconnect.auth.AGConnectAuth;
import com.huawei.agconnect.auth.PhoneAuthProvider;
import com.huawei.agconnect.auth.PhoneUser;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import net.taldano.altitude.api.ApiService;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowLog;

/** Test support: one backend stand-in for all test classes, phone sign-in through the auth stand-in, waiting. */
class Kit {
    private static BackendServer server;

    static BackendServer backend() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
            System.setProperty("altitude.api_host", server.start());
        }
        host(System.getProperty("altitude.api_host"));
        return server;
    }

    /** Requests answered by the servers of answer(). */
    static final AtomicInteger answered = new AtomicInteger();

    /** Starts a loopback server that answers every request with code and body; gives its URL. */
    static String answer(int code, String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
            answered.incrementAndGet();
        });
        s.start();
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** Points the app at url; ApiService keeps the host of its first use, so it is made anew. */
    static void host(String url) throws Exception {
        AppConfig.API_HOST = url;
        Field f = ApiService.class.getDeclaredField("sInstance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Signs in phone (registering it first with the logged verify code); null signs out. */
    static void signIn(String phone) {
        AGConnectAuth a = AGConnectAuth.getInstance();
        a.signOut();
        if (phone == null) return;
        a.signIn(PhoneAuthProvider.credentialWithPassword("86", phone, "pw1234"));
        if (a.getCurrentUser() == null) {
            a.requestVerifyCode("86", phone, null);
            List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag("AGConnectAuth");
            String m = l.get(l.size() - 1).msg;
            a.createUser(new PhoneUser.Builder().setCountryCode("86").setPhoneNumber(phone)
                    .setVerifyCode(m.substring(m.length() - 6)).setPassword("pw1234").build());
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void until(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 250 && !c.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(c.getAsBoolean());
    }
}
