/*
 * Decodes each written command with SWNativeBridge, first adding distance and run time for the
 * wall-clock gap since the previous write, and replies to status requests only. After pressStart
 * the fourth status request starts the belt; its reply still shows count 0.
 */
package unnamed;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.elrotor.sdk.SWBLEService;
import com.elrotor.sdk.SWNativeBridge;

import java.util.UUID;

/**
 * Stand-in for a Sunway BLE treadmill. It sits between a GATT connection and the app's callback:
 * what the app writes to the command characteristic reaches the machine, and the machine answers
 * through notifications of the receive characteristic, in the frames SWNativeBridge describes.
 * The belt starts from the machine's own key (pressStart) and counts down one step per status
 * request.
 */
public final class SunwayTreadmillStandIn extends BluetoothGattCallback {
    public final BluetoothGattService service = new BluetoothGattService(
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    public final BluetoothGattCharacteristic receive = new BluetoothGattCharacteristic(
            UUID.fromString(SWBLEService.UUID_RECEIVE), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
    private final BluetoothGattCallback app;

    private int state = SWNativeBridge.STATE_READY;
    private int count;
    private float beltSpeed;
    private float speed;
    private int incline;
    private double distance;
    private long runMillis;
    private long lastMove;

    public SunwayTreadmillStandIn(BluetoothGattCallback app) {
        this.app = app;
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(SWBLEService.UUID_COMMAND),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        service.addCharacteristic(receive);
    }

    public synchronized void pressStart(float kmh) {
        beltSpeed = kmh;
        state = SWNativeBridge.STATE_STARTING;
        count = 3;
    }

    public synchronized int getIncline() {
        return incline;
    }

    public synchronized int getState() {
        return state;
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
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicWrite(gatt, characteristic, status);
        byte[] frame = characteristic.getValue();
        byte[] payload = SWNativeBridge.decode(frame);
        if (payload == null) {
            return;
        }
        byte[] reply = null;
        synchronized (this) {
            move();
            switch (frame[1]) {
                case SWNativeBridge.CMD_STATUS:
                    reply = status();
                    if (state == SWNativeBridge.STATE_STARTING && count-- == 0) {
                        state = SWNativeBridge.STATE_RUNNING;
                        speed = beltSpeed;
                    }
                    break;
                case SWNativeBridge.CMD_INCLINE:
                    incline = Math.max(0, Math.min(15, payload[0]));
                    break;
                case SWNativeBridge.CMD_STOP:
                    state = SWNativeBridge.STATE_READY;
                    speed = 0;
                    break;
                default:
                    break;
            }
        }
        // The reply reaches the app whether or not it enabled notifications, unlike a BLE device,
        // which notifies only after the client sets the characteristic's configuration descriptor.
        if (reply != null) {
            receive.setValue(reply);
            app.onCharacteristicChanged(gatt, receive);
        }
    }

    private void move() {
        long now = System.currentTimeMillis();
        if (lastMove > 0) {
            distance += speed / 3.6 * (now - lastMove) / 1000.0;
            if (state == SWNativeBridge.STATE_RUNNING) {
                runMillis += now - lastMove;
            }
        }
        lastMove = now;
    }

    private byte[] status() {
        int speedTenths = Math.round(speed * 10);
        int meters = (int) distance;
        int calories = (int) (distance * 0.07);
        int seconds = (int) (runMillis / 1000);
        return SWNativeBridge.encode(SWNativeBridge.CMD_STATUS_REPLY, new byte[]{
                (byte) state, (byte) count, (byte) (speedTenths >> 8), (byte) speedTenths,
                (byte) incline, 0, 15, (byte) (seconds >> 8), (byte) seconds, (byte) (meters >> 8), (byte) meters,
                (byte) (calories >> 8), (byte) calories, 0});
    }
}
