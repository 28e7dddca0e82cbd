/*
 * Runs classic Bluetooth discovery through the default adapter and reports each newly found device
 * to the hosting activity as a BT SensorConfig. startScan registers a broadcast receiver for
 * found-device and discovery-finished broadcasts and then starts discovery. The receiver restarts
 * discovery whenever a round finishes, so the search continues until stopScan cancels it and
 * unregisters the receiver. The scanning flag pairs the two calls. The listeners are bound from
 * the activity in onStart and cleared in onStop.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ClassicScanController extends DeviceScannerBase {

	private static final String TAG = ClassicScanController.class
		.getSimpleName();

	SensorConfigListener deviceListener;

	/**
	 * Addresses reported since the last startScan; cleared there so each scan reports every device
	 * once.
	 */
	private List<String> foundAddresses = new ArrayList<>();

	DeviceSearchListener discoveryListener;

	public ClassicScanController(Activity activity) {
		super(activity);
	}

	/**
	 * Assigned in startScan and then read by the receiver and stopScan; null when the device has
	 * no Bluetooth adapter.
	 */
	private BluetoothAdapter bluetoothAdapter;

	/**
	 * True from a startScan that passed the Bluetooth check until stopScan; it keeps stopScan from
	 * unregistering a receiver that was never registered.
	 */
	private boolean scanning = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context,
			Intent intent) {
			// A single receiver serves both registered actions, so the action string decides
			// whether to record a device or restart discovery.
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Create a new device item
				String address = device.getAddress();
				// For example, a device found in two discovery rounds yields one SensorConfig
				// until the next startScan clears the list.
				if (!foundAddresses.contains(address)) {
					foundAddresses.add(address);
					SensorConfig device1 = new SensorConfig();
					device1.address = (address);
					device1.deviceName = device.getName();
					device1.sensorInfo = Trainer.ProtocolType.BT;
					device1.deviceNumber = mode;
					device1.description = address;
					if (null != deviceListener)
						deviceListener.onSensorConfigured(device1);
				}
				// When discovery is finished, start it again
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
				.equals(action)) {
				// Restarting here keeps discovery running continuously between startScan and
				// stopScan.
				bluetoothAdapter.startDiscovery();
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		if (activityRef.get() != null) {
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
	}

	@Override
	public void startScan() {
		boolean ready = true;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, the enable prompt is shown with request code 1; ready becomes false,
		// so nothing is registered and scanning stays false.
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activityRef.get().startActivityForResult(enableBtIntent,
				1);
			ready = false;
		}
		if (ready && activityRef != null) {
            // Set before the receiver is registered so that stopScan always undoes the
            // registration done below.
            scanning = true;
			if (discoveryListener != null) {
				discoveryListener.onDeviceFound(Trainer.ProtocolType.BT);
			}
			foundAddresses.clear();

			// Register for broadcasts when a device is discovered
			IntentFilter filter = new IntentFilter(
				BluetoothDevice.ACTION_FOUND);
			activityRef.get().registerReceiver(receiver, filter);
			// Register for broadcasts when discovery has finished
			filter = new IntentFilter(
				BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			activityRef.get().registerReceiver(receiver, filter);

			bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
			// Discovery only starts when an adapter exists and is enabled.
			if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
				activityRef.get().startActivityForResult(enableBtIntent,
					1);
			} else if (bluetoothAdapter != null) {
				bluetoothAdapter.startDiscovery();
			}
		} else {
			Log.v(TAG, "!init or mactivity null " + activityRef);
		}
	}

	@Override
	public void stopScan() {
        // Makes repeated stopScan calls, or a stopScan without a started scan, do nothing.
        if (scanning) {
        	scanning = false;
			if (discoveryListener != null)
			    discoveryListener.onDeviceLost(Trainer.ProtocolType.BT);
			if (bluetoothAdapter != null)
				bluetoothAdapter.cancelDiscovery();
			// Unregistering ends both the found-device and the restart handling of the receiver.
			activityRef.get().unregisterReceiver(receiver);
		}

	}

}
