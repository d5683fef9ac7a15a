/*
 * Lists paired and nearby Bluetooth devices, then talks to a tachograph in three independent ways,
 * each with its own state. The classic path (connect, sendPin, readData, disconnect) pairs the
 * device, searches for an RFCOMM channel and then exchanges checksummed ITS frames over the shared
 * socket, with itsId holding the source byte the tachograph assigns. sendPin and readData reject
 * until connect has left a connected socket. The BLE diagnostic path (connectBle, bleKeepOpen,
 * blePoll, bleWrite, bleClose) keeps one GATT client in gatt, logs every notification as text in
 * bleRx and lets JS write raw hex to a characteristic looked up in bleChars. The state monitor
 * (tachoStateStart, tachoStateGet, tachoStateStop) runs a background loop with its own GATT client
 * that keeps polling the e168d1a6 characteristic and stores the parsed byte for tachoStateGet to
 * read.
 */
package com.sellevio.kierowca;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Most Bluetooth do tachografu: klasyczny RFCOMM z surowymi ramkami ITS
 * oraz BLE (GATT) z podglądem notyfikacji i stałym monitorem stanu (e168).
 */
@CapacitorPlugin(
    name = "TachoBt",
    permissions = {
        @Permission(
            alias = "bt",
            strings = {"android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN"}
        )
    }
)
public class TachoBtPlugin extends Plugin {

    // Appended to the RFCOMM candidate list when neither the cache nor SDP supplied it, and used
    // as the service record for the listen fallback in connect.
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Classic link set by connect; sendPin, readData and readDay require it to be non-null and
    // connected, and disconnect closes it and sets it to null.
    private BluetoothSocket socket;
    // Source byte placed at index 1 of every frame itsSend builds; connect resets it to 0xA0
    // before its probe, and any received frame with id 0x02 replaces it with that frame's first
    // data byte.
    private int itsId = 0xA0;

    // GATT client of the current connectBle or bleKeepOpen session; a new session closes the
    // previous one, bleClose and finishFail close it and set it to null, and blePoll reports open
    // while it is non-null.
    private BluetoothGatt gatt;
    // Descriptor that gets the enable-notification or enable-indication value to switch on
    // notify/indicate; characteristics without it only get setCharacteristicNotification.
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private BluetoothGattCharacteristic bleWrite, bleNotify;
    // Text log of notifications as <first 8 UUID chars:HEX>, plus probe markers from connectBle
    // and <DISC> from bleKeepOpen; every access locks the builder itself because GATT callbacks
    // append from another thread while plugin threads read and clear it.
    private final StringBuilder bleRx = new StringBuilder();
    // Filled by bleKeepOpen with each characteristic under both its full UUID string and its
    // 8-character prefix, so bleWrite accepts either; if two characteristics share a prefix the
    // later one owns that key.
    private final Map<String, BluetoothGattCharacteristic> bleChars = new HashMap<>();

    // === Stały monitor stanu (e168): utrzymuje połączenie BLE, cyklicznie
    // wysyła zapytanie i parsuje <e168d1a6:XX>. JS tylko czyta aktualny stan.
    private volatile int tachoLastState = -1;
    // Wall-clock time of the last successful parse; 0 means no state has been read yet and makes
    // tachoStateGet report ageMs -1, while tachoLastState stays -1 until then. Neither is reset by
    // a restart, so a previous run's state stays visible until overwritten.
    private volatile long tachoLastStateAt = 0L;
    // Set by tachoStateStart and cleared by tachoStateStop; volatile because the loop thread reads
    // it on every pass.
    private volatile boolean tachoRun = false;
    // True once tachoSetup has found the e168d1a6 characteristic; cleared by a disconnect callback
    // or by any exception in a loop pass, either of which makes the next pass run setup again.
    private volatile boolean tachoConnected = false;
    // Count of successful setups since the last start, so the first connection already makes it 1.
    private volatile int tachoReconnects = 0;
    // The thread of the current loop; a loop that is no longer this one ends on its next check.
    private volatile Thread tachoThread;
    // The monitor's own GATT client, separate from gatt, so bleClose and the BLE diagnostic
    // methods leave the monitor's link alone; replaced by each setup and closed when the loop
    // ends.
    private BluetoothGatt tachoGatt;
    // Characteristic the loop writes its probe to; chosen by tachoSetup.
    private BluetoothGattCharacteristic tachoWriteCh;
    // Notification text in the same <prefix:HEX> form as bleRx, cleared before each probe so
    // parseE168 only sees what arrived after that probe's write.
    private final StringBuilder tachoRx = new StringBuilder();
    // Monitor and counter used only by tachoSetup: its callbacks increment tachoSetupFlag and
    // notify, and tachoWait returns once the counter has changed.
    private final Object tachoSetupGate = new Object();
    private volatile int tachoSetupFlag = 0;

    // Takes the last <e168d1a6: entry in the buffer, so the newest reply wins, and parses only the
    // two characters after the colon as hex. Example: "<e168d1a6:81>" gives e - c = 3 and returns
    // 0x81 = 129; "<e168d1a6:8102>" also returns 0x81; "<e168d1a6:8>" has e - c = 2 and returns
    // null, as do a missing entry and a non-hex pair.
    private Integer parseE168(String s) { // <e168d1a6:81> -> 0x81
        int i = s.lastIndexOf("<e168d1a6:");
        if (i < 0) return null;
        int c = s.indexOf(':', i), e = s.indexOf('>', c);
        if (c < 0 || e < 0 || e - c < 3) return null;
        try { return Integer.parseInt(s.substring(c + 1, c + 3), 16); } catch (Exception x) { return null; }
    }

    // Strips every non-hex character first, so "01 0A", "01:0a" and "010A" all give {0x01, 0x0A};
    // with an odd digit count the last digit is ignored, and null gives an empty array.
    private static byte[] hexToBytes(String s) {
        if (s == null) return new byte[0];
        s = s.replaceAll("[^0-9A-Fa-f]", "");
        byte[] o = new byte[s.length() / 2];
        for (int i = 0; i < o.length; i++)
            o[i] = (byte) Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);
        return o;
    }

    // Results of the current listDevices call keyed by MAC; paired devices are added first and the
    // scan receiver only adds MACs not yet present, so a paired device seen again in the scan
    // keeps paired=true.
    private final Map<String, JSObject> found = new HashMap<>();
    // Receiver of the latest scan; doList's delayed task unregisters its own copy rather than this
    // field.
    private BroadcastReceiver scanReceiver;

    // getDefaultAdapter returns null on a device without Bluetooth, which every caller checks
    // before use.
    private BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    // The BLUETOOTH_CONNECT and BLUETOOTH_SCAN permissions of the bt alias are runtime permissions
    // only from VERSION_CODES.S on, so earlier versions go straight to the listing.
    private boolean needsRuntimePerms() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    // ---- listDevices: sparowane + aktywny skan ----
    @PluginMethod
    public void listDevices(PluginCall call) {
        // Capacitor asks the user and then calls permsForList with this same call, which stays
        // pending meanwhile.
        if (needsRuntimePerms() && getPermissionState("bt") != PermissionState.GRANTED) {
            requestPermissionForAlias("bt", call, "permsForList");
            return;
        }
        doList(call);
    }

    @PermissionCallback
    private void permsForList(PluginCall call) {
        // Checked again because the user may have declined the request.
        if (getPermissionState("bt") == PermissionState.GRANTED) {
            doList(call);
        } else {
            call.reject("Brak zgody na Bluetooth — nadaj uprawnienie w ustawieniach aplikacji.");
        }
    }

    // Rejects when Bluetooth is missing or off; otherwise the call resolves only after the fixed 8
    // s discovery window below.
    private void doList(PluginCall call) {
        BluetoothAdapter a = adapter();
        if (a == null) { call.reject("Ten telefon nie ma Bluetooth."); return; }
        if (!a.isEnabled()) { call.reject("Włącz Bluetooth w telefonie."); return; }

        // Cleared per call so devices from an earlier listing are not reported again unless seen
        // now.
        found.clear();
        // sparowane
        Set<BluetoothDevice> bonded = a.getBondedDevices();
        if (bonded != null) {
            for (BluetoothDevice d : bonded) {
                JSObject o = new JSObject();
                o.put("mac", d.getAddress());
                // getName can be null for devices without a known name, so an empty string is
                // stored instead.
                o.put("name", d.getName() != null ? d.getName() : "");
                o.put("paired", true);
                found.put(d.getAddress(), o);
            }
        }
        Context ctx = getContext();
        // Registered without a handler, so broadcasts arrive on the main thread, the same one that
        // runs the delayed task reading found.
        scanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Skips MACs already present, which keeps paired entries and drops repeated
                    // scan reports of the same device.
                    if (d != null && !found.containsKey(d.getAddress())) {
                        JSObject o = new JSObject();
                        o.put("mac", d.getAddress());
                        o.put("name", d.getName() != null ? d.getName() : "");
                        o.put("paired", false);
                        found.put(d.getAddress(), o);
                    }
                }
            }
        };
        ctx.registerReceiver(scanReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        a.startDiscovery();

        // Copied into a local so the delayed task unregisters the receiver registered by this
        // call, even if a later listDevices has replaced the field in the meantime.
        BroadcastReceiver receiver = scanReceiver;
        // After 8 s discovery is cancelled and the receiver removed, each ignoring errors such as
        // an already finished discovery, and all collected devices are returned as the devices
        // array.
        new Handler(ctx.getMainLooper()).postDelayed(() -> {
            try { a.cancelDiscovery(); } catch (Exception ignored) {}
            try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
            JSArray arr = new JSArray();
            for (JSObject o : found.values()) arr.put(o);
            JSObject res = new JSObject();
            res.put("devices", arr);
            call.resolve(res);
        }, 8000);
    }

    // ============ ITS — surowe ramki ============
    // Ramka: [0xEE][itsId][len][id][trtp][FF][FF][dane...][cks]
    // cks = suma 8-bit wszystkich bajtów ramki PRZED sumą.

    private void itsSend(int id, int trtp, byte[] dane) throws IOException {
        // Builds the frame around itsId and writes it to socket in one write. Example: id 0x08,
        // trtp 0x01, no data and itsId 0xA0 give EE A0 00 08 01 FF FF and the checksum
        // (0xEE+0xA0+0x00+0x08+0x01+0xFF+0xFF) & 0xFF = 917 & 0xFF = 0x95, an 8-byte frame.
        int len = dane == null ? 0 : dane.length;
        byte[] f = new byte[7 + len + 1];
        f[0] = (byte) 0xEE; f[1] = (byte) itsId; f[2] = (byte) len;
        f[3] = (byte) id; f[4] = (byte) trtp; f[5] = (byte) 0xFF; f[6] = (byte) 0xFF;
        if (len > 0) System.arraycopy(dane, 0, f, 7, len);
        int s = 0;
        for (int i = 0; i < f.length - 1; i++) s = (s + (f[i] & 0xFF)) & 0xFF;
        f[f.length - 1] = (byte) s;
        // Requires socket to be set; callers check it before starting their threads.
        OutputStream os = socket.getOutputStream();
        os.write(f); os.flush();
    }

    // Blocks until exactly n bytes are read, reading no more than available() reports; when
    // nothing is buffered it sleeps 40 ms and throws "timeout odbioru ITS" once the absolute
    // deadline has passed. A read of -1 ends with EOF. Callers pass one deadline to successive
    // reads, so it bounds a whole exchange.
    private byte[] itsReadExact(InputStream in, int n, long deadline) throws IOException, InterruptedException {
        byte[] b = new byte[n];
        int got = 0;
        while (got < n) {
            int avail = in.available();
            if (avail > 0) {
                int r = in.read(b, got, Math.min(avail, n - got));
                if (r < 0) throw new IOException("EOF");
                got += r;
            } else {
                if (System.currentTimeMillis() > deadline) throw new IOException("timeout odbioru ITS");
                Thread.sleep(40);
            }
        }
        return b;
    }

    /** Czyta 1 ramkę; zwraca tablicę [id,trtp,tid,sid,dane...] (bez nagłówka i sumy) */
    private byte[] itsRead(long deadline) throws IOException, InterruptedException {
        // The 3-byte header [start][src][len] is read first because len fixes how much follows:
        // len + 5 bytes cover id, trtp, the two bytes after trtp, the data and the checksum.
        // Example: len 2 reads 7 more bytes and returns 6.
        InputStream in = socket.getInputStream();
        byte[] head = itsReadExact(in, 3, deadline);
        int dlen = head[2] & 0xFF;
        byte[] body = itsReadExact(in, dlen + 5, deadline); // [id][trtp][tid][sid][dane...][cks]
        // The sum runs over every header and body byte except the last, the same way itsSend
        // computes it; a mismatch throws so the caller treats the frame as an error.
        int s = 0;
        for (byte x : head) s = (s + (x & 0xFF)) & 0xFF;
        for (int i = 0; i < body.length - 1; i++) s = (s + (body[i] & 0xFF)) & 0xFF;
        if ((s & 0xFF) != (body[body.length - 1] & 0xFF)) throw new IOException("zła suma kontrolna ITS");
        // Returned layout: index 0 id, 1 trtp, 2 and 3 the two bytes after trtp, data from 4;
        // every reader in this class relies on that offset.
        byte[] out = new byte[body.length - 1]; // id, trtp, tid, sid, dane...
        System.arraycopy(body, 0, out, 0, out.length);
        return out;
    }

    // Stops at the array end, so a length past it is clipped rather than throwing; hex(f, 4,
    // f.length - 4) gives the data part of a frame from itsRead.
    private static String hex(byte[] b, int from, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + len && i < b.length; i++) sb.append(String.format("%02X", b[i]));
        return sb.toString();
    }

    @PluginMethod
    public void connect(PluginCall call) {
        String mac = call.getString("mac", "");
        if (mac == null || mac.isEmpty()) { call.reject("Brak adresu MAC."); return; }
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { call.reject("Bluetooth wyłączony."); return; }
        // getBoolean returns a Boolean, and comparing with TRUE treats a null as false.
        final boolean fresh = Boolean.TRUE.equals(call.getBoolean("fresh", false));

        // Pairing may wait up to 120 s and the channel search chains many blocking connects, so
        // all work runs on a new thread that resolves or rejects the call itself.
        new Thread(() -> {
            try {
                if (fresh) { // usuń stare powiązanie — na żądanie
                    try {
                        BluetoothDevice bd0 = a.getRemoteDevice(mac);
                        if (bd0.getBondState() != BluetoothDevice.BOND_NONE) {
                            // removeBond is called by reflection; the loop then checks every 300
                            // ms for up to 10 s until the state is BOND_NONE, and any failure here
                            // is ignored so pairing still proceeds.
                            bd0.getClass().getMethod("removeBond").invoke(bd0);
                            long d0 = System.currentTimeMillis() + 10000;
                            while (bd0.getBondState() != BluetoothDevice.BOND_NONE
                                    && System.currentTimeMillis() < d0) Thread.sleep(300);
                        }
                    } catch (Exception ignored) {}
                }
                // Discovery is cancelled before bonding and before each socket connect because an
                // ongoing discovery slows RFCOMM connects.
                try { a.cancelDiscovery(); } catch (Exception ignored) {}
                BluetoothDevice bd = a.getRemoteDevice(mac);
                if (bd.getBondState() != BluetoothDevice.BOND_BONDED) {
                    boolean initiated;
                    // createBond throws SecurityException without the Bluetooth permission; that
                    // case gets its own message.
                    try { initiated = bd.createBond(); }
                    catch (SecurityException se) { call.reject("Brak uprawnienia Bluetooth (Urządzenia w pobliżu) — włącz w ustawieniach aplikacji i spróbuj ponownie."); return; }
                    // Tacho nie wszedł w parowanie → nie czekaj, uprzedź użytkownika
                    if (!initiated && bd.getBondState() == BluetoothDevice.BOND_NONE) {
                        call.reject("Nie udało się rozpocząć parowania. Sprawdź: 1) na TACHOGRAFIE włączony interfejs ITS/Bluetooth (menu tacho), 2) karta kierowcy w slocie, 3) zapłon włączony — i spróbuj ponownie.");
                        return;
                    }
                    // Checks the bond state every 500 ms until bonded or the 120 s limit is
                    // reached.
                    long deadline = System.currentTimeMillis() + 120000; // czekaj długo — kod potwierdzany na obu ekranach
                    while (bd.getBondState() != BluetoothDevice.BOND_BONDED && System.currentTimeMillis() < deadline)
                        Thread.sleep(500);
                    if (bd.getBondState() != BluetoothDevice.BOND_BONDED) {
                        call.reject("Parowanie nieukończone. Na TACHOGRAFIE: menu → kierowca 1 → Bluetooth → parowanie („please connect”), DOPIERO potem Połącz. 6-cyfrowy kod pojawia się na OBU ekranach — potwierdź na obu.");
                        return;
                    }
                    Thread.sleep(800);
                }

                // A socket from an earlier connect to another tachograph is closed, so the search
                // below opens a channel to this one.
                if (socket != null && !mac.equalsIgnoreCase(socket.getRemoteDevice().getAddress())) {
                    try { socket.close(); } catch (IOException ignored) {}
                    socket = null;
                }
                // Wiele strategii: UUID (cache + SDP), kanał RFCOMM przez refleksję, nasłuch; secure+insecure
                StringBuilder tried = new StringBuilder();
                List<UUID> uuids = new ArrayList<>();
                try { // UUID z cache po parowaniu
                    ParcelUuid[] ps = bd.getUuids();
                    if (ps != null) for (ParcelUuid p : ps) { uuids.add(p.getUuid()); tried.append("cache=").append(p.toString()).append("; "); }
                } catch (Exception ignored) {}
                // Only records the empty or all-zero case in the log; zero UUIDs are filtered out
                // later when candidates are built.
                if (uuids.isEmpty() || (uuids.size() == 1 && uuids.get(0).getMostSignificantBits() == 0 && uuids.get(0).getLeastSignificantBits() == 0))
                    tried.append("cache=puste/zera; ");
                // świeży SDP
                try {
                    // Requests a fresh SDP query via fetchUuidsWithSdp, called by reflection, and
                    // waits up to 12 s for an ACTION_UUID broadcast for this MAC; done under lk is
                    // the hand-off between the receiver and this thread.
                    List<UUID> sdp = new ArrayList<>();
                    final Object lk = new Object();
                    final boolean[] done = {false};
                    BroadcastReceiver r = new BroadcastReceiver() {
                        public void onReceive(Context c, Intent i) {
                            if (!BluetoothDevice.ACTION_UUID.equals(i.getAction())) return;
                            BluetoothDevice d2 = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // Broadcasts for other devices are ignored so only this tachograph's
                            // service list ends the wait.
                            if (d2 == null || !mac.equalsIgnoreCase(d2.getAddress())) return;
                            Parcelable[] pp = i.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
                            if (pp != null) for (Parcelable p : pp) if (p instanceof ParcelUuid) sdp.add(((ParcelUuid) p).getUuid());
                            synchronized (lk) { done[0] = true; lk.notifyAll(); }
                        }
                    };
                    getContext().registerReceiver(r, new IntentFilter(BluetoothDevice.ACTION_UUID));
                    boolean sdpStart = false;
                    try { sdpStart = (boolean) bd.getClass().getMethod("fetchUuidsWithSdp").invoke(bd); }
                    catch (Exception ignored) {}
                    tried.append("sdp.start=").append(sdpStart).append("; ");
                    // Waits in 500 ms steps; a broadcast that already set done[0] before the wait
                    // ends it at once.
                    synchronized (lk) { long dl = System.currentTimeMillis() + 12000; while (!done[0] && System.currentTimeMillis() < dl) lk.wait(500); }
                    try { getContext().unregisterReceiver(r); } catch (Exception ignored) {}
                    // SDP results go to the front so they are tried before cached UUIDs; since
                    // each is inserted at index 0 their order ends up reversed, and UUIDs already
                    // in the list keep their place.
                    if (sdp.isEmpty()) tried.append("sdp=BRAK USŁUG (tacho nic nie wystawia); ");
                    else for (UUID u : sdp) { tried.append("sdp=").append(u.toString()).append("; "); if (!uuids.contains(u)) uuids.add(0, u); }
                } catch (Exception e) { tried.append("sdp.err=").append(e.getMessage()).append("; "); }

                // Candidates are every non-zero UUID in list order, with SPP_UUID appended last if
                // absent; each is tried secure, then insecure, so n candidates make up to 2n
                // connect attempts before the fallbacks.
                List<UUID> cand = new ArrayList<>();
                for (UUID u : uuids) if (u.getMostSignificantBits() != 0 || u.getLeastSignificantBits() != 0) cand.add(u);
                if (!cand.contains(SPP_UUID)) cand.add(SPP_UUID);
                Exception lastErr = null;
                for (UUID u : cand) {
                    // These loops, like the two fallbacks below, run only while socket is null. A
                    // socket still set from an earlier connect to the same tachograph skips all
                    // three strategies and only has to pass the isConnected check further down.
                    for (int m = 0; m < 2 && socket == null; m++) {
                        try { a.cancelDiscovery(); } catch (Exception ignored) {}
                        BluetoothSocket s = null;
                        try {
                            s = (m == 0) ? bd.createRfcommSocketToServiceRecord(u)
                                        : bd.createInsecureRfcommSocketToServiceRecord(u);
                            s.connect(); socket = s;
                            tried.append("OK sdp/").append(m == 0 ? "sec " : "insec ");
                        } catch (Exception e) {
                            lastErr = e;
                            tried.append("x sdp/").append(m == 0 ? "sec:" : "insec:").append(e.getMessage()).append("; ");
                            // A failed socket is closed so it cannot hold the channel for the next
                            // attempt.
                            if (s != null) try { s.close(); } catch (Exception ig) {}
                        }
                    }
                    if (socket != null) break;
                }
                // Tries RFCOMM channels 1 to 3, each secure then insecure, which is up to six
                // connects.
                if (socket == null) { // refleksja po numerze kanału
                    for (int ch = 1; ch <= 3 && socket == null; ch++)
                        for (int m = 0; m < 2 && socket == null; m++) {
                            BluetoothSocket s = null;
                            try {
                                s = (BluetoothSocket) bd.getClass()
                                        .getMethod(m == 0 ? "createRfcommSocket" : "createInsecureRfcommSocket", int.class)
                                        .invoke(bd, ch);
                                try { a.cancelDiscovery(); } catch (Exception ignored) {}
                                s.connect(); socket = s;
                                tried.append("OK refl/").append(m == 0 ? "sec ch" : "insec ch").append(ch).append(" ");
                            } catch (Exception e) {
                                lastErr = e;
                                // Method.invoke wraps the called method's failure in
                                // InvocationTargetException, so the message is taken from its
                                // cause.
                                Throwable cause = e.getCause() != null ? e.getCause() : e;
                                tried.append("x refl/").append(m == 0 ? "sec ch" : "insec ch").append(ch).append(":").append(cause.getMessage()).append("; ");
                                if (s != null) try { s.close(); } catch (Exception ig) {}
                            }
                        }
                }
                // Opens a server socket under SPP_UUID and waits 25 s for an incoming connection;
                // one from a different MAC is closed and counts as no channel, and the server
                // socket is closed in finally on every route.
                if (socket == null) { // pasywnie: tacho łączy się do nas (listen)
                    BluetoothServerSocket srv = null;
                    try {
                        srv = a.listenUsingRfcommWithServiceRecord("ITS", SPP_UUID);
                        tried.append("listen 25s… ");
                        BluetoothSocket in = srv.accept(25000);
                        if (in != null && in.getRemoteDevice() != null && mac.equalsIgnoreCase(in.getRemoteDevice().getAddress())) {
                            socket = in; tried.append("OK listen ");
                        } else { if (in != null) try { in.close(); } catch (Exception ignored) {} }
                    } catch (Exception e) { lastErr = e; tried.append("x listen:").append(e.getMessage()).append("; "); }
                    finally { if (srv != null) try { srv.close(); } catch (Exception ignored) {} }
                }
                // The reject text starts with KANAL| and carries the whole attempt log plus the
                // last error, so JS can show every strategy tried.
                if (socket == null || !socket.isConnected()) {
                    call.reject("KANAL|" + tried + "|last=" + (lastErr != null ? lastErr.getMessage() : "brak")); return;
                }

                JSObject res = new JSObject();
                res.put("connected", true);
                res.put("mac", mac);
                res.put("name", bd.getName() != null ? bd.getName() : "");
                // The attempt log also goes back on success, showing which strategy opened the
                // channel.
                res.put("channelDiag", tried.toString());

                // sonda ITS: żądanie id=0x08, trtp=0x01
                itsId = 0xA0;
                // Probe after the channel opens: itsId is reset to 0xA0, id 0x08 trtp 0x01 is
                // sent, and frames are read for up to 8 s until a PIN request, a data reply or an
                // unavailable reply ends the loop. Probe errors never reject connect; they come
                // back as itsError with needPin false next to connected true.
                StringBuilder dbg = new StringBuilder();
                try {
                    itsSend(0x08, 0x01, null);
                    long dl = System.currentTimeMillis() + 8000;
                    boolean hasPin = false;
                    while (System.currentTimeMillis() < dl) {
                        byte[] f = itsRead(dl);
                        int id = f[0] & 0xFF, trtp = f[1] & 0xFF;
                        dbg.append(String.format("rx sid=%02X trtp=%02X len=%d; ", id, trtp, f.length - 4));
                        // An ID assignment changes the source byte of later frames and the loop
                        // keeps reading; a 0x0B frame whose second data byte is 0x78 also keeps it
                        // waiting, and frames with other ids are only logged.
                        if (id == 0x02 && f.length >= 5) { itsId = f[4] & 0xFF; continue; }   // przypisanie ID
                        if (id == 0x01) { hasPin = true; break; }                             // tachograf żąda PIN-u
                        // Data reply: the data bytes as hex and its trtp as trep are returned with
                        // the connect result.
                        if (id == 0x09) { res.put("dataHex", hex(f, 4, f.length - 4)); res.put("trep", trtp); break; }
                        if (id == 0x0B && f.length >= 6 && (f[5] & 0xFF) == 0x78) continue;
                        if (id == 0x0A) { res.put("unavailable", trtp); break; }
                    }
                    res.put("needPin", hasPin);
                } catch (Exception e) { res.put("needPin", false); res.put("itsError", e.getMessage()); }
                res.put("itsDiag", dbg.toString());
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Połączenie z tachografem nieudane: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Autoryzacja PIN (id=0x03, trtp=0xFF, dane = 4 cyfry PIN-u).
     * Potwierdzenie: ramka id=0x04, bajt danych != 0 = TAK.
     */
    @PluginMethod
    public void sendPin(PluginCall call) {
        String pin = call.getString("pin", "");
        if (pin == null || !pin.matches("\\d{4}")) { call.reject("PIN musi mieć dokładnie 4 cyfry."); return; }
        if (socket == null || !socket.isConnected()) { call.reject("Brak połączenia z tachografem."); return; }
        new Thread(() -> {
            try {
                // Each digit is sent as its numeric value, not its ASCII code: "1234" goes out as
                // 01 02 03 04.
                byte[] dane = new byte[4];
                for (int i = 0; i < 4; i++) dane[i] = (byte) (pin.charAt(i) - '0'); // cyfry jako wartości 0–9
                itsSend(0x03, 0xFF, dane);                                  // autoryzacja PIN
                // itsRead throws once this deadline passes, so a silent tachograph usually ends in
                // the catch with the read timeout message; the explicit timeout reject is reached
                // only when time runs out between frames. Frames other than 0x02 and 0x04 are
                // skipped.
                long dl = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < dl) {
                    byte[] f = itsRead(dl);
                    int id = f[0] & 0xFF;
                    if (id == 0x02 && f.length >= 5) { itsId = f[4] & 0xFF; continue; } // przypisanie ID
                    if (id == 0x04 && f.length >= 5) {
                        JSObject res = new JSObject();
                        res.put("paired", (f[4] & 0xFF) != 0);
                        call.resolve(res);
                        return;
                    }
                }
                call.reject("Tachograf nie potwierdził PIN-u (timeout).");
            } catch (Exception e) {
                call.reject("Błąd autoryzacji PIN: " + e.getMessage());
            }
        }).start();
    }

    /** Odczyt danych ITS dla podanego trtp (domyślnie 0x01). Zwraca hex. */
    @PluginMethod
    public void readData(PluginCall call) {
        // The requested trtp, 0x01 when JS passes none; it is also compared with the trtp echoed
        // in a 0x0A reply.
        int trtp = call.getInt("trtp", 0x01);
        if (socket == null || !socket.isConnected()) { call.reject("Brak połączenia z tachografem."); return; }
        new Thread(() -> {
            try {
                itsSend(0x08, trtp, null);                                 // żądanie danych
                // Collects data frames (id 0x09) for up to 15 s and appends their data hex in
                // arrival order.
                long dl = System.currentTimeMillis() + 15000;
                StringBuilder data = new StringBuilder();
                int trep = -1;
                while (System.currentTimeMillis() < dl) {
                    byte[] f = itsRead(dl);
                    // Bytes 2 and 3 act as segment number and segment count: the loop stops when
                    // byte 2 is 0xFF or reaches byte 3. Example: segments marked 1/3, 2/3, 3/3
                    // stop after the third with all three data parts joined.
                    int id = f[0] & 0xFF, last = f[2] & 0xFF, total = f[3] & 0xFF;
                    if (id == 0x02 && f.length >= 5) { itsId = f[4] & 0xFF; continue; } // ponowne przypisanie ID
                    // The tachograph wants a PIN first; JS is expected to call sendPin and retry.
                    if (id == 0x01) { call.reject("PIN_REQUIRED"); return; }    // najpierw autoryzacja PIN
                    if (id == 0x0B && f.length >= 6 && (f[5] & 0xFF) == 0x78) continue; // czekaj dalej
                    // PERSONAL_NOT_SHARED only when the 0x0A reply echoes the requested trtp and
                    // its second data byte is 0x11; every other 0x0A becomes NO_DATA.
                    if (id == 0x0A) { call.reject(((f[1] & 0xFF) == trtp && f.length >= 6 && (f[5] & 0xFF) == 0x11) ? "PERSONAL_NOT_SHARED" : "NO_DATA"); return; } // brak danych lub dane osobowe nieudostępnione
                    if (id != 0x09) continue;
                    // trep holds the trtp of the latest data frame; it stays -1 when none arrived.
                    trep = f[1] & 0xFF;
                    data.append(hex(f, 4, f.length - 4));
                    if (last == 0xFF || last >= total) break;
                }
                if (trep < 0) { call.reject("Tachograf nie odpowiedział danymi (timeout)."); return; }
                JSObject res = new JSObject();
                res.put("trep", trep);
                res.put("hex", data.toString());
                call.resolve(res);
            } catch (Exception e) {
                call.reject("Błąd odczytu ITS: " + e.getMessage());
            }
        }).start();
    }

    /** Tryb kalibracji: odczyt dnia jeszcze niedostępny, zawsze odrzuca. */
    @PluginMethod
    public void readDay(PluginCall call) {
        // The link is checked first so the message tells "not connected" apart from the fixed
        // rejection below.
        if (socket == null || !socket.isConnected()) { call.reject("Najpierw połącz z tachografem (connect)."); return; }
        call.reject("Odczyt ITS w kalibracji — połączenie działa, parser ramek zostanie dostrojony na realnym tachografie.");
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Close errors are ignored; after this sendPin, readData and readDay reject until the next
        // connect.
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        socket = null;
        JSObject res = new JSObject();
        res.put("ok", true);
        call.resolve(res);
    }

    // ===================== BLE =====================

    private static String shortU(String u) { return u != null && u.length() >= 8 ? u.substring(0, 8) : String.valueOf(u); }

    /**
     * Buduje ramkę ITS: [start][src][len][id][trtp][FF][FF][dane…][suma].
     * suma = suma 8-bit wszystkich poprzednich bajtów ramki.
     */
    private static byte[] itsFrame(int start, int src, int id, int trtp, byte[] dane) {
        // Same layout and checksum as itsSend, but with the start and source bytes passed in and
        // the bytes returned instead of written. itsFrame(0xEE, 0xA0, 0x08, 0x01, null) gives the
        // same 8 bytes as the connect probe, ending in 0x95.
        int len = dane == null ? 0 : dane.length;
        byte[] f = new byte[7 + len + 1];
        f[0] = (byte) start; f[1] = (byte) src; f[2] = (byte) len;
        f[3] = (byte) id; f[4] = (byte) trtp; f[5] = (byte) 0xFF; f[6] = (byte) 0xFF;
        if (len > 0) System.arraycopy(dane, 0, f, 7, len);
        int s = 0;
        for (int i = 0; i < f.length - 1; i++) s = (s + (f[i] & 0xFF)) & 0xFF;
        f[f.length - 1] = (byte) s;
        return f;
    }

    /** czeka na sygnał z gate’a (counter zwiększany w callbackach); true jeśli ruszył */
    private boolean waitGate(final Object gate, final int[] flag, long timeoutMs) {
        // Records the counter on entry and waits in 200 ms steps until any callback increments it
        // or timeoutMs passes. Any signal ends the wait, not only the awaited one, so callers
        // check connected or discovered separately; the result is false on timeout or interrupt.
        synchronized (gate) {
            int start = flag[0];
            long dl = System.currentTimeMillis() + timeoutMs;
            while (flag[0] == start && System.currentTimeMillis() < dl) {
                try { gate.wait(200); } catch (InterruptedException e) { return false; }
            }
            return flag[0] != start;
        }
    }

    /** sprzątanie po nieudanym BLE + raport (przebieg z rep i odebrane bajty) */
    private void finishFail(BluetoothGatt g, PluginCall call, StringBuilder rep, String why) {
        // The notification text is taken before closing so bytes that arrived during setup still
        // appear in the report; gatt is cleared so blePoll reports the bridge as closed.
        String rx; synchronized (bleRx) { rx = bleRx.toString(); }
        try { if (g != null) g.close(); } catch (Exception ignored) {}
        gatt = null;
        call.reject("BLE|" + rep + "|last=" + why + (rx.isEmpty() ? "" : " rx=" + rx));
    }

    @PluginMethod
    public void connectBle(PluginCall call) {
        String mac = call.getString("mac", "");
        if (mac == null || mac.isEmpty()) { call.reject("Brak adresu MAC."); return; }
        BluetoothAdapter ad = adapter();
        if (ad == null || !ad.isEnabled()) { call.reject("Bluetooth wyłączony."); return; }
        BluetoothDevice bd = ad.getRemoteDevice(mac);
        // rep collects a trace of every callback, service and characteristic, returned in
        // channelDiag on success or inside the BLE| reject on failure.
        final StringBuilder rep = new StringBuilder();

        // Shared with the callback: each callback increments flag under gate so the worker thread
        // can wait for the next event, and the boolean arrays carry the connection and discovery
        // results back.
        final Object gate = new Object();
        final int[] flag = {0};
        final boolean[] connected = {false};
        final boolean[] discovered = {false};

        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            void sig() { synchronized (gate) { flag[0]++; gate.notifyAll(); } }

            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                rep.append("conn=").append(status).append("/").append(newState).append("; ");
                // Holds the latest state, so a drop during subscription or probing stops the loops
                // below.
                connected[0] = (newState == BluetoothProfile.STATE_CONNECTED);
                sig();
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                rep.append("mtu=").append(mtu).append("; "); sig();
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                rep.append("disc=").append(status).append("; ");
                discovered[0] = (status == BluetoothGatt.GATT_SUCCESS);
                sig();
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                rep.append("sub=").append(status).append("; "); sig();
            }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                rep.append("wr=").append(status).append("; "); sig();
            }
            // Depending on platform version, either the overload with the value array or the one
            // that reads c.getValue() is called; both feed rx, so notifications are captured
            // either way.
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { rx(c, v); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { rx(c, c.getValue()); }
            void rx(BluetoothGattCharacteristic c, byte[] v) {
                if (v == null || v.length == 0) return;
                synchronized (bleRx) {
                    // Appends <first 8 UUID chars:HEX>; for example bytes 01 A2 on a
                    // characteristic whose UUID starts e168d1a6 give <e168d1a6:01A2>, and shortU
                    // keeps a UUID shorter than 8 chars whole.
                    bleRx.append("<").append(shortU(c.getUuid().toString())).append(":");
                    for (byte b : v) bleRx.append(String.format("%02X", b));
                    bleRx.append(">");
                }
            }
        };

        new Thread(() -> {
            // The log starts empty for each session so the result only shows this session's
            // traffic.
            synchronized (bleRx) { bleRx.setLength(0); }
            // A session still open from an earlier call is closed before this one replaces it.
            try { if (gatt != null) gatt.close(); } catch (Exception ignored) {}
            BluetoothGatt g;
            try {
                // autoConnect false asks for a direct connection, and TRANSPORT_LE forces LE on
                // dual-mode devices.
                g = bd.connectGatt(getContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
            } catch (Exception e) { call.reject("BLE connect: " + e.getMessage()); return; }
            // Stored at once, so a following session or bleClose closes this client even while
            // setup is still running.
            gatt = g;
            try {
                // 1) połączenie
                if (!waitGate(gate, flag, 12000) || !connected[0]) { finishFail(g, call, rep, "brak połączenia"); return; }
                // After connecting: high connection priority, a 700 ms pause, an MTU request of
                // 185 whose callback is awaited up to 4 s only if the request was accepted, then
                // 300 ms more before discovery.
                try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Exception ignored) {}
                Thread.sleep(700);
                if (g.requestMtu(185)) waitGate(gate, flag, 4000);
                Thread.sleep(300);

                // 2) wykrywanie usług
                g.discoverServices();
                if (!waitGate(gate, flag, 12000) || !discovered[0]) { finishFail(g, call, rep, "brak wykrycia usług"); return; }

                // 3) usługa NIE-generic + legenda kanałów (zapamiętaj writes/notifies)
                List<BluetoothGattCharacteristic> notifies = new ArrayList<>();
                // Characteristics of non-generic services are logged with flags W (write), w
                // (write without response), N (notify), I (indicate) and R (read) and sorted into
                // notify and write lists; one characteristic can be in both.
                List<BluetoothGattCharacteristic> writes = new ArrayList<>();
                for (BluetoothGattService s : g.getServices()) {
                    String suuid = s.getUuid().toString();
                    if (suuid.startsWith("00001800") || suuid.startsWith("00001801")) continue; // generic
                    rep.append("SVC ").append(shortU(suuid)).append("[");
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        int p = c.getProperties();
                        StringBuilder ps = new StringBuilder();
                        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) ps.append("W");
                        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) ps.append("w");
                        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) ps.append("N");
                        if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) ps.append("I");
                        if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0) ps.append("R");
                        rep.append(shortU(c.getUuid().toString())).append(":").append(ps).append(" ");
                        if ((p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) notifies.add(c);
                        if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) writes.add(c);
                    }
                    rep.append("]; ");
                }

                // 4) subskrypcja wszystkich notify/indicate
                for (BluetoothGattCharacteristic c : notifies) {
                    if (!connected[0]) break;
                    g.setCharacteristicNotification(c, true);
                    BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                    if (d != null) {
                        // Notify is chosen when a characteristic supports both; each descriptor
                        // write is awaited up to 4 s because Android GATT runs one operation at a
                        // time.
                        d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        g.writeDescriptor(d);
                        waitGate(gate, flag, 4000);
                    }
                }
                // Counts notify or indicate characteristics found, even if a drop cut the
                // subscriptions short.
                rep.append("sub#=").append(notifies.size()).append("; ");

                // 5) sondy: każda wysyłana na wszystkie kanały zapisu
                Thread.sleep(6000);

                // Seven probes, labelled by znaczenie at the same index, each written to every
                // writable characteristic after a marker in bleRx, so replies can be read against
                // the marker before them. With 2 writable characteristics that is 14 writes and,
                // besides write waits of up to 1.5 s each, 6 + 14 × 0.9 + 2 = 20.6 s of fixed
                // sleeps.
                byte[][] skrypt = {
                    { 0x3E, 0x00 },                              // tester-present
                    { 0x10, 0x01 },                              // default session
                    { 0x10, 0x03 },                              // extended session
                    { 0x22, (byte)0xF1, (byte)0x90 },           // read VIN
                    { 0x02, 0x10, 0x03 },                        // lenSess
                    { 0x01, 0x05 },                              // echo
                    itsFrame(0xEE, 0xA0, 0x08, 0x01, null),     // ramka ITS
                };
                String[] znaczenie = { "tester", "sess1", "sess3", "vin", "lenSess", "echo", "its" };
                for (int k = 0; k < skrypt.length; k++) {
                    if (!connected[0]) { rep.append("rozłączony@probe; "); break; }
                    for (BluetoothGattCharacteristic c : writes) {
                        if (!connected[0]) break;
                        synchronized (bleRx) { bleRx.append("[").append(znaczenie[k]).append("->")
                                .append(shortU(c.getUuid().toString())).append("]"); } // znacznik wysłanej sondy
                        c.setValue(skrypt[k]);
                        // Characteristics that allow write without response get that type; the
                        // rest use the acknowledged default.
                        c.setWriteType((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        g.writeCharacteristic(c);
                        waitGate(gate, flag, 1500);
                        Thread.sleep(900);     // odstęp na odpowiedź
                    }
                }

                // 6) pokaż co przyszło na notify
                Thread.sleep(2000);
                // A snapshot only; bleRx keeps the text until the next session or blePoll.
                String rx; synchronized (bleRx) { rx = bleRx.toString(); }

                JSObject res = new JSObject();
                res.put("connected", true);
                // rx goes into channelDiag and, when not empty, also into dataHex; needPin is
                // always false on this path.
                res.put("channelDiag", "BLE " + rep + (rx.isEmpty() ? "rx=brak" : "rx=" + rx));
                res.put("needPin", false);
                if (!rx.isEmpty()) res.put("dataHex", rx);
                call.resolve(res);
            } catch (Exception e) {
                finishFail(g, call, rep, "wyjątek: " + e.getMessage());
            }
        }).start();
    }

    // === KEEP-OPEN BLE: połącz raz, trzymaj otwarte ===
    /** Połącz, wykryj usługi, subskrybuj notify i ZOSTAW połączenie otwarte. */
    @PluginMethod
    public void bleKeepOpen(PluginCall call) {
        String mac = call.getString("mac", "");
        if (mac == null || mac.isEmpty()) { call.reject("Brak adresu MAC."); return; }
        BluetoothAdapter ad = adapter();
        if (ad == null || !ad.isEnabled()) { call.reject("Bluetooth wyłączony."); return; }
        BluetoothDevice bd = ad.getRemoteDevice(mac);
        // Same connect, MTU and discovery steps as connectBle but without probes, and on success
        // the client stays in gatt for blePoll, bleWrite and bleClose.
        final StringBuilder rep = new StringBuilder();
        final Object gate = new Object();
        final int[] flag = {0};
        final boolean[] connected = {false};
        final boolean[] discovered = {false};
        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            void sig() { synchronized (gate) { flag[0]++; gate.notifyAll(); } }
            @Override public void onConnectionStateChange(BluetoothGatt g, int st, int ns) {
                connected[0] = (ns == BluetoothProfile.STATE_CONNECTED);
                // <DISC> marks a drop in the polled stream; the client itself is not closed, so
                // gatt stays set and blePoll still reports open.
                if (!connected[0]) { synchronized (bleRx) { bleRx.append("<DISC>"); } }  // znacznik rozłączenia
                sig();
            }
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) { rep.append("mtu=").append(mtu).append("; "); sig(); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int st) { discovered[0] = (st == BluetoothGatt.GATT_SUCCESS); sig(); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) { sig(); }
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) { sig(); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { rx(c, v); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { rx(c, c.getValue()); }
            void rx(BluetoothGattCharacteristic c, byte[] v) {
                if (v == null || v.length == 0) return;
                synchronized (bleRx) { bleRx.append("<").append(shortU(c.getUuid().toString())).append(":"); for (byte b : v) bleRx.append(String.format("%02X", b)); bleRx.append(">"); }
            }
        };
        new Thread(() -> {
            synchronized (bleRx) { bleRx.setLength(0); }
            // Emptied so bleWrite cannot reach characteristics of a previous session.
            bleChars.clear();
            try { if (gatt != null) gatt.close(); } catch (Exception ignored) {}
            BluetoothGatt g;
            try { g = bd.connectGatt(getContext(), false, callback, BluetoothDevice.TRANSPORT_LE); }
            catch (Exception e) { call.reject("BLE connect: " + e.getMessage()); return; }
            gatt = g;
            try {
                if (!waitGate(gate, flag, 12000) || !connected[0]) { finishFail(g, call, rep, "brak połączenia"); return; }
                try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Exception ignored) {}
                Thread.sleep(700);
                if (g.requestMtu(185)) waitGate(gate, flag, 4000);
                Thread.sleep(300);
                g.discoverServices();
                if (!waitGate(gate, flag, 12000) || !discovered[0]) { finishFail(g, call, rep, "brak wykrycia usług"); return; }
                // zbuduj mapę kanałów (uuid -> char) + listę do subskrypcji
                JSArray arr = new JSArray();
                List<BluetoothGattCharacteristic> toSub = new ArrayList<>();
                for (BluetoothGattService s : g.getServices()) {
                    String suuid = s.getUuid().toString();
                    if (suuid.startsWith("00001800") || suuid.startsWith("00001801")) continue;
                    for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                        int p = c.getProperties();
                        String su = shortU(c.getUuid().toString());
                        bleChars.put(su, c); bleChars.put(c.getUuid().toString(), c);
                        StringBuilder ps = new StringBuilder();
                        if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) ps.append("W"); if ((p & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) ps.append("w");
                        if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) ps.append("N"); if ((p & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) ps.append("I");
                        if ((p & BluetoothGattCharacteristic.PROPERTY_READ) != 0) ps.append("R");
                        // One entry per characteristic with its service prefix, its own prefix and
                        // the flag string, for JS to pick a channel for bleWrite.
                        JSObject ch = new JSObject(); ch.put("svc", shortU(suuid)); ch.put("uuid", su); ch.put("props", ps.toString());
                        arr.put(ch);
                        if ((p & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) toSub.add(c);
                    }
                }
                for (BluetoothGattCharacteristic c : toSub) {
                    if (!connected[0]) break;
                    g.setCharacteristicNotification(c, true);
                    BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                    if (d != null) { d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE); g.writeDescriptor(d); waitGate(gate, flag, 4000); }
                }
                // sub is the number of notify or indicate characteristics found.
                JSObject res = new JSObject(); res.put("connected", true); res.put("chars", arr); res.put("sub", toSub.size());
                call.resolve(res);
            } catch (Exception e) { finishFail(g, call, rep, "wyjątek: " + e.getMessage()); }
        }).start();
    }

    /** Zwraca SUROWE bajty z notify od ostatniego wywołania i czyści bufor */
    @PluginMethod
    public void blePoll(PluginCall call) {
        // Reads and clears in one locked step, so each notification text is returned by exactly
        // one poll.
        String rx; synchronized (bleRx) { rx = bleRx.toString(); bleRx.setLength(0); }
        JSObject res = new JSObject();
        res.put("rx", rx);
        res.put("open", gatt != null);
        call.resolve(res);
    }

    /** Wysyła bajty (hex) na charakterystykę (pełny uuid lub jego 8-znakowy skrót) */
    @PluginMethod
    public void bleWrite(PluginCall call) {
        // char may be a full UUID or its 8-character prefix; a value not found as given is retried
        // by its first 8 characters.
        String suuid = call.getString("char", "");
        String hex = call.getString("hex", "");
        BluetoothGatt g = gatt;
        if (g == null) { call.reject("Most nieotwarty (bleKeepOpen)."); return; }
        BluetoothGattCharacteristic c = suuid != null ? bleChars.get(suuid) : null;
        if (c == null && suuid != null) c = bleChars.get(shortU(suuid));
        if (c == null) { call.reject("Nieznany kanał: " + suuid); return; }
        try {
            // The hex goes through hexToBytes, so separators are allowed and an odd trailing digit
            // is dropped.
            c.setValue(hexToBytes(hex));
            c.setWriteType((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // ok is what writeCharacteristic returned, i.e. whether the write was started; its
            // outcome only arrives later in the session callback.
            boolean ok = g.writeCharacteristic(c);
            JSObject res = new JSObject(); res.put("ok", ok); call.resolve(res);
        } catch (Exception e) { call.reject("bleWrite: " + e.getMessage()); }
    }

    /** Start stałego monitora stanu. */
    @PluginMethod
    public void tachoStateStart(PluginCall call) {
        String mac = call.getString("mac", "");
        if (mac == null || mac.isEmpty()) { call.reject("Brak MAC."); return; }
        BluetoothAdapter ad = adapter();
        if (ad == null || !ad.isEnabled()) { call.reject("Bluetooth wyłączony."); return; }
        // A second start while running resolves with already true and leaves the running loop and
        // its MAC unchanged.
        if (tachoRun) { JSObject r = new JSObject(); r.put("ok", true); r.put("already", true); call.resolve(r); return; }
        // A loop that an earlier stop left running ends first and closes its link; only then do
        // the counter reset and the new loop start.
        tachoRun = true;
        Thread old = tachoThread;
        tachoThread = new Thread(() -> {
            try { if (old != null) old.join(); } catch (InterruptedException e) { return; }
            tachoReconnects = 0;
            tachoLoop(ad, mac);
        });
        tachoThread.start();
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    // Runs until tachoStateStop clears tachoRun. Each pass reconnects if needed (3 s back-off
    // after a failed setup), writes 0x01 to the e168d1a6 characteristic, waits 450 ms and parses
    // the reply, then sleeps 1.2 s. The state therefore refreshes about every 1.65 s plus write
    // time. A loop that a later start has replaced ends at its next check.
    private void tachoLoop(BluetoothAdapter ad, String mac) {
        while (tachoRun && tachoThread == Thread.currentThread()) {
            try {
                if (!tachoConnected) {
                    // After a failed setup the loop pauses 3 s before trying again.
                    if (!tachoSetup(ad, mac)) { Thread.sleep(3000); continue; }
                }
                // sonda e168: wyślij 01, poczekaj, odczytaj odpowiedź
                synchronized (tachoRx) { tachoRx.setLength(0); }
                // Both are set only by a successful setup, so this skips the probe until one has
                // happened.
                if (tachoWriteCh != null && tachoGatt != null) {
                    tachoWriteCh.setValue(new byte[]{0x01});
                    tachoWriteCh.setWriteType((tachoWriteCh.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                        ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                        : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    tachoGatt.writeCharacteristic(tachoWriteCh);
                    Thread.sleep(450);
                    String rx; synchronized (tachoRx) { rx = tachoRx.toString(); }
                    // null when no reply arrived within the 450 ms, which leaves state and time
                    // unchanged, so ageMs keeps growing while the tachograph is silent.
                    Integer st = parseE168(rx);
                    if (st != null) { tachoLastState = st; tachoLastStateAt = System.currentTimeMillis(); }
                }
                Thread.sleep(1200);
            } catch (InterruptedException e) { break; }
            catch (Exception e) { tachoConnected = false; try { Thread.sleep(1500); } catch (InterruptedException x) { break; } }
        }
        // Runs on every exit, whether stopped, replaced or interrupted; since start joins the old
        // thread, this close ends before a new loop begins its setup.
        try { if (tachoGatt != null) tachoGatt.close(); } catch (Exception ignored) {}
        tachoGatt = null; tachoConnected = false;
    }

    /** Nawiąż połączenie BLE do tacho, subskrybuj notify i znajdź kanał e168. Blokuje do zakończenia. */
    private boolean tachoSetup(BluetoothAdapter ad, String mac) {
        BluetoothDevice bd = ad.getRemoteDevice(mac);
        // up and disc are written by the callbacks; a later disconnect also clears tachoConnected,
        // which sends the loop back into setup.
        final boolean[] up = {false}; final boolean[] disc = {false};
        final BluetoothGattCallback callback = new BluetoothGattCallback() {
            void sig() { synchronized (tachoSetupGate) { tachoSetupFlag++; tachoSetupGate.notifyAll(); } }
            @Override public void onConnectionStateChange(BluetoothGatt g, int st, int ns) {
                if (ns == BluetoothProfile.STATE_CONNECTED) up[0] = true;
                else if (ns == BluetoothProfile.STATE_DISCONNECTED) { up[0] = false; tachoConnected = false; }
                sig();
            }
            // Starts service discovery itself and sends no signal, so the MTU wait ends with that
            // discovery's signal or after 4 s; discovery is then requested again below.
            @Override public void onMtuChanged(BluetoothGatt g, int mtu, int st) { g.discoverServices(); }
            @Override public void onServicesDiscovered(BluetoothGatt g, int st) { disc[0] = (st == BluetoothGatt.GATT_SUCCESS); sig(); }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int st) { sig(); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v) { tachoRxAppend(c, v); }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { tachoRxAppend(c, c.getValue()); }
            // Write results are not awaited; the loop relies on its 450 ms sleep instead.
            @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int st) {}
        };
        // The client from the previous setup is closed before a new one replaces it.
        try { if (tachoGatt != null) tachoGatt.close(); } catch (Exception ignored) {}
        BluetoothGatt g;
        try { g = bd.connectGatt(getContext(), false, callback, BluetoothDevice.TRANSPORT_LE); }
        catch (Exception e) { return false; }
        tachoGatt = g;
        try {
            // On any failed step the client is closed and false returned, so the loop waits 3 s
            // and calls setup again.
            if (!tachoWait(12000) || !up[0]) { g.close(); return false; }
            try { g.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); } catch (Exception ignored) {}
            Thread.sleep(600);
            if (g.requestMtu(185)) tachoWait(4000);
            Thread.sleep(250);
            g.discoverServices();
            if (!tachoWait(12000) || !disc[0]) { g.close(); return false; }
            BluetoothGattCharacteristic wr = null;
            // Subscribes every notify or indicate characteristic of non-generic services, waiting
            // up to 3 s per descriptor, and takes the first characteristic whose UUID starts
            // e168d1a6 as the probe target, whatever its properties.
            for (BluetoothGattService s : g.getServices()) {
                String suuid = s.getUuid().toString();
                if (suuid.startsWith("00001800") || suuid.startsWith("00001801")) continue;
                for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                    if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                        g.setCharacteristicNotification(c, true);
                        BluetoothGattDescriptor d = c.getDescriptor(CCCD);
                        if (d != null) {
                            d.setValue((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            g.writeDescriptor(d);
                            tachoWait(3000);
                        }
                    }
                    if (wr == null && "e168d1a6".equalsIgnoreCase(shortU(c.getUuid().toString()))) wr = c;
                }
            }
            // Without that characteristic the monitor cannot read state, so the connection counts
            // as failed.
            if (wr == null) { g.close(); return false; }
            tachoWriteCh = wr;
            tachoConnected = true; tachoReconnects++;
            return true;
        } catch (Exception e) { try { g.close(); } catch (Exception ig) {} return false; }
    }

    // Uses the same <prefix:HEX> form as the diagnostic buffer, which is what parseE168 searches
    // for.
    private void tachoRxAppend(BluetoothGattCharacteristic c, byte[] v) {
        if (v == null || v.length == 0) return;
        synchronized (tachoRx) { tachoRx.append("<").append(shortU(c.getUuid().toString())).append(":"); for (byte b : v) tachoRx.append(String.format("%02X", b)); tachoRx.append(">"); }
    }

    // Same counter-change wait as waitGate, but on the monitor's shared gate and counter.
    private boolean tachoWait(long ms) {
        synchronized (tachoSetupGate) {
            int f = tachoSetupFlag; long dl = System.currentTimeMillis() + ms;
            while (tachoSetupFlag == f && System.currentTimeMillis() < dl) {
                try { tachoSetupGate.wait(200); } catch (InterruptedException e) { return false; }
            }
            return tachoSetupFlag != f;
        }
    }

    /** Ostatni znany stan (instant). age w ms. */
    @PluginMethod
    public void tachoStateGet(PluginCall call) {
        // Reads only fields the loop maintains, so it answers at once without Bluetooth traffic.
        JSObject r = new JSObject();
        r.put("state", tachoLastState);
        r.put("ageMs", tachoLastStateAt > 0 ? System.currentTimeMillis() - tachoLastStateAt : -1);
        r.put("connected", tachoConnected);
        r.put("reconnects", tachoReconnects);
        call.resolve(r);
    }

    /** Stop monitora (pętla zamyka połączenie po zakończeniu). */
    @PluginMethod
    public void tachoStateStop(PluginCall call) {
        // Only clears the flag; the loop sees it at its next check, which can take a full pass or,
        // during setup, the setup's waits of 12 s and more, after which it closes the link.
        tachoRun = false;
        JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
    }

    @PluginMethod
    public void bleClose(PluginCall call) {
        // Ends the diagnostic session only; the monitor's link in tachoGatt stays open.
        try { if (gatt != null) gatt.close(); } catch (Exception ignored) {}
        gatt = null; bleChars.clear();
        JSObject res = new JSObject(); res.put("ok", true); call.resolve(res);
    }
}
