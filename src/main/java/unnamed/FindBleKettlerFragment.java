/*
 * Scans for Bluetooth LE devices for a set time when its button is clicked, and hands each newly
 * found device to the host activity as a SensorConfig. The BleController lives between resume and
 * pause: onAttach creates it, onResume and startDiscovery recreate it when null, and onPause
 * releases and clears it. startDiscovery requires the GPS provider, resets the seen-address list,
 * disables the button, starts scanning and schedules stopDiscovery after timeoutMs. Scan results
 * arrive in bleCallback, which forwards only unseen addresses. The public stopDiscovery also lets
 * other code end a scan.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FindBleKettlerFragment extends Fragment {

    private static final String TAG = FindBleKettlerFragment.class.getSimpleName();

    private PermissionRequester locationHelper;
    /**
     * Non-null only on Lollipop and later, and only between attach or resume and the next pause,
     * so each use is guarded by a null check.
     */
    private BleController bleManager;
    SensorConfigListener deviceListener;
    /**
     * Both listener fields hold the host activity, assigned by the casts in onAttach.
     */
    DeviceSearchListener discoveryListener;
    private Activity activity = null;

    public LinearLayout discoveryButton;
    private TextView discoveryButtonText;
    private TextView discoveryDescription;
    /**
     * Only onCreateView reads this, so it has effect only when set before the view exists; false
     * keeps the layout's own visibility.
     */
    public boolean showDescription;

    /**
     * Addresses already reported in the running scan; cleared on each start so every device
     * appears at most once per scan.
     */
    private List<String> discoveredAddresses = new ArrayList<String>();
    private boolean pendingDiscovery = false;
    private boolean locationEnabled = false;
    private int[] extraIds = null;
    /**
     * Default scan period is 20000 ms, or 20 seconds. A restart from onActivityResult switches
     * timeoutMs to 300000 ms (five minutes), and nothing switches it back.
     */
    private final int shortTimeoutMs = 20000;
    private final int longTimeoutMs = 300000;
    private int timeoutMs = shortTimeoutMs;
    private boolean discovering = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_ble_kettler, container, false);

        discoveryButton = (LinearLayout) view.findViewById(R.id.discovery_button);
        discoveryButtonText = (TextView) view.findViewById(R.id.discovery_button_text);
        discoveryDescription = (TextView) view.findViewById(R.id.tvDiscoveryDescription);

        if (showDescription) {
            discoveryDescription.setVisibility(View.VISIBLE);
        }

        discoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDiscovery();
            }
        });

        // Scanning needs Lollipop, so on older versions the button is disabled and the texts are
        // drawn in a fixed ARGB color rather than white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            discoveryButton.setEnabled(true);
            if (discoveryButtonText != null) {
                discoveryButtonText.setTextColor(getResources().getColor(android.R.color.white));
            }
            if (discoveryDescription != null) {
                discoveryDescription.setTextColor(getResources().getColor(android.R.color.white));
            }
        } else {
            discoveryButton.setEnabled(false);
            if (discoveryButtonText != null) {
                discoveryButtonText.setTextColor(0xFF484848);
            }
            if (discoveryDescription != null) {
                discoveryDescription.setTextColor(0xFF484848);
            }
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        locationHelper = new PermissionRequester(this.activity);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleManager = new BleController(this.activity, bleCallback);
        }

        // If the activity is missing either interface, the rethrown ClassCastException stops the
        // attach.
        try {
            deviceListener = (SensorConfigListener) this.activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDeviceDiscoveredListener");
        }

        try {
            discoveryListener = (DeviceSearchListener) this.activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDiscoveryListener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restores the controller that onPause cleared, so scanning works again once the fragment
        // is resumed.
        if (bleManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bleManager = new BleController(activity, bleCallback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // After release the field is nulled, so onResume or startDiscovery create a new controller
        // rather than reuse the released one.
        if (bleManager != null) {
            bleManager.release();
            bleManager = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handles only request code 1 with RESULT_OK: the button comes back and, if
        // pendingDiscovery is set, scanning restarts with the five-minute timeout.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            discoveryButton.setEnabled(true);
            locationEnabled = true;

            if (pendingDiscovery) {
                timeoutMs = longTimeoutMs;
                startDiscovery();
            }
        }
    }

    private void startDiscovery() {
        final LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        new StringBuilder("startDiscovery ").append(locationHelper);

        // A disabled GPS provider blocks the scan and shows a dialog that cannot be dismissed by
        // tapping outside it. OK launches the location settings without waiting for a result, so
        // the scan must be started again by hand. Cancel does nothing else.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                    .setCancelable(false).setTitle(getString(R.string.dialog_gps_required_title))
                    .setMessage(getString(R.string.dialog_gps_required_message))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            builder.show();

        } else {
            new StringBuilder("doDiscovery bleMan is ").append(bleManager);

            // Handles a click arriving while the controller is null. Below Lollipop it stays null,
            // no scan starts, and the stop timer is still scheduled.
            if (bleManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bleManager = new BleController(activity, bleCallback);
            }
            new StringBuilder("doDiscovery after is ").append(bleManager);

            // Announces the start of a BTLE search to the activity; stopDiscovery later sends
            // onDeviceLost.
            if (discoveryListener != null) {
                discoveryListener.onDeviceFound(Trainer.ProtocolType.BTLE);
            }

            discoveredAddresses.clear();
            // Disabling the button for the scan's duration prevents overlapping scans and stacked
            // timers from repeated clicks.
            discoveryButton.setEnabled(false);

            if (bleManager != null) {
                bleManager.startScan();
            }

            //	Note:	Stops scanning after a pre-defined scan period.
            new Handler().postDelayed(new Runnable() {
                // The Handler belongs to the main looper because clicks are handled on the main
                // thread, so with the default timeout stopDiscovery runs there 20 seconds after
                // the click.
                @Override
                public void run() {
                    // bleManager is read when the timer fires. If the fragment paused in between,
                    // it is null and only the button is re-enabled.
                    stopDiscovery();
                }
            }, timeoutMs);
        }
    }

    /**
     * Of the BleListener callbacks only onDeviceFound acts; the connection and GATT callbacks stay
     * empty since the fragment never connects.
     */
    private BleListener bleCallback = new BleListener() {
        @Override
        public void onDeviceFound(BluetoothDevice bluetoothDevice) {
            new StringBuilder("onDeviceDiscovered ").append(bluetoothDevice.getName());
            String address = bluetoothDevice.getAddress();

            // Repeat sightings are filtered by address: three advertisements from one device
            // during a scan give one onSensorConfigured call.
            if (!discoveredAddresses.contains(address)) {
                discoveredAddresses.add(address);

                SensorConfig configuredSensor = new SensorConfig();
                configuredSensor.address = bluetoothDevice.getAddress();
                configuredSensor.deviceName = bluetoothDevice.getName();
                configuredSensor.sensorInfo = Trainer.ProtocolType.BTLE;
                // Devices found here are tagged with the fixed deviceNumber 41, and their
                // description holds the address.
                configuredSensor.deviceNumber = 41;
                configuredSensor.description = address;

                deviceListener.onSensorConfigured(configuredSensor);
            }
        }

        @Override
        public void onConnected(BluetoothDevice connected) {
        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onServicesDiscovered(List<BluetoothGattService> services) {

        }

        @Override
        public void onCharacteristicRead(UUID characteristic, byte[] value) {

        }

        @Override
        public void onCharacteristicWritten(UUID characteristic, boolean success) {

        }

        @Override
        public void onCharacteristicChanged(UUID characteristic, byte[] value) {

        }

        @Override
        public void onDescriptorRead(UUID characteristic, UUID descriptor, byte[] value) {

        }
    };

    /**
     * onDeviceLost is sent even when bleManager is null; the scan is stopped only if a controller
     * exists, and the button returns only on Lollipop and later. The pending timer is not removed,
     * so an early call is followed by a second one when timeoutMs elapses.
     */
    public final void stopDiscovery() {
        if (discoveryListener != null) {
            discoveryListener.onDeviceLost(Trainer.ProtocolType.BTLE);
        }
        if (bleManager != null) {
            bleManager.stopScan2();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            discoveryButton.setEnabled(true);
        }
    }
}
