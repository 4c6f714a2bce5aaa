/*
 * The start: runs the app as a user runs it, with Robolectric as Android's host. It starts the
 * backend stand-in on loopback, points AppConfig.API_HOST at it through the altitude.api_host
 * setting, launches the manifest's launcher activity with the real Application, lets the main
 * looper run, prints the texts on screen and saves a screenshot PNG under target/.
 * Then it reads commands from standard input, one per line, the user's taps, typing and the
 * device's readings; after each it prints the screen again:
 *   click <id or text>      tap a view (a list row too), a dialog button or a tab
 *   type <id> <text>        type into an EditText
 *   back                    press back
 *   grant                   answer the permission prompt with "allow"
 *   address <country> <province> <city> [district] [street]   what the Geocoder answers
 *   fix <lat> <lon> <altitude> [speed m/s] [bearing]           a location fix
 *   pressure <hPa>          a pressure sensor reading
 *   orientation <degrees>   an orientation sensor reading
 *   wait <seconds>          let the app run
 *   shot <name>             save target/<name>.png
 * It is not a test and the test command does not run it.
 */
package net.taldano.altitude;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * RobolectricTestRunner gives the single test method an Android runtime. NATIVE graphics makes
 * View.draw produce real pixels for the screenshots. The TypedGeocoder shadow lets the address
 * command decide what Geocoder lookups return.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TypedGeocoder.class)
public class Start {

    /**
     * JUnitCore drives the Robolectric runner on this one class, and the exit status is 0 only
     * when run finished without a failure.
     */
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // Port 0 lets the system pick a free port. The host that start returns must be set before
        // JUnitCore starts the app, so that AppConfig.API_HOST points at this server.
        BackendServer server = new BackendServer(0);
        System.setProperty("altitude.api_host", server.start());
        Result result = new JUnitCore().run(Start.class);
        // Failures go to stderr as full traces, so stdout carries only the screen transcript.
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Controllers of the activities opened so far, top first; peek is the screen that commands act
     * on. Lifecycle steps happen only through these controllers.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The last toast text seen, so an unchanged toast is not printed again after every command.
     */
    private String lastToast;
    /**
     * Index into ShadowLog's entries; every entry below it has already been handled.
     */
    private int logsSeen;

    @Test
    public void run() throws Exception {
        SensorManager sensors = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // Registers the two sensor types that the commands feed, so getDefaultSensor finds them
        // for both the app and the commands.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));

        // The manifest's launcher entry is opened as a tap on the app icon would open it.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        open(launch);
        settle(1);
        print();
        shot("start");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // Reading stops at end of input. Blank lines and lines starting with # are skipped, so a
        // script file can carry notes.
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                // The line splits into at most three parts, and the last keeps its spaces: "type
                // et_password a b" types "a b" into et_password.
                command(line.split("\\s+", 3), sensors);
            } catch (RuntimeException e) {
                // A bad command prints its error, and the session continues with the next line.
                System.out.println("! " + e);
            }
            // Settling for a second after each command lets asynchronous work, such as network
            // answers, arrive before the screen is printed.
            settle(1);
            print();
        }
    }

    private void command(String[] words, SensorManager sensors) throws Exception {
        Activity top = stack.peek().get();
        switch (words[0]) {
            case "click":
                // Rejoins the split parts, so "click A B C" looks up the key "A B C".
                click(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                top.onBackPressed();
                break;
            case "grant":
                // Pausing and resuming the top activity mimics the permission dialog closing over
                // it, so code that checks permissions on resume sees the grant.
                shadowOf(application).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION);
                stack.peek().pause().resume();
                break;
            case "address":
                // Everything after the command is split into words: three words fill the country,
                // admin area and locality, and the district and street stay null.
                String[] parts = (words[1] + " " + (words.length > 2 ? words[2] : "")).trim().split("\\s+");
                Address address = new Address(Locale.CHINA);
                address.setCountryName(parts[0]);
                address.setAdminArea(parts.length > 1 ? parts[1] : null);
                address.setLocality(parts.length > 2 ? parts[2] : null);
                address.setSubLocality(parts.length > 3 ? parts[3] : null);
                address.setThoroughfare(parts.length > 4 ? parts[4] : null);
                // The single address line is made of all the parts joined without spaces.
                address.setAddressLine(0, String.join("", parts));
                TypedGeocoder.answer(Collections.singletonList(address));
                break;
            case "fix":
                String[] values = (words[1] + " " + (words.length > 2 ? words[2] : "")).trim().split("\\s+");
                Location location = new Location(LocationManager.GPS_PROVIDER);
                location.setLatitude(Double.parseDouble(values[0]));
                location.setLongitude(Double.parseDouble(values[1]));
                location.setAltitude(Double.parseDouble(values[2]));
                location.setSpeed(values.length > 3 ? Float.parseFloat(values[3]) : 0f);
                location.setBearing(values.length > 4 ? Float.parseFloat(values[4]) : 0f);
                // The fixed 5 m accuracy and the current clock times make the fix fresh and
                // precise for any code that filters by age or accuracy.
                location.setAccuracy(5f);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                LocationManager manager = (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
                shadowOf(manager).simulateLocation(location);
                break;
            case "pressure":
            case "orientation":
                int type = words[0].equals("pressure") ? Sensor.TYPE_PRESSURE : Sensor.TYPE_ORIENTATION;
                SensorEvent event = SensorEventBuilder.newBuilder().setSensor(sensors.getDefaultSensor(type))
                        .setValues(new float[] {Float.parseFloat(words[1]), 0f, 0f}).setTimestamp(System.nanoTime()).build();
                shadowOf(sensors).sendSensorEventToListeners(event);
                break;
            case "wait":
                settle(Double.parseDouble(words[1]));
                break;
            case "shot":
                shot(words[1]);
                break;
            default:
                System.out.println("! unknown command " + words[0]);
        }
    }

    private void open(Intent intent) throws Exception {
        // The intent must name its component, and the named class is loaded and checked to be an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // CLEAR_TOP is applied only when an instance of the target already sits in the stack.
        // Everything above that instance is destroyed, and the instance receives onNewIntent,
        // which is the path LogoffActivity takes back to MainActivity.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0
                && stack.stream().anyMatch(controller -> type.isInstance(controller.get()))) {
            while (!type.isInstance(stack.peek().get())) {
                stack.pop().pause().stop().destroy();
            }
            // After receiving the intent, the stopped activity is restarted and resumed to the
            // foreground.
            stack.peek().newIntent(intent).restart().resume();
            return;
        }
        if (!stack.isEmpty()) {
            // The previous top is stopped but kept, so it can be restarted when the new screen
            // finishes.
            stack.peek().pause().stop();
        }
        // Robolectric's setup runs create, start, postCreate, resume and visible, so the new
        // screen is laid out and can be clicked.
        stack.push(Robolectric.buildActivity(type, intent).setup());
    }

    /** Lets the main looper and the network threads run, then follows started and finished activities. */
    private void settle(double seconds) throws Exception {
        // The do-while runs at least once, so "wait 0" still drains one round.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            Thread.sleep(50);
            // First runs the tasks that are due, then advances the main looper's clock by 50 ms so
            // that posted delays and timers move forward.
            ShadowLooper.idleMainLooper();
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            // Robolectric only records started activities. Intents for this package are opened
            // here; any other intent is printed and goes no further.
            for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(application.getPackageName())) {
                    open(started);
                } else {
                    System.out.println("started: " + started);
                }
            }
            // A finishing top is destroyed and the one below is restarted. The bottom activity is
            // always kept, even when finishing, so there is always a screen to print.
            while (stack.size() > 1 && stack.peek().get().isFinishing()) {
                stack.pop().pause().stop().destroy();
                stack.peek().restart().resume();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** The top activity's window and the dialogs and pop-ups shown over the screens. */
    private List<View> windows() {
        // Decor views of covered activities stay registered with the window manager, so they are
        // excluded by identity.
        List<View> hidden = new ArrayList<>();
        for (ActivityController<? extends Activity> below : stack) {
            if (below != stack.peek()) {
                hidden.add(below.get().getWindow().getDecorView());
            }
        }
        List<View> views = new ArrayList<>();
        // Every attached and shown root counts, dialogs and pop-ups included, in the window
        // manager's order.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            if (root != null && root.isShown() && !hidden.contains(root)) {
                views.add(root);
            }
        }
        return views;
    }

    private void print() {
        System.out.println("== " + stack.peek().get().getClass().getSimpleName());
        for (View window : windows()) {
            printTexts(window);
        }
        // A toast is printed only when its text differs from the last one seen, so the same text
        // shown twice in a row prints once.
        String toast = ShadowToast.getTextOfLatestToast();
        if (toast != null && !toast.equals(lastToast)) {
            System.out.println("toast: " + toast);
        }
        lastToast = toast;
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        for (; logsSeen < logs.size(); logsSeen++) {
            // Only INFO and higher levels are echoed. The index still moves past every entry, so
            // no entry is printed twice.
            if (logs.get(logsSeen).type >= android.util.Log.INFO) {
                System.out.println("log " + logs.get(logsSeen).tag + ": " + logs.get(logsSeen).msg);
            }
        }
    }

    private void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text view shows its hint in parentheses, so empty input fields still
            // appear; a view with neither text nor hint is skipped.
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : text.getHint() == null ? "" : "(" + text.getHint() + ")";
            if (!shown.isEmpty()) {
                System.out.println("  [" + idName(view) + "] " + shown.replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private String idName(View view) {
        if (view.getId() == View.NO_ID) {
            return "";
        }
        try {
            // An id without a resource entry throws here and is printed with empty brackets.
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** Finds a shown view by id name or text, on the topmost window that has one. */
    private View find(String key) {
        List<View> windows = windows();
        // The search runs from the last root, which is taken as the one on top, so a dialog button
        // wins over a same-named view beneath it.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), key);
            if (found != null) {
                return found;
            }
        }
        throw new IllegalArgumentException("no view " + key);
    }

    private View find(View view, String key) {
        if (!view.isShown()) {
            return null;
        }
        // Either the id name or the exact full text matches, and the first match in depth-first
        // order is returned.
        if (key.equals(idName(view))
                || (view instanceof TextView && key.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void click(String key) {
        View view = find(key);
        // Walks up from the found view. If a list is reached before any clickable ancestor, the
        // row holding the view is clicked as a list item, so the list's item listener fires.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            ViewParent parent = row.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
            if (row.isClickable()) {
                break;
            }
        }
        // Otherwise the nearest clickable view, the found one or an ancestor, gets the click, so
        // tapping a label inside a button presses the button.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private void shot(String name) throws Exception {
        View decor = stack.peek().get().getWindow().getDecorView();
        // The canvas has the size of the activity's window, and smaller windows such as dialogs
        // are drawn centred on it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            int save = canvas.save();
            canvas.translate(Math.max(0, (decor.getWidth() - window.getWidth()) / 2),
                    Math.max(0, (decor.getHeight() - window.getHeight()) / 2));
            window.draw(canvas);
            canvas.restoreToCount(save);
        }
        // The target directory must already exist, and a shot with an existing name overwrites
        // that file.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath());
    }
}
