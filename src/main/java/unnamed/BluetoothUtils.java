package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

@SuppressWarnings("JavaDoc")
public class BluetoothUtils {

    /**
     * Checks if BLE is supported and if Bluetooth is enabled.
     *
     * @return
     *        <p>BT_NOT_SUPPORTED - if device does not have BT adapter;</p>
     *        <p>BTLE_NOT_SUPPORTED - if device does not have BT LE or if something went wrong;</p>
     *        <p>BTLE_ENABLED or BTLE_NOT_ENABLED otherwise.</p>
     */
    public static BluetoothState getBluetoothState(Context context) {

        BluetoothState state = BluetoothState.BT_NOT_SUPPORTED;

        try {

            // A null default adapter means the device has no Bluetooth at all. This is checked
            // before LE support.
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {

                PackageManager packageManager = context.getPackageManager();
                assert packageManager != null;
                // LE support is checked before the enabled flag, so a device without LE reports
                // BTLE_NOT_SUPPORTED even while Bluetooth is on.
                if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

                    state = BluetoothState.BTLE_NOT_SUPPORTED;
                } else if (!bluetoothAdapter.isEnabled()) {

                    state = BluetoothState.BTLE_NOT_ENABLED;
                } else {

                    state = BluetoothState.BTLE_ENABLED;
                }
            } else {

                state = BluetoothState.BT_NOT_SUPPORTED;
            }
        } catch (Exception ignored) {

            // Any exception from the adapter or the package manager is reported as
            // BTLE_NOT_SUPPORTED, as documented above.
            state = BluetoothState.BTLE_NOT_SUPPORTED;
        }
        return state;
    }

    /**
     * Checks if Bluetooth (not BT LE) is enabled.
     * Only use this method if you are absolutely sure that your working device supports BT LE.
     * Otherwise use {@link #getBluetoothState(android.content.Context)} to check if BT LE is enabled.
     *
     * @param context
     *
     * @return true if enabled
     */
    public static boolean isBluetoothEnabled(Context context) {

        // getAdapter() returns null on a device without Bluetooth, so this call throws there. That
        // is why the doc restricts it to devices known to have BT LE.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        assert bluetoothManager != null;
        return bluetoothManager.getAdapter()
                .isEnabled();
    }

    /**
     * Enum to represent Bluetooth state.
     */
    public enum BluetoothState {

        /**
         * Device does not have any Bluetooth.
         */
        BT_NOT_SUPPORTED,

        /**
         * Device has Bluetooth LE. Bluetooth is enabled.
         */
        BTLE_ENABLED,

        /**
         * Device has Bluetooth LE. Bluetooth is NOT enabled.
         */
        BTLE_NOT_ENABLED,

        /**
         * Device does not have Bluetooth LE.
         */
        BTLE_NOT_SUPPORTED;
    }

}
