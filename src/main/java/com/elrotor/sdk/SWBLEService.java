/*
 * Runs as an Android Service that owns BLE scanning and a single GATT connection. Scan results go
 * into a list that keeps only devices whose name contains "sw", and each change to that list is
 * reported to SWBLEDeviceManager. A connection goes connectGatt, then connection state change,
 * then service discovery. It counts as connected only when both the command characteristic and the
 * notifying receive characteristic are found; otherwise the link is dropped. The service registers
 * itself with the manager in onCreate and unregisters in onDestroy, and between those it sends
 * connect, disconnect, error and data events to the manager singleton.
 */
package com.elrotor.sdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;

import java.util.LinkedList;
import java.util.List;

public class SWBLEService extends Service implements ISWInternalDeviceEvent{

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private static final String TAG = "SWBLEService";
    /**
     * Characteristic that writeCommand writes outgoing bytes to.
     */
    public static final String UUID_COMMAND = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic on which notifications or indications are enabled; its changed values are the
     * incoming data.
     */
    public static final String UUID_RECEIVE = "0000ffe4-0000-1000-8000-00805f9b34fb";
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;
    /**
     * Scan results, filtered by device name; each add, remove or clear fires a list update.
     */
    private BluetoothDeviceList mBluetoothDevices;
    /**
     * One callback instance is reused for every connection; connectWithDevice resets its
     * characteristics before each new connectGatt.
     */
    private final SWBluetoothGattCallback mGattCallback;

    public SWBLEService(){
        super();
        this.mBluetoothGatt = null;
        this.mLeScanCallback = null;
        this.mScanCallback = null;
        this.mBluetoothDevices = new BluetoothDeviceList();
        this.mGattCallback = new SWBluetoothGattCallback();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs the manager has no service, so its calls do nothing.
        SWBLEDeviceManager.getInstance().setSWbleService(this);

        // List changes go straight to the manager, not through this service's own relay methods.
        mBluetoothDevices.setDeviceEvent(SWBLEDeviceManager.getInstance());
        // 扫描回调向下兼容
        if (android.os.Build.VERSION.SDK_INT < 21) {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // indexOf relies on BluetoothDevice equality, so a device seen again while
                    // scanning is not added twice; add may still reject it by name.
                    if (mBluetoothDevices.indexOf(device) < 0) {
                        mBluetoothDevices.add(device);
                    }
                }
            };
        }else{
            mScanCallback = new ScanCallback() {
                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    for (ScanResult sr:
                            results) {
                        BluetoothDevice device = sr.getDevice();
                        if (mBluetoothDevices.indexOf(device) < 0) {
                            mBluetoothDevices.add(device);
                        }
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    BluetoothDevice device = result.getDevice();
                    if (mBluetoothDevices.indexOf(device) < 0) {
                        mBluetoothDevices.add(device);
                    }
                }
            };
        }
        // 蓝牙硬件初始化
        if (isSupportBLE4()) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }else{
            stopSelf();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, including repeated startService calls while the service is
        // already running.
        SWBLEDeviceManager.getInstance().onSWBLEServiceStart();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Listeners hear of the stop first, and then scanning and the GATT connection are torn
        // down.
        SWBLEDeviceManager.getInstance().onSWBLEServiceStop();
        stopScan();
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // Clearing while the event is still attached lets listeners see one last, empty list
        // update.
        mBluetoothDevices.clear();
        mBluetoothDevices.setDeviceEvent(null);
        SWBLEDeviceManager.getInstance().setSWbleService(null);
        mBluetoothAdapter = null;
        mBluetoothManager = null;
        super.onDestroy();
    }

    /**
     * Lazily fetches the manager and adapter, so it works even when onCreate skipped hardware
     * setup. It is true only when an adapter exists and Bluetooth is switched on.
     */
    public boolean isDeviceOpen(){
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        if (mBluetoothAdapter == null && mBluetoothManager != null) {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Has a side effect: each false result also sends a NotSupportBLE4 error event to the
     * manager's listeners.
     */
    public boolean isSupportBLE4(){
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            onSWDeviceErrorOccurred(SWDeviceConnectionError.NotSupportBLE4);
            return false;
        }
        return true;
    }

    public void startScan(){
        // With Bluetooth off, the list is cleared (firing an update) and no scan starts.
        if (!isDeviceOpen()) {
            mBluetoothDevices.clear();
            return;
        }
        if (android.os.Build.VERSION.SDK_INT < 21) {
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        }else {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mScanCallback);
        }
    }

    public void stopScan(){
        if (isDeviceOpen()) {
            if (android.os.Build.VERSION.SDK_INT < 21) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }else {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<BluetoothDevice> getDevices(){
        return this.mBluetoothDevices;
    }

    public void shutDownService(){
        // 退出服务
        stopSelf();
    }

    /**
     * The device is looked up first in the scan list, then by address from the adapter when
     * Bluetooth is on. If the current GATT already belongs to that address it returns true without
     * reconnecting; a GATT for a different device is closed first, so at most one connection is
     * held.
     */
    public boolean connectWithDevice(String address){
        BluetoothDevice device = this.mBluetoothDevices.getDeviceByAddress(address);
        if (device == null) {
            if (isDeviceOpen()) {
                device = this.mBluetoothAdapter.getRemoteDevice(address);
            }
            if (device == null) {
                return false;
            }
        }
        // gatt存在
        if (this.mBluetoothGatt != null && mBluetoothGatt.getDevice() != null) {
            // 先判断是否已经连接，已经连接直接返回
            String connectedAddress = mBluetoothGatt.getDevice().getAddress();
            if (connectedAddress != null && connectedAddress.equals(address)) { // 已连接
                return true;
            }
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mGattCallback.commandCharacteristic = null;
        mGattCallback.receiveCharacteristic = null;
        // autoConnect is false, so this is a direct connect attempt. The outcome arrives later in
        // mGattCallback.onConnectionStateChange.
        this.mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return true;
    }

    /**
     * Acts only when the current GATT's device has this address. The GATT is not closed here; that
     * happens once STATE_DISCONNECTED arrives.
     */
    public void disconnectWithDevice(String address){
        if (this.mBluetoothGatt != null) {
            BluetoothDevice device = this.mBluetoothGatt.getDevice();
            if (device != null && device.getAddress() != null) {
                if (device.getAddress().equals(address)) {
                    this.mBluetoothGatt.disconnect();
                }
            }
        }
    }

    /**
     * True only when Bluetooth is on, a GATT exists, the system's GATT connection list holds this
     * address and the address is the one the GATT belongs to.
     */
    public boolean isDeviceConnected(String address){
        // 判断蓝牙是否打开
        if (!isDeviceOpen()) {
            return false;
        }
        // 判断gatt是否可用
        if (this.mBluetoothGatt != null) {
            // 判断蓝牙是否连接
            List<BluetoothDevice> connectedDevices = mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
            for (BluetoothDevice device:
                    connectedDevices) {
                String curAddress = device.getAddress();
                if (curAddress != null && curAddress.equals(address)) {
                    // 匹配是哪个设备
                    if (this.mBluetoothGatt.getDevice().getAddress().equals(address)) {
                        return true;
                    }
                }
            }

            return false;
        }
        return false;
    }

    /**
     * Counts any system GATT connection, as long as this service holds a GATT object, without
     * checking which device is connected.
     */
    public boolean isDeviceConnected(){
        return isDeviceOpen() && this.mBluetoothGatt != null &&
                mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT).size() > 0;
    }

    @Override
    public void onSWDevicesListUpdate() {
        SWBLEDeviceManager.getInstance().onSWDevicesListUpdate();
    }

    @Override
    public void onSWDeviceErrorOccurred(SWDeviceConnectionError error) {
        SWBLEDeviceManager.getInstance().onSWDeviceErrorOccurred(error);
    }

    /**
     * The list update that follows lets listeners re-read getDevices with the new connected flag.
     */
    @Override
    public void onSWDevicesConnected(String name, String address) {
        SWBLEDeviceManager.getInstance().onSWDevicesConnected(name, address);
        SWBLEDeviceManager.getInstance().onSWDevicesListUpdate();
    }

    /**
     * Closes and drops the GATT before notifying the manager. The device is then removed from the
     * scan list, which fires a list update.
     */
    @Override
    public void onSWDevicesDisconnected(String name, String address) {
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        SWBLEDeviceManager.getInstance().onSWDevicesDisconnected(name, address);
        mBluetoothDevices.removeDeviceByNameAndAddress(name, address);
    }

    private void onReceiveData(byte[] data) {
        if (data!=null) {
            SWBLEDeviceManager.getInstance().onReceiveData(data);
        }
    }

    /**
     * Silently does nothing when Bluetooth is off, when there is no GATT, or before the command
     * characteristic has been found.
     */
    public void writeData(byte[] bytes) {
        if (isDeviceOpen() && this.mBluetoothGatt != null) {
            mGattCallback.writeCommand(bytes);
        }
    }

    /**
     * Handles GATT events for the current connection and keeps the two characteristics found for
     * it.
     */
    class SWBluetoothGattCallback extends BluetoothGattCallback {
        private BluetoothGattCharacteristic commandCharacteristic;
        private BluetoothGattCharacteristic receiveCharacteristic;

        private SWBluetoothGattCallback() {}

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Values shorter than 3 bytes are dropped and never reach the native bridge.
            if (characteristic.getValue().length >= 3)
                onReceiveData(characteristic.getValue());
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // On connect, service discovery is requested; if that call fails, the link is
            // disconnected, which later arrives here as STATE_DISCONNECTED.
            if (newState == BluetoothProfile.STATE_CONNECTED) { // connected
                if (!mBluetoothGatt.discoverServices()) { // 发现服务失败
                    disconnectWithDevice(gatt.getDevice().getAddress());
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) { // disconnected
                onSWDevicesDisconnected(gatt.getDevice().getName(), gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Scans every characteristic of every service; if a UUID appears more than once, the
            // last match wins.
            List<BluetoothGattService> services = gatt.getServices();
            for (BluetoothGattService service: services){
                List<BluetoothGattCharacteristic> chara = service.getCharacteristics();
                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : chara) {
                    if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(SWBLEService.UUID_COMMAND))// find
                        commandCharacteristic = bluetoothGattCharacteristic;
                    if (bluetoothGattCharacteristic.getUuid().toString().equalsIgnoreCase(SWBLEService.UUID_RECEIVE))// find
                    {
                        receiveCharacteristic = bluetoothGattCharacteristic;
                        // A failed notification setup clears the receive characteristic, which
                        // then causes the disconnect below.
                        if (!this.setCharacteristicNotification(receiveCharacteristic, true)) {
                            receiveCharacteristic = null;
                        }
                    }
                }
            }
            // 连接成功，找到了收发服务
            if (null != commandCharacteristic && null != receiveCharacteristic) { // found
                // Only now is the device reported as connected, which starts the heartbeat in the
                // manager.
                onSWDevicesConnected(gatt.getDevice().getName(), gatt.getDevice().getAddress());
            } else { // Not found
                disconnectWithDevice(gatt.getDevice().getAddress());
            }
        }

        // 设置一个特征到通知
        public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                     boolean enabled) {
            // Returns false without a GATT or adapter. With no descriptors, the result is that of
            // the local enable call alone. Otherwise it is the result of writing the first
            // descriptor.
            boolean ret = false;
            if (mBluetoothAdapter == null || mBluetoothGatt == null)
                return ret;

            ret = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
            if (characteristic.getDescriptors() == null
                    || characteristic.getDescriptors().size() <= 0)
                return ret;
            BluetoothGattDescriptor descriptor = characteristic
                    .getDescriptors().get(0);
            // Indication is checked first, so a characteristic that supports both indicate and
            // notify gets indications. A characteristic with neither is read once instead.
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                if (descriptor != null) {
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                    ret = mBluetoothGatt.writeDescriptor(descriptor);
                }
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                if (descriptor != null) {
                    descriptor
                            .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    ret = mBluetoothGatt.writeDescriptor(descriptor);
                }
            } else {
                if (isDeviceOpen())
                    mBluetoothGatt.readCharacteristic(characteristic);
            }
            return ret;
        }

        /**
         * Each call sets the value and starts one write; the write result is not checked.
         */
        public void writeCommand(byte[] bytes) {
            if (commandCharacteristic != null) {
                if (isDeviceOpen()) {
                    commandCharacteristic.setValue(bytes);
                    mBluetoothGatt.writeCharacteristic(commandCharacteristic);
                }
            }
        }
    }


    /**
     * Scan list that accepts only devices with "sw" in the name and reports each change to the
     * attached event target.
     */
    class BluetoothDeviceList extends LinkedList<BluetoothDevice>{
        private ISWInternalDeviceEvent mDeviceEvent;
        private BluetoothDeviceList(){
            super();
            this.mDeviceEvent = null;
        }

        public void setDeviceEvent(ISWInternalDeviceEvent event){
            this.mDeviceEvent = event;
        }

        public ISWInternalDeviceEvent getDeviceEvent(){
            return this.mDeviceEvent;
        }

        @Override
        public boolean add(BluetoothDevice device) {
            // A rejected device returns false and fires no update.
            if (!isSWDevice(device)) {
                return false;
            }
            super.add(device);
            // push list
            if (this.mDeviceEvent != null) {
                this.mDeviceEvent.onSWDevicesListUpdate();
            }
            return true;
        }

        @Override
        public void clear() {
            super.clear();
            if (this.mDeviceEvent != null) {
                this.mDeviceEvent.onSWDevicesListUpdate();
            }
        }

        /**
         * An update fires even when nothing was removed.
         */
        @Override
        public boolean remove(Object o) {
            boolean ret = super.remove(o);
            if (this.mDeviceEvent != null) {
                this.mDeviceEvent.onSWDevicesListUpdate();
            }
            return ret;
        }

        // 移除名称和地址都匹配的最后一个设备
        public void removeDeviceByNameAndAddress(String name, String address){
            BluetoothDevice removeDevice = null;
            for (int i = 0; i < this.size(); ++i) {
                BluetoothDevice curDevice = this.get(i);
                // Devices with a null name or address are never matched.
                if (curDevice.getAddress() != null && curDevice.getName() != null) {
                    if (curDevice.getAddress().equals(address) && curDevice.getName().equals(name)) {
                        removeDevice = curDevice;
                    }
                }
            }
            if (removeDevice != null) {
                this.remove(removeDevice);
            }
        }

        private boolean isSWDevice(BluetoothDevice device) {
            if (device != null) {
                String name = device.getName();
                // The match ignores case and can fall anywhere in the name: "MySW01" is accepted,
                // and a device with a null or empty name is rejected.
                if (name != null && !name.isEmpty() && name.toLowerCase().indexOf("sw") >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the first device with this address, or null if none matches.
         */
        public BluetoothDevice getDeviceByAddress(String address){
            for (BluetoothDevice device:
                 this) {
                if (device.getAddress().equals(address)) {
                    return device;
                }
            }
            return null;
        }
    }

}
