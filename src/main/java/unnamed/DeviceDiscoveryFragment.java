package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides UI for the view with a Bluetooth turn on and find button.
 */
public class DeviceDiscoveryFragment extends Fragment {

    private static final String TAG = DeviceDiscoveryFragment.class.getSimpleName();

    /**
     * Request code that onActivityResult matches for the enable-Bluetooth prompt.
     */
    private static final int ENABLE_BT_REQUEST_ID = 1;

    private Activity activity;

    /**
     * Addresses reported during the current discovery run; clearing them at each start lets a
     * device be reported again in the next run.
     */
    private List<String> foundAddresses;
    /**
     * Set by requestStart, so discovery begins on its own once Bluetooth becomes ready.
     */
    private boolean startRequested;
    private boolean bluetoothReady;
    private boolean discovering;
    private BluetoothAdapter bluetoothAdapter;

    public LinearLayout discoveryButton;
    private TextView titleView;
    private TextView descriptionView;

    SensorConfigListener deviceListener;
    DeviceSearchListener discoveryListener;

    /**
     * Holds one of the DiscoveryMode values; only KETTLER changes the title and description, and
     * any other value uses the standard text.
     */
    public int mode;
    public static final class DiscoveryMode {
        public static final int STANDARD = 1;
        public static final int KETTLER = 2;
        protected DiscoveryMode() { }
    }

    /**
     * Must be set before onCreateView to take effect; only VISIBLE is ever applied here.
     */
    public boolean showDescription;
    
    public DeviceDiscoveryFragment() {
        activity = null;
        foundAddresses = new ArrayList<String>();
        startRequested = false;
        bluetoothReady = false;
        discovering = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_bh, container, false);

        discoveryButton = (LinearLayout) view.findViewById(R.id.discovery_button);
        titleView = (TextView) view.findViewById(R.id.tvDiscoveryTitle);
        descriptionView = (TextView) view.findViewById(R.id.tvDiscoveryDescription);
        if (showDescription)
            descriptionView.setVisibility(View.VISIBLE);
        
        // The texts are set only when the layout has both views.
        if (titleView != null && descriptionView != null) {
            if (mode == DiscoveryMode.KETTLER) {
                titleView.setText(getResources().getString(R.string.discovery_bluetooth_kettler));
                descriptionView.setText(getResources().getString(R.string.discovery_bluetooth_kettler_description));
            } else {
                titleView.setText(getResources().getString(R.string.discovery_bluetooth));
                descriptionView.setText(getResources().getString(R.string.discovery_bluetooth_description));
            }
        }
        
        discoveryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                startDiscovery();
            }
        });

        // check to prompt them to enable BT if necessary.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth; the else branch then still marks
        // Bluetooth as ready.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            // Bluetooth is off. Prompt turning it on.
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result arrives in onActivityResult under ENABLE_BT_REQUEST_ID.
            startActivityForResult(enableIntent, ENABLE_BT_REQUEST_ID);
        } else {
            onBluetoothEnabled();
        }

        return view;
    }

    @Override
    public void onAttach(Activity newActivity) {
        super.onAttach(newActivity);
        // onAttach runs before onCreateView, so both listeners are set before any click or
        // broadcast can reach them.
        activity = newActivity;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            deviceListener = (SensorConfigListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDeviceDiscoveredListener");
        }
        
        // The activity must be a discovery listener as well.
        try {
            discoveryListener = (DeviceSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDiscoveryListener");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case ENABLE_BT_REQUEST_ID:
                // see if bluetooth was enabled successfully.
                if (resultCode == Activity.RESULT_OK) {
                    // If the user refuses, the button and the ready flag stay as they were.
                    onBluetoothEnabled();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        stopDiscovery();
        super.onDestroy();
    }

    /**
     * Enables the button and, if requestStart was called earlier, starts discovery right away.
     */
    private void onBluetoothEnabled() {
        discoveryButton.setEnabled(true);
        bluetoothReady = true;
        if (startRequested) {
            startDiscovery();
        }
    }

    private void startDiscovery() {
        // Set first, because stopDiscovery does nothing, including unregistering the receiver,
        // unless this is true.
        discovering = true;
        if (discoveryListener != null)
            discoveryListener.onDeviceFound(Trainer.ProtocolType.BT);
        
        foundAddresses.clear();

        // disable the button while discovering.
        discoveryButton.setEnabled(false);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered for two filters; the single unregisterReceiver call in
        // stopDiscovery removes both.
        activity.registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        activity.registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Bluetooth was turned off after the view was created, so the button is given back and the
        // user is prompted again. onBluetoothEnabled restarts discovery only if startRequested is
        // set.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            discoveryButton.setEnabled(true);
            // Bluetooth is off. need to enable it to continue
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, ENABLE_BT_REQUEST_ID);
        } else if (bluetoothAdapter != null) {
            // Request discover from BluetoothAdapter
            bluetoothAdapter.startDiscovery();
        } else {
            stopDiscovery();
        }
    }

    /**
     * Does nothing unless a run is active, so the receiver is unregistered at most once per run.
     */
    public final void stopDiscovery() {
        if (discovering) {
            discovering = false;
            if (discoveryListener != null)
                discoveryListener.onDeviceLost(Trainer.ProtocolType.BT);
            
            if (bluetoothAdapter != null) {
                // Stop the discovery
                bluetoothAdapter.cancelDiscovery();
            }

            // Unregister the receiver
            activity.unregisterReceiver(discoveryReceiver);

            discoveryButton.setEnabled(true);
        }
    }

    // The BroadcastReceiver that listens for discovered devices and stops discovery when it is finished
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                boolean alreadyFound = false;
                String address = device.getAddress();
                // Devices are deduplicated by hardware address, so each address is reported only
                // once per run.
                if (foundAddresses.contains(address)) {
                    alreadyFound = true;
                }

                // report the device if it has not been seen yet.
                if (alreadyFound == false) {
                    foundAddresses.add(address);

                    // We will fill in the sensorConfig here. Create an sensorConfig and add the
                    // relevant info.
                    SensorConfig sensorConfig = new SensorConfig();
                    sensorConfig.address = address;
                    sensorConfig.deviceName = device.getName();
                    sensorConfig.sensorInfo = Trainer.ProtocolType.BT;
                    sensorConfig.deviceNumber = 6;
                    
                    // The address doubles as the description.
                    sensorConfig.description = address;
                    deviceListener.onSensorConfigured(sensorConfig);
                }
            } 
            // When discovery is finished, stop it
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // When discovery ends on its own, it goes through the same stop path as a manual
                // stop.
                stopDiscovery();
            }
        }
    };

    /**
     * Marks that the user wants discovery started; starts it now if Bluetooth is already ready.
     */
    public final void requestStart() {
        // Remembered even when Bluetooth is not ready, so onBluetoothEnabled can start discovery
        // later.
        startRequested = true;
        if (bluetoothReady) {
            startDiscovery();
        }
    }
}
