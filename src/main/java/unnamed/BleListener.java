/*
 * Callbacks BleController uses to report scan results, connections, discovered services and
 * characteristic and descriptor I/O; onServicesDiscovered arrives on the GATT callback thread, and
 * the others on BleController's worker thread.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

public interface BleListener {
    void onConnected(BluetoothDevice device);
    void onDisconnected();

    void onCharacteristicWritten(UUID uuid, boolean status);

    void onCharacteristicRead(UUID uuid, byte[] value);

    void onCharacteristicChanged(UUID uuid, byte[] value);

    void onDeviceFound(BluetoothDevice device);

    void onServicesDiscovered(List<BluetoothGattService> list);

    void onDescriptorRead(UUID characteristicUuid, UUID descriptorUuid, byte[] value);
}
