/*
 * Adapts BluetoothGattCallback into abstract hooks that subclasses implement. Each platform
 * callback validates its arguments and copies any characteristic value before posting to a
 * GattLogger that the constructor creates and starts. MTU changes also update an AtomicInteger
 * holding the usable payload size, which starts at 20.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each binder callback drops the event when gatt, the characteristic or a UUID is null. Otherwise
 * it reposts the work through looper, so the abstract hooks run on that queue and not on the callback
 * thread.
 */
abstract class BtleGattCallback extends BluetoothGattCallback {
    final GattLogger looper;
    /**
     * Starts at 20, the default 23-byte ATT MTU minus its 3-byte header; written from the binder
     * thread, so it is atomic.
     */
    private final AtomicInteger maxPayload;

    BtleGattCallback() {
        this.looper = new GattLogger("BTLEGattCallback").start();
        this.maxPayload = new AtomicInteger(20);
    }

    @Override
    public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        if (gatt == null)
            return;
        looper.post(new Runnable() {
            public void run() {
                // This hook gets only status and newState, not the gatt.
                BtleGattCallback.this.connectionStateChanged(status, newState);
            }
        });
    }

    protected abstract void connectionStateChanged(int status, int newState);

    @Override
    public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        if (gatt == null)
            return;
        looper.post(new Runnable() {
            public void run() {
                // The only hook that receives the BluetoothGatt object itself.
                BtleGattCallback.this.servicesDiscovered(gatt, status);
            }
        });
    }

    protected abstract void servicesDiscovered(BluetoothGatt gatt, int status);

    @Override
    public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
        if (gatt == null || characteristic == null)
            return;
        final UUID uuid = characteristic.getUuid();
        if (uuid == null)
            return;
        // The value is copied on the callback thread before posting, since a later event can
        // overwrite the characteristic's value before the queued Runnable runs; a null value
        // becomes an empty array, so hooks never see null.
        byte[] value = characteristic.getValue();
        byte[] data = value != null ? Arrays.copyOf(value, value.length) : new byte[0];

        final byte[] finalData = data;
        looper.post(new Runnable() {
            public void run() {
                BtleGattCallback.this.characteristicRead(uuid, status, finalData);
            }
        });
    }

    protected abstract void characteristicRead(UUID uuid, int status, byte[] data);

    @Override
    public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, final int status) {
        if (gatt == null || characteristic == null)
            return;
        final UUID uuid = characteristic.getUuid();
        if (uuid == null)
            return;
        // Write results carry only the UUID and status, never the written bytes.
        looper.post(new Runnable() {
            public void run() {
                BtleGattCallback.this.characteristicWritten(uuid, status);
            }
        });
    }

    protected abstract void characteristicWritten(UUID uuid, int status);

    @Override
    public final void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null)
            return;
        final UUID uuid = characteristic.getUuid();
        if (uuid == null)
            return;
        // Copied for the same reason as in onCharacteristicRead; a null value becomes an empty
        // array.
        byte[] value = characteristic.getValue();
        byte[] data = value != null ? Arrays.copyOf(value, value.length) : new byte[0];

        final byte[] finalData = data;
        looper.post(new Runnable() {
            public void run() {
                BtleGattCallback.this.characteristicChanged(uuid, finalData);
            }
        });
    }

    protected abstract void characteristicChanged(UUID uuid, byte[] data);

    @Override
    public final void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
        if (gatt == null || descriptor == null)
            return;
        // The parent characteristic supplies the first UUID; a null anywhere in the chain drops
        // the event.
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (characteristic == null)
            return;
        final UUID uuid = characteristic.getUuid();
        if (uuid == null)
            return;
        final UUID descUUID = descriptor.getUuid();
        if (descUUID == null)
            return;
        looper.post(new Runnable() {
            public void run() {
                BtleGattCallback.this.descriptorWritten(uuid, descUUID, status);
            }
        });
    }

    protected abstract void descriptorWritten(UUID characteristicUuid, UUID descUUID, int status);

    @Override
    public final void onReadRemoteRssi(BluetoothGatt gatt, final int rssi, final int status) {
        if (gatt == null)
            return;
        looper.post(new Runnable() {
            public void run() {
                BtleGattCallback.this.remoteRssiRead(rssi, status);
            }
        });
    }

    protected abstract void remoteRssiRead(int rssi, int status);

    @Override
    public final void onMtuChanged(final BluetoothGatt gatt, int mtu, final int status) {
        if (gatt == null)
            return;
        // the ATT header takes 3 bytes of the MTU
        final int mtuPayload = mtu - 3;
        // Stored before posting and regardless of status; an MTU of 247 gives 244.
        maxPayload.set(mtuPayload);
        looper.post(new Runnable() {
            public void run() {
                BtleGattCallback.this.mtuChanged(mtuPayload, status);
            }
        });
    }

    protected abstract void mtuChanged(int mtuPayload, int status);
}
