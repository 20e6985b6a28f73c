// Stand-in for Capacitor's Bridge (Capacitor's Android library is not served here).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.PermissionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Holds the registered plugins and carries the web side's calls to them. */
public class Bridge {
    private final Activity activity;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<Integer, Runnable> permissionCallbacks = new HashMap<>();
    private int nextRequestCode = 1;

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        for (Class<? extends Plugin> pluginClass : pluginClasses) {
            try {
                Plugin plugin = pluginClass.getDeclaredConstructor().newInstance();
                plugin.bridge = this;
                plugins.put(pluginClass.getAnnotation(CapacitorPlugin.class).name(), plugin);
                plugin.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + pluginClass.getName(), e);
            }
        }
    }

    public Context getContext() {
        return activity;
    }

    /** The web side's call: runs the @PluginMethod methodName of the plugin named pluginName with the options. */
    public void callPluginMethod(String pluginName, String methodName, JSObject options, PluginCall.Callback callback) {
        PluginCall call = new PluginCall(options, callback);
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            call.reject("no plugin " + pluginName);
            return;
        }
        try {
            Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
            if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
            // The method runs synchronously on the calling thread in this stub, whereas Capacitor
            // posts plugin calls to its own background handler thread.
            method.invoke(plugin, call);
        } catch (InvocationTargetException e) {
            call.reject(String.valueOf(e.getCause()));
        } catch (ReflectiveOperationException e) {
            call.reject("no method " + pluginName + "." + methodName);
        }
    }

    void requestPermissions(Plugin plugin, String[] permissions, PluginCall call, String callbackName) {
        int requestCode = nextRequestCode++;
        permissionCallbacks.put(requestCode, () -> {
            try {
                Method method = plugin.getClass().getDeclaredMethod(callbackName, PluginCall.class);
                if (!method.isAnnotationPresent(PermissionCallback.class)) throw new NoSuchMethodException(callbackName);
                method.setAccessible(true);
                method.invoke(plugin, call);
            } catch (ReflectiveOperationException e) {
                call.reject(String.valueOf(e instanceof InvocationTargetException ? e.getCause() : e));
            }
        });
        activity.requestPermissions(permissions, requestCode);
    }

    void onRequestPermissionsResult(int requestCode) {
        Runnable callback = permissionCallbacks.remove(requestCode);
        if (callback != null) callback.run();
    }

    void destroy() {
        for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    }
}
