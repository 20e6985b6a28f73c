/*
 * Drives the app as the web page would: each instance builds and resumes a fresh MainActivity,
 * whose onCreate creates the bridge and its plugins. call and listen go through
 * Bridge.callPluginMethod with callbacks that append formatted lines to the log. await polls that
 * log, because plugins may append to it from their own threads while the test reads it.
 */
package com.zendavia.jadhwa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The web app's side of the bridge: starts MainActivity, calls plugins by name and logs what comes back. */
final class WebSide {
    /**
     * setup() runs create, start and resume, so getBridge is non-null once construction ends.
     */
    final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    final MainActivity activity = controller.get();
    /**
     * A copy-on-write list, so await can iterate while other threads add lines.
     */
    final List<String> log = new CopyOnWriteArrayList<>();
    private final boolean echo;

    WebSide(boolean echo) {
        this.echo = echo;
    }

    /** Logs "Plugin.method resolve|reject {data}" for the call's outcome. */
    void call(String plugin, String method, JSObject options) {
        // For example, "Speech.available resolve {"available":true}"; a method that is not found
        // logs a reject with its message.
        bridge().callPluginMethod(plugin, method, options,
                (resolved, data) -> add(plugin + "." + method + (resolved ? " resolve " : " reject ") + data));
    }

    /** Logs "Plugin event {data}" for each event. */
    void listen(String plugin, String... events) {
        for (String event : events) {
            // The addListener call is kept, and each event resolves it again, so each event adds
            // its own line such as "Speech state {"state":"listening"}".
            bridge().callPluginMethod(plugin, "addListener", new JSObject().put("eventName", event),
                    (resolved, data) -> add(plugin + " " + event + " " + data));
        }
    }

    /** Waits up to seconds for a logged line that starts with prefix, and returns it. */
    String await(String prefix, int seconds) {
        // Scans the whole log on every pass, so a line logged before the call returns at once; the
        // first matching line wins.
        for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; ) {
            for (String line : log) if (line.startsWith(prefix)) return line;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + prefix + " in " + log);
    }

    /** Answers the pending microphone request as a user who allows it or denies it. */
    void answerMic(boolean allow) {
        Application app = RuntimeEnvironment.getApplication();
        if (allow) shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        else shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        // Activity.requestPermissions is recorded by Robolectric as an activity started for
        // result; handing it back makes the activity dispatch onRequestPermissionsResult, which
        // runs the plugin's permission callback through the bridge. The permission is set first so
        // that callback sees the answer. A request must be pending, or the missing started
        // activity throws.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent());
    }

    void add(String line) {
        log.add(line);
        // Echo is for the manual Example run, where the printed trace is the output.
        if (echo) System.out.println(line);
    }

    private Bridge bridge() {
        return activity.getBridge();
    }
}
