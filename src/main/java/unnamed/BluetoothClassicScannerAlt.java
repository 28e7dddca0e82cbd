/*
 * Searches for classic Bluetooth devices through the adapter's discovery broadcasts and passes
 * each new one to the host activity as a SensorConfig. The host activity must implement both
 * listener interfaces, which onStart checks by casting. startScan turns on a single receiver for
 * found and finished events and starts discovery. The receiver reports unseen addresses and
 * restarts discovery each time it completes, until stopScan cancels it and unregisters the
 * receiver. A scanning flag ensures the receiver is unregistered once per registration.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class BluetoothClassicScannerAlt extends DeviceScannerBase {
  private static final String TAG = BluetoothClassicScannerAlt.class.getSimpleName();
  /**
   * Filled by the overriding setMode and copied into every config's deviceNumber; the inherited
   * mode field stays unused here.
   */
  private int deviceType;
  private List<String> foundAddresses = new ArrayList<String>();
  /**
   * Set in startScan and cleared in stopScan, so an unregister only happens after a matching
   * register.
   */
  private boolean scanning = false;
  // adapter
  private BluetoothAdapter bluetoothAdapter;
  SensorConfigListener deviceListener;
  DeviceSearchListener discoveryListener;

  public BluetoothClassicScannerAlt(Activity activity) { super(activity); }

  @Override
  public final void onStart() {
    super.onStart();
    if (activityRef.get() != null) {
      // Make sure activity implements this interface.
      try {
        deviceListener = (SensorConfigListener) activityRef.get();
      } catch (ClassCastException e) {
        throw new ClassCastException(activityRef.get().toString()
            + " must implement OnDeviceDiscoveredListener");
      }

      try {
        discoveryListener = (DeviceSearchListener) activityRef.get();
      } catch (ClassCastException e) {
        throw new ClassCastException(activityRef.get().toString() +
            " must implement OnDiscoveryListener");
      }
    }
  }

  @Override
  public final void onStop() {
    super.onStop();
    deviceListener = null;
    discoveryListener = null;
  }

  @Override
  public final void startScan() {
    // If the adapter exists but is disabled, the enable prompt is requested with code 1 and
    // nothing else happens. With no adapter, the receiver is still registered, but no discovery
    // begins.
    boolean btOn = true;
    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
      btOn = false;
      Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activityRef.get().startActivityForResult(enableBT, 1);
    }
    if (btOn && activityRef != null) {
      scanning = true;
      if (discoveryListener != null) {
        discoveryListener.onDeviceFound(Trainer.ProtocolType.BT);
      }
      foundAddresses.clear();

      // Register the BroadcastReceiver
      IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
      // One receiver serves both the found and the finished broadcasts, branching on the action.
      activityRef.get().registerReceiver(scanReceiver, filter);

      filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
      activityRef.get().registerReceiver(scanReceiver, filter);

      bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
      if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
        Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activityRef.get().startActivityForResult(enableBT, 1);
      } else if (bluetoothAdapter != null) {
        bluetoothAdapter.startDiscovery();
      }
    } else {
      new StringBuilder("!init or mactivity null " + activityRef);
    }
  }

  @Override
  public final void stopScan() {
    if (scanning) {
      scanning = false;
      if (discoveryListener != null) {
        discoveryListener.onDeviceLost(Trainer.ProtocolType.BT);
      }
      if (bluetoothAdapter != null) {
        bluetoothAdapter.cancelDiscovery();
      }
      activityRef.get().unregisterReceiver(scanReceiver);
    }
  }

  /**
   * Reports found devices and restarts discovery when it finishes.
   **/
  private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // A finished broadcast triggers a new discovery, which keeps the search cycling until
      // stopScan cancels it.
      String action = intent.getAction();
      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String address = device.getAddress();
        // The hardware address both dedupes and identifies the device, filling address and
        // description alike. The device name may be null when the device advertises none.
        if (!foundAddresses.contains(address)) {
          foundAddresses.add(address);
          SensorConfig cfg = new SensorConfig();
          cfg.address = address;
          cfg.deviceName = device.getName();
          cfg.sensorInfo = Trainer.ProtocolType.BT;
          cfg.deviceNumber = deviceType;
          cfg.description = address;
          if (deviceListener != null) {
            deviceListener.onSensorConfigured(cfg);
          }
        }
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        // Keep discovering
        bluetoothAdapter.startDiscovery();
      }
    }
  };

  @Override
  public final void setMode(int mode) {
    this.deviceType = mode;
  }
}
