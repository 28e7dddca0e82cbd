/*
 * Finds Bluetooth Smart sensors and hands each one to the host activity as a SensorConfig. onStart
 * casts the activity to both listener types, and onStop drops them. startScan first needs
 * Bluetooth on, which creates a fresh BleScanner2, and then location on; only then does it clear
 * the address list and restart discovery with bleScanCallback. The callback takes the address from
 * each device's serialized params, can rename or drop some names, and reports each new supported
 * device once. stopScan tells the listener that the scan ended and stops discovery if it is
 * running.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BleScanner extends DeviceScannerBase {
  private static final String TAG = BleScanner.class.getSimpleName();
  /**
   * Both listeners are the host activity itself. They are cast in onStart and cleared in onStop,
   * and every use checks them for null.
   */
  private SensorConfigListener deviceListener;
  private DeviceSearchListener discoveryListener;
  /**
   * Addresses already reported in the current scan; startScan clears the list before discovery
   * restarts.
   */
  private List<String> foundAddresses = new ArrayList<String>();
  /**
   * btOn creates this anew only when the adapter is enabled.
   */
  private BleScanner2 bleScanner;

  /**
   * Read for each discovered device; when false, every name and device passes through unchanged.
   */
  public boolean filterTmsDevices;

  public BleScanner(Activity activity) { super(activity); }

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
    // The base onStop calls stopScan, so the lost notice reaches the listener before the
    // references are cleared here.
    super.onStop();
    deviceListener = null;
    discoveryListener = null;
    bleScanner = null;
  }

  /**
   * When Bluetooth is off, this asks the activity to show the enable prompt with request code 4
   * and returns false. startScan then stops there, so scanning needs a later startScan call.
   */
  private boolean btOn() {
    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    if (!bluetoothAdapter.isEnabled()) {
      if (activityRef.get() != null) {
        Intent enableBTintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activityRef.get().startActivityForResult(enableBTintent, 4);
      }
      return false;
    }
    bleScanner = new BleScanner2(activityRef.get(), bleScanListener);
    return true;
  }

  @Override
  public final void startScan() {
    boolean btOn = btOn();
    if (btOn && activityRef != null) {
      LocationManager lm = (LocationManager) activityRef.get().getSystemService(Context.LOCATION_SERVICE);
      // Location must be on. Otherwise a non-cancelable dialog offers the location settings or a
      // dismiss, and discovery does not start in either case.
      if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
        new AlertDialog.Builder(activityRef.get()).setCancelable(false)
            .setTitle(activityRef.get().getString(AppResources.DialogStringIds.dialog_gps_required_title))
            .setMessage(activityRef.get().getString(AppResources.DialogStringIds.dialog_gps_required_message))
            .setPositiveButton(activityRef.get().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
                Intent onGPS = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activityRef.get().startActivity(onGPS);
              }
            })
            .setNegativeButton(activityRef.get().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialog, final int which) {
              }
            })
            .show();
      } else {
        if (bleScanner == null) {
          // fail
          activityRef.get().runOnUiThread(new ErrorToast(this));
        } else {
          if (discoveryListener != null) {
            discoveryListener.onDeviceFound(Trainer.ProtocolType.BTLE);
          }
          foundAddresses.clear();
          // Stopping first ends any discovery still running with this callback, so the restart
          // begins against the emptied address list.
          bleScanner.stopDiscovery(bleScanCallback);
          bleScanner.startDiscovery(bleScanCallback);
        }
      }
    } else {
      new StringBuilder("!init or mactivity null " + activityRef);
    }
  }

  private BleScanCallback bleScanCallback = new BleScanCallback() {
    @Override
    public final void onDeviceDiscovered(ConnectionParams connectionParams) {
      String TAG = BleScanner.TAG;
      new StringBuilder("onDeviceDiscovered " + connectionParams.getName());
      // The mode from the inherited setMode is read for each device and becomes the config's
      // deviceNumber.
      final int mode = BleScanner.this.mode;
      final ConnectionParams params = connectionParams;
      String address = "";
      // The address comes from the bluetoothDevice key of the serialized params. If the key is
      // absent or parsing fails, it stays empty.
      try {
        JSONObject serialized = null;
        serialized = new JSONObject(params.serialize());
        if (serialized.has("bluetoothDevice")) address = serialized.getString("bluetoothDevice");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Rename TMS10 speed sensors; drop TMC10 and BTWIN CAD devices
      String deviceName = connectionParams.getName();
      // For example, TMS10-0042 becomes BTWIN SPD-0042. Names change or are dropped only while
      // filterTmsDevices is set.
      if (filterTmsDevices && deviceName.startsWith("TMS10-")) {
        deviceName = deviceName.replace("TMS10-", "BTWIN SPD-");
      } else if (filterTmsDevices && (deviceName.startsWith("TMC10-") || deviceName.startsWith("BTWIN CAD-"))) {
        // otherwise remove from scan results
        return;
      }

      // A device is reported only the first time its address appears in this scan, and only if its
      // network type is supported. address holds the whole serialized params, while description
      // holds just the extracted address.
      if (!foundAddresses.contains(address) && params.networkType.isSupported()) {
        foundAddresses.add(address);
        SensorConfig cfg = new SensorConfig();
        cfg.address = params.serialize();
        cfg.deviceName = deviceName;
        cfg.sensorInfo = Trainer.ProtocolType.BTLE;
        cfg.deviceNumber = mode;
        cfg.description = address;
        // Cadence-only sensors always become CADENCE. Combined speed and cadence sensors do so
        // only when cadenceEnabled is set; otherwise sensorKind keeps its default.
        if (params.getSensorType() == AntSensors.BleDeviceKind.BIKE_CADENCE) {
          cfg.sensorKind = EquipmentLoader.SensorKind.CADENCE;
        }
        // autodetect cadence if cadence+speed sensor
        if (params.getSensorType() == AntSensors.BleDeviceKind.BIKE_SPEED_CADENCE && cadenceEnabled) {
          cfg.sensorKind = EquipmentLoader.SensorKind.CADENCE;
        }

        if (deviceListener != null) {
          deviceListener.onSensorConfigured(cfg);
        }
      }
    }

    @Override
    public final void onDeviceLost(ConnectionParams connectionParams) {
    }

    @Override
    public final void onRssiChanged(ConnectionParams connectionParams, int rssi) {
    }
  };

  private BleScanner2.BleScanListener bleScanListener = new BleScanner2.BleScanListener() {
  };

  @Override
  public final void stopScan() {
    // The listener hears that the scan ended even when nothing is running. Discovery is stopped
    // only while the scanner reports it is active.
    if (discoveryListener != null) {
      discoveryListener.onDeviceLost(Trainer.ProtocolType.BTLE);
    }
    if (bleScanner != null) {
      if (bleScanner.isDiscovering()) {
        bleScanner.stopDiscovery(bleScanCallback);
      }
    }
  }
}
