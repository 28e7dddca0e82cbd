/*
 * Builds the services the app looks up and forwards five GATT callbacks to it; the power and
 * control-point UUIDs replace the first 00- of the service UUID with 01- or 03-, so E9410100-...
 * gives E9410101-....
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * Stand-in for a Kinetic inRide power sensor or Smart Control trainer. It sits between a GATT
 * connection and the app's callback. It offers the Device Information System ID (2A23) and the
 * power service of the chosen kind, sends a power notification each time the rider pedals
 * (power W, speed 0.01 km/h, cadence 0.1 rpm, 2 bytes little-endian each, XOR-masked with the
 * System ID), and keeps the last command written to the Smart Control's control point.
 */
public final class KineticTrainerStandIn extends BluetoothGattCallback {
    public static final String IN_RIDE = "E9410100-B434-446B-B5CC-36592FC4C724";
    public static final String SMART_CONTROL = "E9410200-B434-446B-B5CC-36592FC4C724";

    public final BluetoothGattService deviceInformation = new BluetoothGattService(
            UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattService power;
    public final BluetoothGattCharacteristic powerData;
    public final byte[] systemId = {0x5a, 0x13, (byte) 0xc4, 0x07, 0x00, 0x00, 0x11, 0x22};
    private final BluetoothGattCallback app;
    private byte[] lastCommand;

    public KineticTrainerStandIn(BluetoothGattCallback app, String powerService) {
        this.app = app;
        BluetoothGattCharacteristic id = new BluetoothGattCharacteristic(
                UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        id.setValue(systemId);
        deviceInformation.addCharacteristic(id);
        power = new BluetoothGattService(UUID.fromString(powerService), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        powerData = new BluetoothGattCharacteristic(UUID.fromString(powerService.replaceFirst("00-", "01-")),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        power.addCharacteristic(powerData);
        power.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(powerService.replaceFirst("00-", "03-")),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /**
     * Notifies the app whether or not it enabled notifications, unlike a BLE device, which
     * notifies only after the client sets the characteristic's configuration descriptor.
     */
    public void pedal(BluetoothGatt gatt, int watts, float kmh, float rpm) {
        int speed = Math.round(kmh * 100);
        int cadence = Math.round(rpm * 10);
        byte[] value = {(byte) watts, (byte) (watts >> 8), (byte) speed, (byte) (speed >> 8),
                (byte) cadence, (byte) (cadence >> 8)};
        for (int i = 0; i < value.length; i++) {
            value[i] ^= systemId[i % systemId.length];
        }
        powerData.setValue(value);
        app.onCharacteristicChanged(gatt, powerData);
    }

    public synchronized byte[] getLastCommand() {
        return lastCommand;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        app.onConnectionStateChange(gatt, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        app.onServicesDiscovered(gatt, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, android.bluetooth.BluetoothGattDescriptor descriptor, int status) {
        app.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            lastCommand = characteristic.getValue();
        }
        app.onCharacteristicWrite(gatt, characteristic, status);
    }
}
