/*
 * Runs a Bluetooth LE device search through a BleController and hands each newly seen address to
 * the hosting activity as a BTLE SensorConfig, logging the controller state while startScan runs.
 * onStart replaces any existing controller and binds the activity as the SensorConfigListener and
 * the DeviceSearchListener. onStop stops and releases the controller and unbinds both listeners.
 * startScan goes ahead only when Bluetooth is on and the GPS provider is enabled. It then
 * announces the search, resets the seen-address list and starts scanning, and the callback drops
 * repeat reports of an address within one scan.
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

public class BleScanLoggingController extends DeviceScannerBase {

	private static final String TAG = BleScanLoggingController.class
		.getSimpleName();

	/**
	 * Bound to the activity in onStart and cleared in onStop; null checks in the callback skip
	 * delivery while it is unset.
	 */
	SensorConfigListener deviceListener;

	/**
	 * Addresses reported in the current scan; cleared at each startScan.
	 */
	private List<String> foundAddresses = new ArrayList<>();

	DeviceSearchListener discoveryListener;

	/**
	 * Created only on API level 21 and above; it stays null elsewhere, and every use checks for
	 * null.
	 */
	private BleController bleManager;

	public BleScanLoggingController(Activity activity) {
		super(activity);
	}

	private PermissionRequester gpsHelper;

	/**
	 * Only onDeviceFound does any work; the GATT and connection callbacks stay empty because this
	 * class only scans.
	 */
	private BleListener bleCallback = new BleListener() {
		@Override
		public void onDeviceFound(BluetoothDevice device) {
			String address = device.getAddress();
			// For example, if one device is reported five times in a scan, only the first report
			// creates a SensorConfig.
			if (!foundAddresses.contains(address)) {
				foundAddresses.add(address);
				SensorConfig device1 = new SensorConfig();
				device1.address = device.getAddress();
				device1.deviceName = device.getName();
				device1.sensorInfo = Trainer.ProtocolType.BTLE;
				// deviceNumber takes the inherited mode value, and the description repeats the
				// address.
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
		// Without an activity nothing is set up, and the listeners keep their previous values.
		if (activityRef.get() != null) {
			// Any controller from an earlier start is stopped and released before a new one is
			// built, so only one controller feeds bleCallback.
			if (bleManager != null) {
				bleManager.stopScan2();
				bleManager.release();
				bleManager = null;
			}

			gpsHelper = new PermissionRequester(activityRef.get());
			if (Build.VERSION.SDK_INT >= 21) {
            	bleManager = new BleController(activityRef.get(), bleCallback);
			}
			// A failed cast means the activity does not implement the interface; it is rethrown
			// with a message naming the activity.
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
		// The scan is stopped before the controller is released and dropped; a later onStart or
		// startScan builds a new one.
		if (bleManager != null) {
			bleManager.stopScan2();
        	bleManager.release();
        	bleManager = null;
		}
	}

	@Override
	public void startScan() {
		boolean ready = true;
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter
			.getDefaultAdapter();
		// With Bluetooth off, the enable prompt is shown with request code 1 and the call ends;
		// startScan must be called again once Bluetooth is on.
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
			Log.v(TAG, "startDiscovery "
				+ gpsHelper);
			// With the GPS provider off, a dialog that cannot be dismissed by tapping outside
			// offers the location settings, and no scan starts on either button.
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
					+ "bleMan is " + bleManager);
				// Recreates the controller after onStop has released it; below API level 21 it
				// remains null, so the listener is told a search began but no scan runs.
				if (bleManager == null) {
                if (Build.VERSION.SDK_INT >= 21) {
                	bleManager = new BleController(activityRef.get(), bleCallback);
                }
				}
				Log.v(TAG, "doDiscovery after is "
					+ bleManager);
				
				if (discoveryListener != null) {
					discoveryListener.onDeviceFound(Trainer.ProtocolType.BTLE);
				}
				// Reset before starting so every device is reported afresh in this scan.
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
		// The listener is told the search ended even if no scan was running; the controller itself
		// is kept for reuse.
		if (discoveryListener != null)
			discoveryListener.onDeviceLost(Trainer.ProtocolType.BTLE);
        if (bleManager != null)
		bleManager.stopScan2();

	}

}
