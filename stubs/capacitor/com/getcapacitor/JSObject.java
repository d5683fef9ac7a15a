// Stand-in for Capacitor's JSObject (Capacitor's Android runtime is not served to Maven): a JSON object
// whose put calls throw no checked exception and return the object itself.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

public class JSObject extends JSONObject {

    @Override
    public JSObject put(String key, boolean value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, int value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, long value) {
        return putValue(key, value);
    }

    @Override
    public JSObject put(String key, Object value) {
        return putValue(key, value);
    }

    private JSObject putValue(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException ignored) {
        }
        return this;
    }
}
