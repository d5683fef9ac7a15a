// Tachograph stand-in: Robolectric's adapter shadow, plus discovery that reports each unpaired scenario
// tachograph in range by ACTION_FOUND.
package com.sellevio.kierowca.tachograph;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@Implements(BluetoothAdapter.class)
public class ShadowTachoAdapter extends ShadowBluetoothAdapter {

    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        for (Tachograph t : Tachograph.all()) {
            if (!t.inRange || t.paired) continue;
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, getRemoteDevice(t.mac))
                    .putExtra(BluetoothDevice.EXTRA_NAME, t.name));
        }
        return true;
    }
}
