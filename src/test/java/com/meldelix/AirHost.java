/*
 * Drives one AIR native extension from a script of JSON lines, acting both as the host that loads
 * it and as the Android device around it. runCalls sets the shadow SIM values, builds a first
 * activity, then creates the extension and its context. Each line calls a named FREFunction,
 * clicks a view, or presses back. After each line, settle() runs the main looper, starts any
 * activities and services the extension launched, and tears down finishing screens. It also prints
 * queued status events until nothing happens for the wait time. Every printed line goes to
 * standard output and into mOut, which run() returns for unit tests to assert on.
 */
package com.meldelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does the AIR runtime's part for one extension, and Android's under Robolectric.
 * {@code mvn -B -q test -Dtest=AirHost -Dextension=CLASS -Dcalls=FILE} with, optionally,
 * -Dsim.number, -Dsim.subscriber (the SIM) and -Dwait (ms without news before the next line; 500).
 * A line of FILE is {"fn": NAME, "args": [...]}, {"press": TEXT} or {"back": true}.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHost {
    /**
     * Stack of live screens, newest first: push adds at the head, so peek() gives the screen that
     * press, back and results target. settle() removes screens that finish.
     */
    private final LinkedList<ActivityController<? extends Activity>> mScreens = new LinkedList<>();
    /**
     * A thread-safe queue, so status events added by the context's callback are seen by settle(),
     * which polls it with a short timeout.
     */
    private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
    /**
     * Every printed line in order; this list is what runCalls returns.
     */
    private final List<String> mOut = new ArrayList<>();

    /**
     * Entry point for a command-line run. The extension class and script path come from system
     * properties, and all properties are passed on so sim.* and wait reach runCalls.
     */
    @Test
    public void main() throws Exception {
        run(System.getProperty("extension"), Files.readAllLines(Paths.get(System.getProperty("calls"))),
                System.getProperties());
    }

    /** Runs the calls and returns the lines it printed: return values and status events. */
    public static List<String> run(String extension, List<String> calls, Properties props) throws Exception {
        // A fresh instance per run keeps screens, events and output separate when one JVM makes
        // several runs, as MiscAneTest does.
        return new AirHost().runCalls(extension, calls, props);
    }

    private List<String> runCalls(String extension, List<String> calls, Properties props) throws Exception {
        TelephonyManager phone = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
        // An absent sim.* property sets the value to null, which gives the no-SIM case.
        shadowOf(phone).setLine1Number(props.getProperty("sim.number"));
        shadowOf(phone).setSubscriberId(props.getProperty("sim.subscriber"));
        // Defaults to 500 ms. A wait of 0 makes each settle a single pass, handling only what is
        // already queued.
        long wait = Long.parseLong(props.getProperty("wait", "500"));
        // Held by Google's package on a device; its stand-in here runs in the app's.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.google.android.c2dm.permission.SEND");

        // The first screen must exist before setHost receives it. setup() takes it through create,
        // start and resume.
        mScreens.push(Robolectric.buildActivity(Activity.class).setup());
        // Loaded by name through its no-argument constructor; a missing class or constructor ends
        // the run with an exception.
        FREExtension ext = (FREExtension) Class.forName(extension).getDeclaredConstructor().newInstance();
        ext.initialize();
        FREContext context = ext.createContext("");
        // Events are only queued here and printed by settle, so they appear after the return value
        // of the call that caused them.
        context.setHost(mScreens.peek().get(), (code, level) -> mEvents.add("event " + code + " " + level));
        Map<String, FREFunction> functions = context.getFunctions();
        for (String line : calls) {
            if (line.isBlank()) {
                continue;
            }
            // Each line must be a single JSON object. A line with none of fn, press or a true back
            // does nothing but still settles.
            JSONObject call = new JSONObject(line);
            if (call.has("fn")) {
                print(call(functions, context, call.getString("fn"), call.optJSONArray("args")));
            } else if (call.has("press")) {
                press(call.getString("press"));
            } else if (call.optBoolean("back")) {
                back();
            }
            // Settling after every line, including the last, lets work started by that line finish
            // and print before dispose.
            settle(wait);
        }
        context.dispose();
        ext.dispose();
        return mOut;
    }

    /**
     * Always returns a line to print. An unknown name and a RuntimeException both become text;
     * checked exceptions still propagate.
     */
    private static String call(Map<String, FREFunction> functions, FREContext context, String fn, JSONArray json)
            throws Exception {
        FREFunction function = functions.get(fn);
        if (function == null) {
            return fn + ": no such function";
        }
        // A missing args array gives the function an empty array, not null.
        FREObject[] args = new FREObject[json == null ? 0 : json.length()];
        for (int i = 0; i < args.length; i++) {
            Object v = json.get(i);
            // Any JSON number becomes a double, so 7 arrives as 7.0. Anything other than a string,
            // boolean or number, such as JSON null or a nested array, becomes a null entry.
            args[i] = v instanceof String ? FREObject.newObject((String) v)
                    : v instanceof Boolean ? FREObject.newObject((Boolean) v)
                    : v instanceof Number ? FREObject.newObject(((Number) v).doubleValue()) : null;
        }
        try {
            FREObject r = function.call(context, args);
            return fn + " -> " + (r == null ? "null" : r.getAsString());
        } catch (RuntimeException e) {
            // The exception's toString gives its class and message, for example "fn threw
            // java.lang.ArrayIndexOutOfBoundsException: Index 0 out of bounds for length 0".
            return fn + " threw " + e;
        }
    }

    /** Clicks the view showing TEXT or whose id is named TEXT, in the dialog on screen or else in the top activity. */
    private void press(String text) {
        Dialog dialog = showingDialog();
        // A showing dialog takes priority over the top activity.
        View found = find((dialog != null ? dialog.getWindow() : mScreens.peek().get().getWindow()).getDecorView(), text);
        if (found == null) {
            // A miss is printed rather than thrown, so later lines still run.
            print("press: nothing shows " + text);
        } else {
            found.performClick();
        }
    }

    /**
     * Depth-first search returning the first shown view whose resource entry name, or TextView
     * text, equals text.
     */
    private static View find(View view, String text) {
        // Resource ids carry a package byte above 0xFFFFFF. NO_ID and generated view ids are at or
        // below it and have no entry name, so they are not looked up.
        boolean named = view.getId() > 0xFFFFFF && text.equals(view.getResources().getResourceEntryName(view.getId()));
        // A match that is not shown, because it or an ancestor is hidden, is passed over and the
        // search continues into its children.
        if ((named || view instanceof TextView && text.contentEquals(((TextView) view).getText())) && view.isShown()) {
            return view;
        }
        // The loop condition doubles as the type check; for a view that is not a ViewGroup, the
        // body never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Any finish that back causes is acted on by the next settle.
     */
    private void back() {
        Dialog dialog = showingDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            mScreens.peek().get().onBackPressed();
        }
    }

    private static Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog Robolectric recorded is checked, and it is returned only while
        // showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Plays Android until nothing has happened for WAIT ms, printing the status events. */
    private void settle(long wait) throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each handled activity, service, finished screen or event resets this deadline. With wait
        // 500, settle returns once 500 ms pass with none of these.
        long quietUntil = System.currentTimeMillis() + wait;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            // The loop update sets busy after each intent, including one skipped by continue.
            for (Intent i; (i = app.getNextStartedActivity()) != null; busy = true) {
                if (!i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    // Another app's screen (Facebook's sign-in), started for a result: the person completes it.
                    shadowOf(mScreens.peek().get()).receiveResult(i, Activity.RESULT_OK, new Intent());
                    continue;
                }
                // Own-package activities are built from the intent's class with that intent, set
                // up, and become the new top screen.
                mScreens.push(Robolectric.buildActivity(
                        Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            }
            for (Intent i; (i = app.getNextStartedService()) != null; busy = true) {
                // The one service of another app called, Google's push registration, is its stand-in.
                String service = i.getComponent() != null ? i.getComponent().getClassName()
                        : "com.google.android.c2dm.RegistrationService";
                // Each started service is a new instance, created and given one start command with
                // flags 0 and start id 1; this loop never stops it.
                Robolectric.buildService(Class.forName(service).asSubclass(Service.class), i)
                        .create().startCommand(0, 1);
            }
            // Iterates a copy because finished screens are removed from mScreens inside the loop.
            // Pausing, stopping and destroying completes their lifecycle.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(mScreens)) {
                if (screen.get().isFinishing()) {
                    mScreens.remove(screen);
                    screen.pause().stop().destroy();
                    busy = true;
                }
            }
            // Waiting up to 20 ms lets events from other threads arrive and keeps the loop from
            // spinning.
            String event = mEvents.poll(20, TimeUnit.MILLISECONDS);
            if (event != null) {
                print(event);
                busy = true;
            }
            if (busy) {
                quietUntil = System.currentTimeMillis() + wait;
            }
        } while (System.currentTimeMillis() < quietUntil);
    }

    private void print(String line) {
        System.out.println(line);
        mOut.add(line);
    }
}
