// Tachograph stand-in: the phone's side of a scenario tachograph, as Robolectric's device shadow plus what
// it lacks: pairing that succeeds in range (the code confirmed on both screens), SDP answered by ACTION_UUID,
// and a fresh RFCOMM socket for every connection.
package com.sellevio.kierowca.tachograph;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcelable;
import android.os.ParcelUuid;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowTachoDevice extends ShadowBluetoothDevice {

    @RealObject private BluetoothDevice device;

    private static Context app() {
        Context app = RuntimeEnvironment.getApplication();
        if (app.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
            throw new SecurityException("Need android.permission.BLUETOOTH_CONNECT");
        return app;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        app();
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ((ShadowTachoSocket) Shadow.extract(socket)).attach(device, uuid);
        return socket;
    }

    @Implementation
    @Override
    protected boolean createBond() {
        app();
        Tachograph t = Tachograph.find(device.getAddress());
        if (t == null || !t.inRange) return false;
        t.setBonded(device, true);
        return true;
    }

    @Implementation
    @Override
    protected boolean removeBond() {
        app();
        Tachograph t = Tachograph.find(device.getAddress());
        if (t != null) t.setBonded(device, false);
        return t != null;
    }

    @Implementation
    @Override
    protected boolean fetchUuidsWithSdp() {
        Context app = app();
        Tachograph t = Tachograph.find(device.getAddress());
        Intent answer = new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        if (t != null && t.inRange) answer.putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] {new ParcelUuid(Tachograph.SPP)});
        app.sendBroadcast(answer);
        return true;
    }
}
