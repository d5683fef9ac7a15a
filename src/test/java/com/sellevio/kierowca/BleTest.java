package com.sellevio.kierowca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sellevio.kierowca.tachograph.Tachograph;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class BleTest {

    private static final String MAC = "{ \"mac\": \"00:11:22:33:44:55\" }";
    private static final String NO_DEVICE = "{ \"mac\": \"12:34:56:78:9A:BC\" }";

    private TachoBtHost host;

    @Before
    public void setUp() throws Exception {
        host = new TachoBtHost(new JSONObject("""
                { "tachographs": [ { "mac": "00:11:22:33:44:55", "name": "DTCO", "paired": true, "state": 129 } ] }"""));
    }

    private PluginCall call(String method, String options) throws Exception {
        return host.call(method, new JSONObject(options));
    }

    private static Tachograph tacho() {
        return Tachograph.find("00:11:22:33:44:55");
    }

    private PluginCall write(String ch) throws Exception {
        return call("bleWrite", "{ \"char\": \"" + ch + "\", \"hex\": \"01\" }");
    }

    @Test
    public void connectBleReportsServicesSubscriptionsAndNotifications() throws Exception {
        String diag = call("connectBle", MAC).getResult().getString("channelDiag");
        assertTrue(diag, diag.contains("SVC e168d1a0[e168d1a6:WwN ]"));
        assertTrue(diag, diag.contains("sub#=1"));
        assertTrue(diag, diag.contains("<e168d1a6:81>"));
        String fail = call("connectBle", NO_DEVICE).getErrorMessage();
        assertTrue(fail, fail.startsWith("BLE|") && fail.contains("last=brak połączenia"));
        assertEquals(0, tacho().openLinks());
    }

    @Test
    public void bridgeWritesByPrefixOrFullUuidAndPollsNotifications() throws Exception {
        assertEquals("Most nieotwarty (bleKeepOpen).", write("e168d1a6").getErrorMessage());
        JSObject open = call("bleKeepOpen", MAC).getResult();
        assertTrue(open.getBoolean("connected"));
        assertEquals("e168d1a6", open.getJSONArray("chars").getJSONObject(0).getString("uuid"));
        assertEquals(1, open.getInt("sub"));
        assertTrue(call("bleKeepOpen", MAC).getResult().getBoolean("connected"));
        assertEquals(1, tacho().openLinks());

        assertTrue(write("e168d1a6").getResult().getBoolean("ok"));
        host.sleep(300);
        assertEquals("<e168d1a6:81>", call("blePoll", "{}").getResult().getString("rx"));
        assertEquals("", call("blePoll", "{}").getResult().getString("rx"));
        assertTrue(write("e168d1a6-5c1e-4f7b-9a41-2d0c8e6b7f30").getResult().getBoolean("ok"));
        assertEquals("Nieznany kanał: deadbeef", write("deadbeef").getErrorMessage());

        assertTrue(call("bleClose", "{}").getResult().getBoolean("ok"));
        assertFalse(call("blePoll", "{}").getResult().getBoolean("open"));
    }

    @Test
    public void stateMonitorKeepsTheLatestState() throws Exception {
        assertEquals("Brak MAC.", call("tachoStateStart", "{}").getErrorMessage());
        assertTrue(call("tachoStateStart", MAC).getResult().getBoolean("ok"));
        assertTrue(call("tachoStateStart", MAC).getResult().getBoolean("already"));
        host.sleep(4000);
        JSObject state = call("tachoStateGet", "{}").getResult();
        assertEquals(129, state.getInt("state"));
        assertTrue(state.getBoolean("connected"));
        assertEquals(1, state.getInt("reconnects"));

        tacho().dropLinks();
        host.sleep(4000);
        assertEquals(2, call("tachoStateGet", "{}").getResult().getInt("reconnects"));
        assertEquals(1, tacho().openLinks());

        assertTrue(call("tachoStateStop", "{}").getResult().getBoolean("ok"));
        assertFalse(call("tachoStateStart", NO_DEVICE).getResult().has("already"));
        host.sleep(2500);
        assertFalse(call("tachoStateGet", "{}").getResult().getBoolean("connected"));
        call("tachoStateStop", "{}");
    }

    @Test
    public void parseE168TakesTheLastMarkerAndRefusesNonHex() throws Exception {
        Method parse = TachoBtPlugin.class.getDeclaredMethod("parseE168", String.class);
        parse.setAccessible(true);
        TachoBtPlugin plugin = new TachoBtPlugin();
        assertEquals(3, parse.invoke(plugin, "<e168d1a6:81><ffe1:00><e168d1a6:03>"));
        assertNull(parse.invoke(plugin, "<e168d1a6:zz>"));
    }
}
