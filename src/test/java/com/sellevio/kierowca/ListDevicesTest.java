package com.sellevio.kierowca;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.PluginCall;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ListDevicesTest {

    private static final String DEVICES = """
            "tachographs": [
              { "mac": "00:11:22:33:44:55", "name": "DTCO", "paired": true },
              { "mac": "66:77:88:99:AA:BB", "name": "SE5000", "paired": false, "inRange": true },
              { "mac": "66:77:88:99:AA:CC", "name": "Far", "paired": false, "inRange": false } ]""";

    private static PluginCall list(String settings) throws Exception {
        return new TachoBtHost(new JSONObject("{" + settings + DEVICES + "}")).call("listDevices", null);
    }

    @Test
    public void listsPairedAndFoundDevicesOnceEach() throws Exception {
        JSONArray devices = list("").getResult().getJSONArray("devices");
        assertEquals(2, devices.length());
        JSONObject seen = new JSONObject();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            seen.put(d.getString("mac"), d.getString("name") + "/" + d.getBoolean("paired"));
        }
        assertEquals("DTCO/true", seen.get("00:11:22:33:44:55"));
        assertEquals("SE5000/false", seen.get("66:77:88:99:AA:BB"));
    }

    @Test
    public void rejectsWithoutPermissionOrWithBluetoothOff() throws Exception {
        assertEquals("Brak zgody na Bluetooth — nadaj uprawnienie w ustawieniach aplikacji.",
                list("\"granted\": false,").getErrorMessage());
        assertEquals("Włącz Bluetooth w telefonie.", list("\"bluetooth\": false,").getErrorMessage());
    }
}
