package com.sellevio.kierowca;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.sellevio.kierowca.tachograph.Tachograph;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.Consumer;

/**
 * The host's part, as Capacitor's bridge does it on a phone: creates the plugin, hands it the
 * application Context, sets up the scenario's phone and tachographs, and runs each call to its
 * answer while running the main looper (broadcasts and delayed handlers live there).
 */
public final class TachoBtHost {

    private static final long CALL_LIMIT_MS = 240_000;

    private final TachoBtPlugin plugin = new TachoBtPlugin();

    public TachoBtHost(JSONObject scenario) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(scenario.optBoolean("bluetooth", true));
        String[] bt = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
        if (scenario.optBoolean("granted", true)) shadowOf(app).grantPermissions(bt);
        else shadowOf(app).denyPermissions(bt);
        Tachograph.install(scenario.optJSONArray("tachographs"));
        plugin.setContext(app);
    }

    /** Runs the scenario's calls in turn and hands on one line a call. */
    public void run(JSONArray calls, Consumer<String> out) {
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.optJSONObject(i);
            if (c.has("sleep")) { sleep(c.optLong("sleep")); continue; }
            String method = c.optString("method");
            out.accept(line(method, call(method, c.optJSONObject("options"))));
        }
    }

    public static String line(String method, PluginCall call) {
        if (!call.isDone()) return method + " -> no answer";
        if (call.getErrorMessage() != null) return method + " -> reject " + call.getErrorMessage();
        return method + " -> resolve " + call.getResult();
    }

    /** Invokes the @PluginMethod of that name and waits for its resolve or reject. */
    public PluginCall call(String method, JSONObject options) {
        PluginCall call = new PluginCall(options);
        try {
            Method m = TachoBtPlugin.class.getMethod(method, PluginCall.class);
            if (!m.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(method);
            m.invoke(plugin, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No plugin method " + method, e);
        }
        long deadline = System.currentTimeMillis() + CALL_LIMIT_MS;
        while (!call.isDone() && System.currentTimeMillis() < deadline) step();
        return call;
    }

    /** Waits that long, running the main looper. */
    public void sleep(long ms) {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) step();
    }

    // The main looper's clock runs ahead of the wall clock, so that a delayed handler (the 8 s
    // discovery window) costs little real time, while the plugin's own threads run in real time.
    private static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try { Thread.sleep(5); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
