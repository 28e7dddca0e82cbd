/*
 * Searches for Bluetooth LE devices through the SDK's SWBLEDeviceManager singleton and reports
 * each newly listed device to the hosting activity as a BTLE SensorConfig. onStart registers this
 * object for the manager's events and starts its service; onStop unregisters it and stops the
 * service, both only on API level 21 and above. A startScan that arrives before
 * onSWBLEServiceStart only records the request in scanning, and the service-start callback then
 * calls startScan again to run the real search. Results come through onSWDevicesListUpdate, which
 * walks the manager's whole device list and skips addresses already reported since the last scan
 * started.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.elrotor.sdk.ISWDeviceEvent;
import com.elrotor.sdk.SWBLEDeviceManager;
import com.elrotor.sdk.SWDevice;
import com.elrotor.sdk.SWDeviceConnectionError;

import java.util.ArrayList;
import java.util.List;

public class SunwayScanController extends DeviceScannerBase implements
        ISWDeviceEvent {
    // Debugging
    private static final String TAG = SunwayScanController.class
            .getSimpleName();

    /**
     * Bound to the activity in onStart and cleared in onStop; each new device goes here as a
     * SensorConfig.
     */
    SensorConfigListener deviceListener;

    /**
     * Addresses reported since the last started scan; each list update is checked against it.
     */
    private List<String> foundAddresses = new ArrayList<>();

    /**
     * Told when a BTLE search starts and ends; bound and cleared with deviceListener.
     */
    DeviceSearchListener discoveryListener;

    /**
     * Tracks the manager's service state through onSWBLEServiceStart and onSWBLEServiceStop;
     * startScan only searches while it is true.
     */
    private boolean serviceRunning;
    /**
     * Pending-scan flag: set when startScan arrives before the service is running, cleared when
     * the search actually starts, and read by onSWBLEServiceStart.
     */
    private boolean scanning;

    public SunwayScanController(Activity activity) {
        super(activity);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (activityRef.get() != null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // This object is registered as a callback before the service is started, ready for
                // onSWBLEServiceStart; both calls are skipped if no manager instance is available.
                if (SWBLEDeviceManager.getInstance() != null) {
                    SWBLEDeviceManager.getInstance().addDeviceCallback(this);
                    SWBLEDeviceManager.getInstance().startService(activityRef.get());
                }
            }
            try {
                deviceListener = (SensorConfigListener)activityRef.get();
            } catch (ClassCastException e) {
                throw new ClassCastException(activityRef.get().toString()
                        + " must implement OnDeviceDiscoveredListener");
            }
            try {
                discoveryListener = (DeviceSearchListener)activityRef.get();
            } catch (ClassCastException e) {
                throw new ClassCastException(activityRef.get().toString()
                        + " must implement OnDiscoveryListener");
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        deviceListener = null;
        discoveryListener = null;
        // Undoes onStart: this object stops receiving manager events, and the service is stopped,
        // again only on API level 21 and above.
        if (Build.VERSION.SDK_INT >= 21) {
            if (SWBLEDeviceManager.getInstance() != null) {
                SWBLEDeviceManager.getInstance().removeDeviceCallback(this);
                SWBLEDeviceManager.getInstance().stopService();
            }
        }
    }

    @Override
    public void startScan() {
        boolean ready = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                .getDefaultAdapter();
        // With Bluetooth off, the enable prompt is shown with request code 1 and nothing is
        // recorded, so no scan is pending.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityRef.get().startActivityForResult(enableBtIntent,
                    1);
            ready = false;
        }
        if (ready && activityRef != null) {
            // For example, startScan before the service is up sets scanning to true and returns.
            // onSWBLEServiceStart then sets serviceRunning, sees scanning, and calls startScan
            // again, which takes the else branch.
            if (!serviceRunning) {
                scanning = true;
            } else {
                // Cleared first so that a later service start does not set off another scan by
                // itself.
                scanning = false;
                Log.v(TAG, "startDiscovery "
                        + discoveryListener);
                final LocationManager manager = (LocationManager) activityRef.get().getSystemService(
                        Context.LOCATION_SERVICE);
                // With the GPS provider off, the dialog is shown and the request is dropped,
                // because scanning is already false; startScan must be called again.
                if (!manager
                        .isProviderEnabled(LocationManager.GPS_PROVIDER)) {// GPS
                    AlertDialog.Builder dialog = new AlertDialog.Builder(
                            activityRef.get());
                    dialog.setCancelable(false);
                    dialog.setTitle(activityRef.get().getString(R.string.dialog_gps_required_title))
                            .setMessage(activityRef.get().getString(R.string.dialog_gps_required_message))
                            .setPositiveButton(activityRef.get().getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            activityRef.get()
                                                    .startActivity(
                                                            new Intent(
                                                                    Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                        }
                                    })
                            .setNegativeButton(activityRef.get().getString(android.R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                        }
                                    }).show();
                } else {
                    Log.v(TAG, "doDiscovery "
                            + discoveryListener);
                    if (discoveryListener != null) {
                        discoveryListener.onDeviceFound(Trainer.ProtocolType.BTLE);
                    }
                    foundAddresses.clear();
                    // The search runs inside the manager; found devices come back later through
                    // onSWDevicesListUpdate.
                    SWBLEDeviceManager.getInstance().scanDevice();
                }
            }
        } else {
            Log.v(TAG, "!init or mactivity null " + activityRef);
        }
    }

    @Override
    public void stopScan() {
        // The listener is told the search ended, and the manager is asked to stop scanning even if
        // none was running.
        Log.v(TAG, "stopDiscover " + discoveryListener);
        if (discoveryListener != null) {
            discoveryListener.onDeviceLost(Trainer.ProtocolType.BTLE);
        }
        SWBLEDeviceManager.getInstance().stopScanDevice();
    }

    @Override
    public void onSWBLEServiceStart() {
        // When a scan was requested while the service was down, it is started now that the service
        // is running.
        this.serviceRunning = true;
        if (scanning) {
            startScan();
        }
    }

    @Override
    public void onSWBLEServiceStop() {
        // Only the flag is cleared; a startScan after this waits for the next service start.
        this.serviceRunning = false;
    }

    @Override
    public void onSWDevicesConnected(SWDevice device) {
        Log.v(TAG, "deviceConnected " + device.getName() + " "
                + device.getAddress());

    }

    @Override
    public void onSWDevicesDisconnected(SWDevice device) {

    }

    @Override
    public void onSWDeviceErrorOccurred(SWDeviceConnectionError error) {
        Log.v(TAG, "error occured " + error.toString());
    }

    @Override
    public void onSWDevicesListUpdate() {
        // Each update gives the full device list, so after a list of A, a list of A and B reports
        // only B; the seen list resets at the next started scan.
        for (SWDevice device : SWBLEDeviceManager.getInstance()
                .getDevices()) {
            Log.v(TAG, "onSWDevicesListUpdate " + device.getName()
                    + " " + device.getAddress());
            String address = device.getAddress();
            if (!foundAddresses.contains(address)) {
                foundAddresses.add(address);
                SensorConfig device1 = new SensorConfig();
                device1.address = device.getAddress();
                device1.deviceName = device.getName();
                device1.sensorInfo = Trainer.ProtocolType.BTLE;
                device1.deviceNumber = mode;
                device1.description = address;
                if (null != deviceListener)
                    deviceListener.onSensorConfigured(device1);
            }

        }
    }

}
