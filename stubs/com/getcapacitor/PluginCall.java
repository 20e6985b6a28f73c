// Stand-in for Capacitor's PluginCall (Capacitor's Android library is not served here).
package com.getcapacitor;

/** One call from the web side: its options, and the way back for its outcome. */
public class PluginCall {
    /** The web side's end of a call: each resolve (and each event of a listener) or reject. */
    public interface Callback {
        void send(boolean resolved, JSObject data);
    }

    private final JSObject data;
    private final Callback callback;

    PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    /** The option's value, or defaultValue when it is missing or not a string. */
    public String getString(String key, String defaultValue) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    /** The option's value, or defaultValue when it is missing or not a boolean. */
    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject ret) {
        callback.send(true, ret);
    }

    public void reject(String message) {
        callback.send(false, new JSObject().put("message", message));
    }
}
