package com.sellevio.kierowca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sellevio.kierowca.tachograph.Tachograph;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothTest {

    private static final String MAC = "00:11:22:33:44:55";
    private static final String UNPAIRED = "66:77:88:99:AA:BB";
    private static final String LONG = "0123456789ABCDEF".repeat(40); // 320 bytes: two frames

    private TachoBtHost host;

    @Before
    public void setUp() throws Exception {
        host = new TachoBtHost(new JSONObject("""
                { "tachographs": [
                  { "mac": "00:11:22:33:44:55", "name": "DTCO", "paired": true, "pin": "1234",
                    "data": { "1": "%s", "2": "ABCD" }, "personal": [ 3 ] },
                  { "mac": "66:77:88:99:AA:BB", "name": "SE5000", "paired": false, "data": { "1": "C0FFEE" } },
                  { "mac": "00:11:22:33:44:57", "name": "Far", "paired": true, "inRange": false } ] }
                """.formatted(LONG)));
    }

    private PluginCall call(String method, String options) throws Exception {
        return host.call(method, new JSONObject(options));
    }

    private JSObject connect(String mac) throws Exception {
        return call("connect", "{ \"mac\": \"" + mac + "\" }").getResult();
    }

    private String readError(int trtp) throws Exception {
        return call("readData", "{ \"trtp\": " + trtp + " }").getErrorMessage();
    }

    @Test
    public void connectFindsTheChannelAndAsksForThePin() throws Exception {
        assertEquals("Brak adresu MAC.", call("connect", "{}").getErrorMessage());
        JSObject res = connect(MAC);
        assertTrue(res.getBoolean("connected"));
        assertEquals(MAC, res.getString("mac"));
        assertEquals("DTCO", res.getString("name"));
        assertTrue(res.getString("channelDiag").contains("OK sdp/sec"));
        assertTrue(res.getBoolean("needPin"));
    }

    @Test
    public void connectPairsAnUnpairedTachographAndProbesItsData() throws Exception {
        JSObject res = connect(UNPAIRED);
        assertTrue(res.getBoolean("connected"));
        assertFalse(res.getBoolean("needPin"));
        assertEquals("C0FFEE", res.getString("dataHex"));
    }

    @Test
    public void connectRejectsWhenNoChannelOpens() throws Exception {
        String error = call("connect", "{ \"mac\": \"00:11:22:33:44:57\" }").getErrorMessage();
        assertTrue(error, error.startsWith("KANAL|") && error.contains("x sdp/sec:"));
    }

    @Test
    public void sendPinChecksTheDigitsAndReportsTheAnswer() throws Exception {
        connect(MAC);
        assertEquals("PIN musi mieć dokładnie 4 cyfry.", call("sendPin", "{ \"pin\": \"12a4\" }").getErrorMessage());
        assertFalse(call("sendPin", "{ \"pin\": \"9999\" }").getResult().getBoolean("paired"));
        assertTrue(call("sendPin", "{ \"pin\": \"1234\" }").getResult().getBoolean("paired"));
    }

    @Test
    public void readDataJoinsFramesAndNamesWhatIsMissing() throws Exception {
        connect(MAC);
        assertEquals("PIN_REQUIRED", readError(1));
        call("sendPin", "{ \"pin\": \"1234\" }");
        JSObject res = call("readData", "{ \"trtp\": 1 }").getResult();
        assertEquals(1, res.getInt("trep"));
        assertEquals(LONG, res.getString("hex"));
        assertEquals("PERSONAL_NOT_SHARED", readError(3));
        assertEquals("NO_DATA", readError(5));
    }

    @Test
    public void readDataFollowsASourceIdThatTheTachographReassigns() throws Exception {
        connect(MAC);
        call("sendPin", "{ \"pin\": \"1234\" }");
        Tachograph.find(MAC).reassignSourceId();
        assertEquals("ABCD", call("readData", "{ \"trtp\": 2 }").getResult().getString("hex"));
        assertEquals("ABCD", call("readData", "{ \"trtp\": 2 }").getResult().getString("hex"));
    }

    @Test
    public void readDayRejectsWithAndWithoutAConnection() throws Exception {
        assertEquals("Najpierw połącz z tachografem (connect).", call("readDay", "{}").getErrorMessage());
        connect(MAC);
        assertTrue(call("readDay", "{}").getErrorMessage().startsWith("Odczyt ITS w kalibracji"));
    }

    @Test
    public void disconnectClosesTheLinkAndConnectOpensANewOne() throws Exception {
        connect(MAC);
        assertTrue(call("disconnect", "{}").getResult().getBoolean("ok"));
        assertEquals("Brak połączenia z tachografem.", call("sendPin", "{ \"pin\": \"1234\" }").getErrorMessage());
        assertTrue(connect(MAC).getBoolean("needPin"));
        assertEquals("C0FFEE", connect(UNPAIRED).getString("dataHex"));
    }
}
