// Stand-in for Capacitor's Plugin (Capacitor's Android library is not served here).
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of a plugin: its context, its permissions by alias, and the web side's event listeners. */
public class Plugin {
    Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

    public void load() {}

    public Context getContext() {
        return bridge.getContext();
    }

    /** GRANTED when every permission of the alias in @CapacitorPlugin is granted. */
    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            // Any permission not granted gives PROMPT in this stub, whereas Capacitor can also
            // report DENIED or PROMPT_WITH_RATIONALE.
            if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks the user for the alias's permissions; the answer runs the @PermissionCallback named callbackName. */
    public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        bridge.requestPermissions(this, permissionsOf(alias), call, callbackName);
    }

    private String[] permissionsOf(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) return permission.strings();
        }
        throw new IllegalArgumentException("no permission alias " + alias);
    }

    /** Keeps the call: each event named by its eventName option resolves it again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        listeners.computeIfAbsent(call.getString("eventName", ""), k -> new CopyOnWriteArrayList<>()).add(call);
    }

    /** Delivers the event to the web side's listeners; may be called from any thread. */
    protected void notifyListeners(String eventName, JSObject data) {
        for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
    }

    protected void handleOnDestroy() {}
}
