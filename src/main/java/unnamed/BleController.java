/*
 * Wraps Android Bluetooth LE scanning, GATT connection and characteristic I/O for one device, and
 * reports results to a BleListener. Scan and GATT callbacks post Messages to a background
 * HandlerThread, and handleMessage dispatches them by their what-code to the listener. Reads,
 * writes and descriptor writes share the busy flag. While one GATT operation is outstanding, new
 * reads and writes wait in pendingReads and pendingWrites, and completion callbacks clear busy and
 * call drainQueues, which serves descriptors first, then reads, then writes. Callers connect, wait
 * for onServicesDiscovered, call selectService, then pick read and write characteristics before
 * reading or writing.
 */
package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@TargetApi(24)
public final class BleController implements Handler.Callback {
    private final String tag = "KEVBLE";
    private final boolean verbose = false;
    /**
     * Characteristics waiting to be read, taken from the front by drainQueues.
     */
    private List<BluetoothGattCharacteristic> pendingReads = new ArrayList();
    /**
     * Payloads waiting to be written, sent from the front by drainQueues; queueWrites replaces
     * this list with the caller's own list object.
     */
    private List<byte[]> pendingWrites = new ArrayList();
    private byte[] notificationValue = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;

    public Context mContext;
    public BluetoothGatt mBluetoothGatt;
    private BluetoothAdapter mBluetoothAdapter;
    private ScanSettings mScanSettings;
    private List<ScanFilter> mScanFilters;
    private BleListener mDeviceHandler;
    private IntentFilter mIntentFilter;

    private BluetoothLeScanner mBluetoothLeScanner;
    private Handler mWorker;
    private BluetoothGattService service;

    private BluetoothGattCharacteristic readTarget;
    private BluetoothGattCharacteristic writeTarget;

    // true while a GATT operation is in flight; further requests are queued
    private volatile boolean busy;

    /**
     * Everything except the context and listener is set up only when the device reports the BLE
     * feature and an adapter exists; otherwise mBluetoothAdapter and mWorker stay null, and
     * startScan later creates the worker itself.
     */
    public BleController(Context context, BleListener handler) {
        this.mContext = context;
        this.mDeviceHandler = handler;
        if (context.getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
            this.mBluetoothAdapter = ((BluetoothManager) context.getSystemService("bluetooth")).getAdapter();
            if (this.mBluetoothAdapter != null) {
                this.mIntentFilter = new IntentFilter();
                this.mIntentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
                this.mIntentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
                this.mIntentFilter.addAction("android.bluetooth.device.action.FOUND");
                this.mIntentFilter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
                this.mIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
                this.mIntentFilter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
                this.mScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                this.mScanFilters = new ArrayList();
                // handleMessage runs on this thread, so listener callbacks sent through messages
                // arrive off the UI thread.
                HandlerThread worker = new HandlerThread("BLE-Worker");
                worker.start();
                this.mWorker = new Handler(worker.getLooper(), this);
            }
        }
    }

    private boolean isBluetoothEnabled() {
        return this.mBluetoothAdapter != null && this.mBluetoothAdapter.isEnabled();
    }

    public static boolean isLollipop() {
        return Build.VERSION.SDK_INT >= 21;
    }

    /**
     * Stops any earlier scan using the same callback before starting a new one, so repeated calls
     * don't stack scans; the cleared filter list makes the scan unfiltered.
     */
    public final void startScan() {
        stopScan2();

        if (mWorker == null) {
            HandlerThread worker = new HandlerThread("BLE-Worker");
            worker.start();
            mWorker = new Handler(worker.getLooper(), this);
        }

        if (this.mScanFilters == null) {

            this.mScanFilters = new ArrayList();
        }
        this.mScanFilters.clear();

        // The error toast casts mContext to Activity, so this branch needs an Activity context.
        if (this.mBluetoothAdapter == null) {
            ((Activity) this.mContext).runOnUiThread(new Runnable() {
                public final void run() {
                    Toast.makeText(BleController.this.mContext, "Error: could not discovery Bluetooth Smart devices", 0).show();
                }
            });
        } else {
            mBluetoothLeScanner = this.mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.startScan(this.mScanFilters, this.mScanSettings, scanCallback);
            }
        }
    }

    public final void stopScan2() {
        new StringBuilder("scanner is ").append(this.mBluetoothLeScanner).append(" enabled ").append(this.isBluetoothEnabled());
        // Stopping is attempted only when a scanner was obtained and the adapter is on.
        if (this.mBluetoothLeScanner != null && this.isBluetoothEnabled()) {
            this.mBluetoothLeScanner.stopScan(this.scanCallback);
            this.mBluetoothAdapter.getBluetoothLeScanner().stopScan(this.scanCallback);
        }
        if (this.mScanFilters == null) {
            this.mScanFilters = new ArrayList();
        }
        this.mScanFilters.clear();
    }

    /**
     * Each result posts two messages to the worker, the device as what 2 and the RSSI as what 8;
     * results are dropped while mWorker is null.
     */
    public ScanCallback scanCallback = new ScanCallback() {
        public final void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        public final void onBatchScanResults(List<ScanResult> results) {
            for(ScanResult result: results) {
                handleResult(result);
            }
        }

        private void handleResult(ScanResult result) {
            if(result == null) {
                return;
            }
            BluetoothDevice device = result.getDevice();
            if(device != null && mWorker != null) {
                    mWorker.obtainMessage(2, device).sendToTarget();
                    mWorker.obtainMessage(8, result.getRssi()).sendToTarget();
            }
        }
    };


    /**
     * Connects with autoConnect false and keeps the returned GATT for later calls; needs a
     * non-null adapter, and getRemoteDevice throws IllegalArgumentException for a malformed
     * address.
     */
    public final void connect(String mac) {
        if(mac != null) {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(mac);
            if(device != null) mBluetoothGatt = device.connectGatt(mContext, false, gattCallback);
        }
    }

    /**
     * Closes as well as disconnects, so the stored GATT can't be reused and a new connect is
     * needed; the field itself is not cleared.
     */
    public final void disconnect() {
        if(this.mBluetoothGatt != null) {
            this.mBluetoothGatt.disconnect();
            this.mBluetoothGatt.close();
        }
    }

    /**
     * Each step swallows its own failure, including a null GATT, so the worker is always quit; any
     * messages still queued are discarded.
     */
    public final void release() {
        try {
            this.stopScan2();
        } catch (Exception e) {
            ;
        }
        try {
            this.mBluetoothGatt.disconnect();
            this.mBluetoothGatt.close();
        } catch (Exception e) {
            ;
        }
        this.quitWorker();
    }

    /**
     * Runs on the worker thread and always returns true, marking every message as handled.
     */
    public final boolean handleMessage(Message msg) {
        BluetoothDevice device;
        BluetoothGatt gatt;
        switch (msg.what) {
            case 2: {
                BluetoothDevice obj = (BluetoothDevice) msg.obj;
                if (this.mDeviceHandler != null) {
                    this.mDeviceHandler.onDeviceFound(obj);
                }
                break;
            }
            case 4: {
                BluetoothGatt connectedGatt = (BluetoothGatt) msg.obj;
                // Service discovery starts before the listener hears of the connection; its result
                // comes through gattCallback.onServicesDiscovered, not through this handler.
                connectedGatt.discoverServices();
                if (this.mDeviceHandler != null) {
                    BluetoothDevice conn = connectedGatt.getDevice();
                    this.mDeviceHandler.onConnected(conn);
                }
                break;
            }
            case 5: {
                gatt = (BluetoothGatt) msg.obj;
                try {
                    // The GATT is closed on every disconnect, whatever the status, before the
                    // listener is told.
                    gatt.close();
                } catch (Exception e) {
                    ;
                }
                if (this.mDeviceHandler != null) {
                    this.mDeviceHandler.onDisconnected();
                }
                break;
            }
            // Sets a PIN on the device before connecting with autoConnect true; a failure to set
            // it is ignored and the connection still goes ahead.
            case 7: {
                device = (BluetoothDevice) msg.obj;
                if (device != null && "0000".length() >= 4) {
                    try {
                        device.setPin("0000".getBytes("UTF8"));
                    } catch (Exception e) {
                        ;
                    }
                }
                this.mBluetoothGatt = device.connectGatt(this.mContext, true, this.gattCallback);
                break;
            }
            case 10: {
                device = (BluetoothDevice) msg.obj;
                this.mBluetoothGatt = device.connectGatt(this.mContext, true, this.gattCallback);
                break;
            }
            case 12: {
                // Receives the detached copy made in onCharacteristicChanged, so the value is the
                // one captured when the notification arrived.
                BluetoothGattCharacteristic changed = (BluetoothGattCharacteristic) msg.obj;
                if (this.mDeviceHandler != null) {
                    this.mDeviceHandler.onCharacteristicChanged(changed.getUuid(), changed.getValue());
                }
                break;
            }
            case 13: {
                WriteResult result = (WriteResult) msg.obj;
                if (this.mDeviceHandler != null) {
                    this.mDeviceHandler.onCharacteristicWritten(result.characteristic.getUuid(), result.success);
                }
                break;
            }
            case 14:
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) msg.obj;

                if(mDeviceHandler != null) {
                    mDeviceHandler.onCharacteristicRead(characteristic.getUuid(), characteristic.getValue());
                }
                break;

            case 15:
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) msg.obj;
                if (this.mDeviceHandler != null) {
                    this.mDeviceHandler.onDescriptorRead(descriptor.getCharacteristic().getUuid(), descriptor.getUuid(), descriptor.getValue());
                }
                break;
        }
        return true;
    }

    /**
     * Clears pending messages first, then stops the looper; later sendToTarget calls on this
     * handler are not delivered.
     */
    public final void quitWorker() {
        if(mWorker != null) {
            mWorker.removeCallbacksAndMessages((Object) null);
            mWorker.getLooper().quit();
        }
    }

    /**
     * These callbacks run on a Bluetooth binder thread; most hand their work to mWorker instead of
     * calling the listener directly.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if(newState == BluetoothProfile.STATE_CONNECTED) {
                if(gatt != null && gatt.getDevice() != null) {
                    mWorker.obtainMessage(4, gatt).sendToTarget();
                }
            } else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Posted for every disconnect, including failed connection attempts, so case 5
                // closes the GATT in each of these cases.
                mWorker.obtainMessage(5, gatt).sendToTarget();
            }

        }

        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if(gatt != null) {
                // Calls the listener directly on the callback thread and ignores the status, so a
                // failed discovery still reports whatever services the GATT holds.
                mDeviceHandler.onServicesDiscovered(gatt.getServices());
            }
        }

        public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            new StringBuilder("characteristic changed ").append(characteristic.getUuid().toString());

            byte[] value = characteristic.getValue();
            // A new characteristic with a cloned value is posted, so later notifications that
            // update the shared characteristic object don't change what the worker delivers.
            BluetoothGattCharacteristic copy = new BluetoothGattCharacteristic(characteristic.getUuid(), characteristic.getProperties(), characteristic.getPermissions());
            copy.setValue(value == null ? null : value.clone());
            mWorker.obtainMessage(12, copy).sendToTarget();
        }

        public final void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // busy is cleared whatever the status, so a failed read doesn't stall the queues.
            busy = false;
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // Only reads of the current readTarget are forwarded; readTarget must be set, or
                // this comparison throws.
                if(characteristic.getUuid().equals(readTarget.getUuid())) {
                    characteristic.getValue();
                    mWorker.obtainMessage(14, characteristic).sendToTarget();
                }
            }

            drainQueues();
        }

        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            busy = false;
            WriteResult result = new WriteResult();
            // Status 0 is BluetoothGatt.GATT_SUCCESS.
            result.success = (status == 0);
            result.characteristic = characteristic;

            mWorker.obtainMessage(13, result).sendToTarget();
            drainQueues();
        }

        // Descriptor reads never touch busy, because readDescriptor never sets it.
        public final void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                mWorker.obtainMessage(15, descriptor).sendToTarget();
            }
        }

        public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            busy = false;
            // Remaining notification descriptors are written one per callback before any queued
            // read or write gets a turn.
            if(pendingDescriptors.size() > 0) {
                enableNextNotification();
            } else {
                drainQueues();
            }
        }

        @Override
        public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        }
    };

    /**
     * Pairs the written characteristic with its success flag so both travel in one what-13
     * message.
     */
    class WriteResult {
        public BluetoothGattCharacteristic characteristic;
        public boolean success;

        private WriteResult() {}
    }

    /**
     * Descriptors of the selected service's notifying or indicating characteristics, written one
     * at a time by enableNextNotification.
     */
    public List<BluetoothGattDescriptor> pendingDescriptors = new ArrayList<BluetoothGattDescriptor>();

    /**
     * Without a GATT it only calls disconnect, which does nothing when the GATT is null. The
     * pending list is reset even when the service is missing. Every descriptor of each notify or
     * indicate characteristic is queued, not just one per characteristic. Example: two notifying
     * characteristics with one descriptor each give a list of two; the first is written here and
     * the second from onDescriptorWrite.
     */
    public void selectService(final UUID uuid) {
        if(mBluetoothGatt == null) {
            disconnect();
            return;
        }

        service = mBluetoothGatt.getService(uuid);
        pendingDescriptors.clear();
        if(service == null) {
            return;
        }

        for(BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {

                for(BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    if(!pendingDescriptors.contains(descriptor)) {
                        pendingDescriptors.add(descriptor);
                    }
                }
            }
        }

        enableNextNotification();
    }

    /**
     * If the service lacks this uuid, readTarget becomes null; nothing changes when no service is
     * selected.
     */
    public void selectReadCharacteristic(final UUID uuid) {
        if(service != null) {
            readTarget = service.getCharacteristic(uuid);
        }
    }

    /**
     * Same as selectReadCharacteristic: a uuid the service lacks leaves writeTarget null.
     */
    public void selectWriteCharacteristic(final UUID uuid) {
        if(service != null) {
            writeTarget = service.getCharacteristic(uuid);
        }
    }

    /**
     * A busy call queues the current readTarget, and drainQueues reads it later. If the platform
     * refuses to start the read, busy is reset so the queues don't stall. Needs a connected
     * mBluetoothGatt.
     */
    public void readCharacteristic() {
        if(busy) {
            pendingReads.add(readTarget);
            return;
        }

        busy = true;
        if(!mBluetoothGatt.readCharacteristic(readTarget)) busy = false;
    }


    /**
     * The loop skips null entries but ends after handling the first non-null descriptor, so each
     * call starts at most one descriptor write. When a characteristic has both properties,
     * notification wins over indication. busy stays set until onDescriptorWrite, unless
     * writeDescriptor refuses the write.
     */
    public void enableNextNotification() {
        while(pendingDescriptors.size() > 0) {
            busy = true;

            BluetoothGattDescriptor descriptor = pendingDescriptors.get(0);
            new StringBuilder("Enabling notifications for descriptor ").append(descriptor.getUuid()).append(" and characteristic ").append(descriptor.getCharacteristic().getUuid());
            pendingDescriptors.remove(0);

            if(descriptor == null) {
                continue;
            }

            BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

            if(characteristic != null) {
                mBluetoothGatt.setCharacteristicNotification(characteristic, true);

                if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }

                if(!mBluetoothGatt.writeDescriptor(descriptor)) busy = false;
            }
            break;
        }
    }

    /**
     * The caller's list becomes the queue and is emptied from the front as writes complete; at
     * most one write starts now, and the rest follow from onCharacteristicWrite.
     */
    public void queueWrites(List<byte[]> data) {
        pendingWrites.clear();
        pendingWrites = data;

        drainQueues();
    }

    /**
     * Payloads over 20 bytes are rejected; 20 is the default ATT MTU of 23 minus its 3-byte
     * header, so a 20-byte array passes and a 21-byte array fails. A false result can also mean
     * the payload was queued behind a busy operation, not dropped.
     */
    public synchronized boolean writeData(byte[] data) {
        if(data.length > 20) {
            return false;                 // max packet size
        }

        if(writeTarget == null || mBluetoothGatt == null) {
            return false;
        }

        if(busy) {
            pendingWrites.add(data);
            return false;
        }

        new StringBuilder("writing ").append(data[0]);
        writeTarget.setValue(data);
        busy = true;

        boolean result = mBluetoothGatt.writeCharacteristic(writeTarget);
        if(!result) busy = false;
        new StringBuilder("writeData on ").append(writeTarget).append(" is ").append(result);

        return result;
    }

    /**
     * Runs from GATT completion callbacks and queueWrites. Queued writes go through writeData,
     * which checks busy again and re-queues the payload at the tail if busy is still set.
     */
    private synchronized void drainQueues() {
        if(busy) {
            return;
        }
        if(pendingDescriptors.size() > 0) {
            enableNextNotification();
        } else if(pendingReads.size() > 0) {
            BluetoothGattCharacteristic characteristic = pendingReads.get(0);
            pendingReads.remove(0);
            busy = true;

            if(!mBluetoothGatt.readCharacteristic(characteristic)) busy = false;

        } else if(pendingWrites.size() > 0) {
            byte[] data = pendingWrites.get(0);
            pendingWrites.remove(0);

            writeData(data);
        }
    }

    /**
     * The result reaches the listener through onDescriptorRead and message 15. This read neither
     * checks nor sets busy, so the queues don't order it against other operations.
     */
    public void readDescriptor(UUID uuid, UUID descriptorUuid) {
        BluetoothGattCharacteristic characteristic = null;

        if(service != null) {
            characteristic = service.getCharacteristic(uuid);
        }

        if(characteristic != null) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);

            if(descriptor != null && mBluetoothGatt != null) {
                mBluetoothGatt.readDescriptor(descriptor);
            }
        }
    }

}
