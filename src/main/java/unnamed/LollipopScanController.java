/*
 * Scans for Bluetooth LE devices with a TreadmillController that is built fresh on each startScan,
 * and reports each newly seen address to the hosting activity as a BTLE SensorConfig. On API
 * levels below 21 no controller is built, and startScan only logs. Otherwise startScan connects
 * the controller, requires Bluetooth to be on and the GPS provider enabled, and then announces the
 * search, resets the seen-address list and starts the scan. stopScan stops the controller only
 * once the scanning flag is set. onStart and onStop bind and clear the activity as the two
 * listener interfaces.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class LollipopScanController extends DeviceScannerBase {
	// Debugging
	private static final String TAG = LollipopScanController.class.getSimpleName();
	

	/**
	 * Bound to the activity in onStart and cleared in onStop; the scan callback checks it for null
	 * before delivering.
	 */
	SensorConfigListener deviceListener;

	/**
	 * Addresses reported in the current scan; cleared just before the scanner starts.
	 */
	List<String> foundAddresses = new ArrayList<>();

	/**
	 * Replaced by a new instance on every startScan on API level 21 and above; null until the
	 * first such call.
	 */
	private TreadmillController scanner;
	private boolean scanning;
	
	private DeviceSearchListener discoveryListener;

	public LollipopScanController(Activity activity) {
		super(activity);
	}

	/**
	 * The whole setup is skipped when the activity reference yields null.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (activityRef.get() != null) {
			try {
				deviceListener = (SensorConfigListener)activityRef.get();
			} catch (ClassCastException e) {
				// The activity must implement both listener interfaces; a failed cast is rethrown
				// with a message naming the activity.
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
	}

	@Override
	public void startScan() {
		boolean ready = true;
		if (Build.VERSION.SDK_INT >= 21) {
            // A new controller and result callback are made on every call, before the Bluetooth
            // and location checks, and connect is called on it right away.
            scanner = new TreadmillController(activityRef.get(), new BleScanSupport.ScanResultCallback() {
				@Override
                public void onDeviceFound(BluetoothDevice newDevice) {
                    Log.v(TAG, "onDeviceDiscovered " + newDevice.getName());
                    String address = newDevice.getAddress();
                    // Repeated reports of one address within a scan produce one SensorConfig; for
                    // example, reports of A, A, B give two calls.
                    if (!foundAddresses.contains(address)) {
                        Log.v(TAG, "adding " + newDevice.getName());
                        foundAddresses.add(address);
                        SensorConfig device1 = new SensorConfig();
                        device1.address = newDevice.getAddress();
                        device1.deviceName = newDevice.getName();
                        device1.sensorInfo = Trainer.ProtocolType.BTLE;
                        device1.deviceNumber = mode;
                        device1.description = address;
                        if (null != deviceListener)
						deviceListener.onSensorConfigured(device1);
                    }    
                }
            });
            scanner.connect();
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// With Bluetooth off, the enable prompt is shown and ready becomes false, so the
			// location check and the scan are skipped until startScan is called again.
			if (!adapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activityRef.get().startActivityForResult(enableBtIntent, 1);
				ready = false;
			}
		} else {
			// Below API level 21, ready is false, so only the log line at the end runs.
			ready = false;
		}
		if (ready && activityRef != null) {
			final LocationManager manager = (LocationManager) activityRef.get().getSystemService(Context.LOCATION_SERVICE);
			// With the GPS provider off, the dialog is shown and the method returns before the
			// listener is notified or scanning is set.
			if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {// GPS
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
								activityRef.get().startActivity(
										new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
					.setNegativeButton(activityRef.get().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(
								DialogInterface dialog,
								int which) {
							}
						}).show();
				return;
			}

			// If no controller exists, a toast is posted to the UI thread and the method returns
			// without notifying the discovery listener.
			if (scanner == null) {
				activityRef.get().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activityRef.get(), "Error: could not discover Bluetooth Smart devices", Toast.LENGTH_SHORT).show();
					}
				});
				return;
			}
			
			
			if (discoveryListener != null) {
				discoveryListener.onDeviceFound(Trainer.ProtocolType.BTLE);
			}
			foundAddresses.clear();
			// Records that the scan was issued. stopScan stops the scanner only once this is set.
			scanning = true;
			scanner.startScan();
		} else {
			Log.v(TAG, "!init or mactivity null " + activityRef);
		}
	}

	@Override
	public void stopScan() {
		// The listener is told the search ended in every case, but the controller is stopped only
		// after a scan has been issued.
		if (discoveryListener != null)
			discoveryListener.onDeviceLost(Trainer.ProtocolType.BTLE);
		if (scanner != null && scanning)
			scanner.stopScan();

	}

}
