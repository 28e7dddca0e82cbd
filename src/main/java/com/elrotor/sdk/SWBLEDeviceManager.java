/*
 * Keeps a single shared entry point between app code and the Bluetooth LE service. Commands such
 * as scan, connect, send and status checks go to the SWBLEService that registered itself through
 * setSWbleService; while none is registered they do nothing or return false. Events from the
 * service go to every listener added with addDeviceCallback. When a connection is made it starts a
 * 300 ms heartbeat to SWNativeBridge and stops it on disconnect. Incoming bytes go to the native
 * bridge and outgoing bytes go back through the service, so startService must run before the other
 * calls can do anything.
 */
package com.elrotor.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SWBLEDeviceManager implements ISWInternalDeviceEvent{
    // 300ms轮询状态
    final private static long PERIOD_UPDATE_TIME = 300;
    /**
     * Timer used for normal heartbeat polling; null while not polling, and replaced on every new
     * connection.
     */
    private Timer mTimerPolingDeviceState;
    /**
     * Handler for the debug heartbeat on the main thread; the runnable reschedules itself only
     * while this is non-null.
     */
    private Handler mHandler;
    private static SWBLEDeviceManager instance = null;
    private boolean isDebug = false;

    /**
     * Listeners are called in the order they were added; add does not check for duplicates, so a
     * listener added twice gets each event twice.
     */
    private List<ISWDeviceEvent> mDeviceEvents;
    /**
     * Set by SWBLEService in onCreate and cleared in its onDestroy; each forwarding method below
     * tests it for null first.
     */
    private SWBLEService mSWbleService;
    private SWBLEDeviceManager(){
        this.mSWbleService = null;
        this.mDeviceEvents = new ArrayList<>();
    }

    public static SWBLEDeviceManager getInstance(){
        if (instance == null) {
            synchronized (SWBLEDeviceManager.class){
                if (instance == null) {
                    instance = new SWBLEDeviceManager();
                }
            }
        }
        return instance;
    }

    public void addDeviceCallback(ISWDeviceEvent event){
        mDeviceEvents.add(event);
    }

    public void removeDeviceCallback(ISWDeviceEvent event) {
        mDeviceEvents.remove(event);
    }

    public void setSWbleService(SWBLEService service){
        this.mSWbleService = service;
    }

    public SWBLEService getSWbleService(){
        return this.mSWbleService;
    }

    /**
     * Returns true only when no service is registered yet. It initialises the native module before
     * asking Android to start the service. Context.startService is asynchronous, so the service
     * registers itself later in its onCreate, and calls made right after this still see no
     * service.
     */
    public boolean startService(Context context){
        if (this.mSWbleService == null) {
            SWNativeBridge.getInstance().initModule();
            context.startService(new Intent(context, SWBLEService.class));
            return true;
        }
        return false;
    }

    /**
     * shutDownService only calls stopSelf; the service clears its own registration here later, in
     * onDestroy.
     */
    public void stopService(){
        if (getSWbleService() != null) {
            getSWbleService().shutDownService();
            SWNativeBridge.getInstance().uninitModule();
        }
    }

    public void scanDevice(){
        if (getSWbleService() != null) {
            getSWbleService().startScan();
        }
    }

    public void stopScanDevice(){
        if (getSWbleService() != null) {
            getSWbleService().stopScan();
        }
    }

    /**
     * A true result means a GATT connection attempt was started or the device is already the
     * connected one, not that the link is up; success is reported later through
     * onSWDevicesConnected.
     */
    public boolean connectDevice(SWDevice device){
        if (device != null && getSWbleService() != null) {
            return getSWbleService().connectWithDevice(device.getAddress());
        }
        return false;
    }

    public void closeConnection(SWDevice device){
        if (device != null && getSWbleService() != null) {
            getSWbleService().disconnectWithDevice(device.getAddress());
        }
    }

    public boolean isSupportBLE(){
        if (getSWbleService() == null) {
            return false;
        }
        return getSWbleService().isSupportBLE4();
    }

    public boolean isBLEOpen(){
        if (getSWbleService() == null) {
            return false;
        }
        return getSWbleService().isDeviceOpen();
    }

    public boolean isDeviceConnected(SWDevice device){
        if (getSWbleService() == null) {
            return false;
        }
        return getSWbleService().isDeviceConnected(device.getAddress());
    }

    public boolean isDeviceConnected(){
        if (getSWbleService() == null) {
            return false;
        }
        return getSWbleService().isDeviceConnected();
    }

    /**
     * Builds fresh SWDevice snapshots from the service's filtered scan list and asks the service
     * for each device's connection state by address. The result is empty when no service is
     * registered.
     */
    public List<SWDevice> getDevices(){
        List<SWDevice> devices = new ArrayList<SWDevice>();
        if (getSWbleService() != null) {
            List<BluetoothDevice> list = getSWbleService().getDevices();
            for (BluetoothDevice bd:
                 list) {
                SWDevice device = new SWDevice(bd.getAddress(), bd.getName());
                device.setIsConnected(getSWbleService().isDeviceConnected(device.getAddress()));
                devices.add(device);
            }
        }
        return devices;
    }

    public SWDevice getConnectedDevice(){
        return null;
    }

    /**
     * Called by the service only with non-null notification values of at least 3 bytes.
     */
    public void onReceiveData(byte[] data){
        SWNativeBridge.getInstance().onReceivedData(data);
    }

    public void sendData(byte[] data){
        if (getSWbleService() != null) {
            getSWbleService().writeData(data);
        }
    }

    @Override
    public void onSWDevicesListUpdate() {
        // 遍历回调，通知设备列表更新
        for (ISWDeviceEvent event:
             mDeviceEvents) {
            event.onSWDevicesListUpdate();
        }
    }

    @Override
    public void onSWDeviceErrorOccurred(SWDeviceConnectionError error) {
        for (ISWDeviceEvent event:
                mDeviceEvents) {
            event.onSWDeviceErrorOccurred(error);
        }
    }

    @Override
    public void onSWDevicesConnected(String name, String address) {
        // The native bridge is told about the connection before listeners hear of it and before
        // the heartbeat starts.
        SWNativeBridge.getInstance().onDeviceConnected();
        for (ISWDeviceEvent event:
                mDeviceEvents) {
            event.onSWDevicesConnected(new SWDevice(address, name));
        }
        if (isDebug) {
            startDebugPolling();
        } else {
            startPolling();
        }
    }

    @Override
    public void onSWDevicesDisconnected(String name, String address) {
        // Polling stops before the native bridge learns of the disconnect, so no heartbeat reaches
        // it afterwards.
        if (isDebug) {
            stopDebugPolling();
        } else {
            stopPolling();
        }
        SWNativeBridge.getInstance().onDeviceDisConnected();
        for (ISWDeviceEvent event:
                mDeviceEvents) {
            event.onSWDevicesDisconnected(new SWDevice(address, name));
        }
    }

    public void onSWBLEServiceStart() {
        for (ISWDeviceEvent event:
                mDeviceEvents) {
            event.onSWBLEServiceStart();
        }
    }

    public void onSWBLEServiceStop() {
        for (ISWDeviceEvent event:
                mDeviceEvents) {
            event.onSWBLEServiceStop();
        }
    }

    /**
     * Stopping first keeps a repeated connect from leaving two timers running. Timer runs the task
     * on its own background thread, first at once and then every 300 ms.
     */
    private void startPolling() {
    	stopPolling();
    	mTimerPolingDeviceState = new Timer();
    	mTimerPolingDeviceState.schedule(new TimerTask() {
            public void run() {
            	SWNativeBridge.getInstance().heartbeat();
            }
    	}, 0, PERIOD_UPDATE_TIME);
    }
    
    private void stopPolling() {
    	if (mTimerPolingDeviceState != null) {
    		mTimerPolingDeviceState.cancel();
    	}
    	mTimerPolingDeviceState = null;
    }

    /**
     * Debug heartbeat on the main looper: after each beat it posts itself again 300 ms later while
     * mHandler is non-null.
     */
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            // handler自带方法实现定时器
            SWNativeBridge.getInstance().heartbeat();
            // 每次执行完成one time, 推迟 PERIOD_UPDATE_TIME 毫秒再继续实现 one time.
            if (mHandler != null) {
                mHandler.postDelayed(this, PERIOD_UPDATE_TIME);
            }
        }
    };

    /**
     * The first debug heartbeat runs after 100 ms, and later ones every 300 ms.
     */
    private void startDebugPolling() {
        stopDebugPolling();
        mHandler = new Handler(Looper.getMainLooper());  //创建一个Handler,参数为Looper
        mHandler.postDelayed(runnable, 100);
    }

    /**
     * Dropping the handler reference is what ends the loop. A beat that is already queued still
     * runs once, then finds mHandler null and does not post itself again.
     */
    private void stopDebugPolling() {
        if (mHandler != null) {
            mHandler = null;
        }
    }
}
