// Tachograph stand-in: an RFCOMM socket whose far end is the scenario tachograph's ITS peer. It replaces
// Robolectric's piped streams, which are tied to the threads that used them, with the peer's own queues.
package com.sellevio.kierowca.tachograph;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

@Implements(BluetoothSocket.class)
public class ShadowTachoSocket extends ShadowBluetoothSocket {

    private BluetoothDevice device;
    private Tachograph peer;
    private UUID service;
    private volatile Tachograph.Its link;

    void attach(BluetoothDevice device, UUID service) {
        this.device = device;
        this.peer = Tachograph.find(device.getAddress());
        this.service = service;
    }

    @Implementation
    protected BluetoothDevice getRemoteDevice() {
        return device;
    }

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (peer == null || !peer.inRange || !Tachograph.SPP.equals(service))
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        super.connect();
        link = peer.open();
    }

    private Tachograph.Its link() throws IOException {
        Tachograph.Its l = link;
        if (l == null || !isConnected()) throw new IOException("socket closed");
        return l;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override public int available() throws IOException {
                return link().available();
            }

            @Override public int read(byte[] b, int off, int len) throws IOException {
                return link().read(b, off, len);
            }

            @Override public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == 1 ? one[0] & 0xFF : -1;
            }
        };
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override public void write(byte[] b, int off, int len) throws IOException {
                link().receive(b, off, len);
            }

            @Override public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }
        };
    }
}
