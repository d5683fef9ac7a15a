// Stand-in for Capacitor's PluginCall (Capacitor's Android runtime is not served to Maven): the options of
// one call from JavaScript, and its answer, which the host reads once the call is done.
package com.getcapacitor;

import org.json.JSONObject;

public class PluginCall {

    private final JSONObject data;
    private volatile boolean done;
    private volatile JSObject result;
    private volatile String errorMessage;

    public PluginCall(JSONObject data) {
        this.data = data != null ? data : new JSONObject();
    }

    public String getString(String name, String defaultValue) {
        Object value = data.opt(name);
        return value instanceof String ? (String) value : defaultValue;
    }

    public Boolean getBoolean(String name, Boolean defaultValue) {
        Object value = data.opt(name);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public Integer getInt(String name, Integer defaultValue) {
        Object value = data.opt(name);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void resolve(JSObject data) {
        result = data != null ? data : new JSObject();
        done = true;
    }

    public void reject(String msg) {
        errorMessage = msg;
        done = true;
    }

    public boolean isDone() {
        return done;
    }

    /** The resolved object, or null when the call was rejected. */
    public JSObject getResult() {
        return result;
    }

    /** The rejection message, or null when the call was resolved. */
    public String getErrorMessage() {
        return errorMessage;
    }
}
