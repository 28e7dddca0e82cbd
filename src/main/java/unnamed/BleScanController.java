/*
 * Discovers Bluetooth LE devices through a BleController and reports each newly seen address to
 * the hosting activity as a SensorConfig marked BTLE. onStart rebuilds the controller and binds
 * the activity as both listener types, and onStop clears the listeners and releases the
 * controller, so startScan and stopScan are meant to run between those two calls. startScan first
 * asks for Bluetooth to be switched on, then requires the GPS provider to be enabled. Only then
 * does it notify the discovery listener, clear the seen-address list and start the scan. Results
 * arrive on bleCallback, which drops addresses already reported in the current scan.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleScanController extends DeviceScannerBase {
	// Debugging
	private static final String TAG = BleScanController.class.getSimpleName();
	/**
	 * Bound to the activity in onStart and cleared in onStop; receives one SensorConfig per newly
	 * seen address.
	 */
	SensorConfigListener deviceListener;
	/**
	 * Told when a BTLE search starts and when it stops; bound and cleared together with
	 * deviceListener.
	 */
	DeviceSearchListener discoveryListener;
	private PermissionRequester gpsHelper;
	/**
	 * Addresses already reported during the current scan; cleared at each startScan so a new scan
	 * reports every device again.
	 */
	private List<String> foundAddresses = new ArrayList<>();
	/**
	 * Only created on API level 21 and above, so it stays null on older devices; every use checks
	 * for null first.
	 */
	private BleController bleManager;

	public BleScanController(Activity activity) {
		super(activity);
	}

	/**
	 * Only onDeviceFound does any work; the GATT and connection callbacks are left empty because
	 * this class only scans.
	 */
	private BleListener bleCallback = new BleListener() {
		@Override
		public void onDeviceFound(BluetoothDevice device) {
			Log.v(TAG, "onDeviceDiscovered " + device.getName());
			String address = device.getAddress();
			// A scan can report the same device many times; for example, three reports from one
			// address within a scan produce a single onSensorConfigured call.
			if (!foundAddresses.contains(address)) {
				foundAddresses.add(address);
				SensorConfig device1 = new SensorConfig();
				device1.address = device.getAddress();
				device1.deviceName = device.getName();
				device1.sensorInfo = Trainer.ProtocolType.BTLE;
				// Copies the inherited mode value into deviceNumber, and the address doubles as
				// the description.
				device1.deviceNumber = mode;
				device1.description = address;
				if (null != deviceListener)
					deviceListener.onSensorConfigured(device1);
			}
		}

		@Override
		public void onCharacteristicRead(UUID uuid,
		                                               byte[] value) {

		}

		@Override
		public void onServicesDiscovered(List<BluetoothGattService> services) {

		}
		@Override
		public void onCharacteristicWritten(UUID uuid,
		                                                boolean succeess) {

		}

		@Override
		public void onCharacteristicChanged(UUID uuid, byte[] data) {

		}

		@Override
		public void onDescriptorRead(UUID uuid,
		                                             UUID characteristic, byte[] value) {

		}

		@Override
		public void onConnected(BluetoothDevice device) {

		}

        @Override
        public void onDisconnected() {

        }
    };


	@Override
	public void onStart() {
		super.onStart();
		// Without an activity there is nothing to build the controller or bind the listeners from,
		// so the whole setup is skipped.
		if (activityRef.get() != null) {
			// A controller left from an earlier start is stopped and released first, so two
			// controllers never feed the same callback.
			if (bleManager != null) {
				bleManager.stopScan2();
				bleManager.release();
				bleManager = null;
			}

			gpsHelper = new PermissionRequester(activityRef.get());
			if (Build.VERSION.SDK_INT >= 21) {
            	bleManager = new BleController(activityRef.get(), bleCallback);
			}
			try {
				// The activity must implement both listener interfaces; a failed cast is rethrown
				// with a message naming the activity.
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
        // With the listeners cleared, results that arrive after onStop are dropped by the null
        // check in the callback.
        deviceListener = null;
        discoveryListener = null;
        if (bleManager != null) {
        	bleManager.release();
        	bleManager = null;
        }
	}

    @Override
    public void startScan() {
        boolean ready = true;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();
        // If Bluetooth is off, the system enable prompt is shown with request code 1 and nothing
        // else happens; startScan has to be called again once Bluetooth is on.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(
                BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activityRef.get().startActivityForResult(enableBtIntent,
                1);
            ready = false;
        }
        if (ready && activityRef != null) {
            final LocationManager manager = (LocationManager) activityRef.get().getSystemService(
                Context.LOCATION_SERVICE);
            // When the GPS provider is off, a dialog that cannot be dismissed by tapping outside
            // offers the location settings screen, and no scan is started; OK opens the settings
            // and Cancel just closes the dialog.
            if (!manager
                .isProviderEnabled(LocationManager.GPS_PROVIDER)){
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
                // Rebuilds the controller if onStop released it. Below API level 21 it stays null,
                // so the listener is still told a search began but no scan runs.
                if (bleManager == null) {
                	if (Build.VERSION.SDK_INT >= 21) {
                    	bleManager = new BleController(activityRef.get(), bleCallback);
                	}
                }
                
                if (discoveryListener != null) {
                	discoveryListener.onDeviceFound(Trainer.ProtocolType.BTLE);
                }
                // Cleared before the scan starts so devices seen in an earlier scan are reported
                // again.
                foundAddresses.clear();
                if (bleManager != null)
                	bleManager.startScan();
            }
        } else {
            Log.v(TAG, "!init or mactivity null " + activityRef);
        }
    }

	@Override
	public void stopScan() {
        // The listener is notified even when no scan is running; the controller is kept so the
        // next startScan can reuse it.
        if (discoveryListener != null)
			discoveryListener.onDeviceLost(Trainer.ProtocolType.BTLE);
        if (bleManager != null)
            bleManager.stopScan2();
	}

}
