/*
 * Tracks the Bluetooth adapter's power state and hands each change to a subclass hook. start first
 * reads the adapter's current state into bluetoothState, then lets the base class register for
 * ACTION_STATE_CHANGED, so the first broadcast already has a real previous state. onReceive2 maps
 * each broadcast to a BluetoothState, passes it to onStateChanged together with the stored state,
 * and then stores it.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothStateListener extends ReceiverIntentListener {

    private static final Logger LOG2 = new Logger("BluetoothIntentListener");

    public enum BluetoothState {
        DISABLED (0x0A),
        DISABLING (0x0D),
        ENABLED (0x0C),
        ENABLING (0x0B),
        /**
         * The cast makes this code -1; fromCode widens the byte back to int, so it matches -1, not
         * 255.
         */
        UNKNOWN ((byte) 0xFF),
        ;

        public static final BluetoothState[] ALL = values();

        final byte code;

        BluetoothState(int code) {
            this.code = (byte) code;
        }

        /**
         * Scans the cached values in order; a code with no constant gives null, which onReceive2
         * replaces with UNKNOWN.
         */
        public static BluetoothState fromCode(final int code) {
            for (final BluetoothState type : ALL) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }

    }

    /**
     * Holds the last state seen and stays UNKNOWN if start finds no manager or no adapter.
     */
    private BluetoothState bluetoothState = BluetoothState.UNKNOWN;

    // Called on every adapter state change; subclasses override to react.
    public void onStateChanged(final BluetoothState newState, final BluetoothState oldState) {}

    @Override
    public final boolean start(final Context context) {
        final BluetoothManager bluetoothManager = (BluetoothManager) context
                .getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null) {
                switch (bluetoothAdapter.getState()) {
                    case BluetoothAdapter.STATE_OFF:
                        bluetoothState = BluetoothState.DISABLED;
                        break;
                    case BluetoothAdapter.STATE_ON:
                        bluetoothState = BluetoothState.ENABLED;
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        bluetoothState = BluetoothState.DISABLING;
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        bluetoothState = BluetoothState.ENABLING;
                        break;
                    default:
                        bluetoothState = BluetoothState.UNKNOWN;
                }
            }
        }
        // This line is reached even when already started, so the stored state is refreshed before
        // the base class reports false.
        return super.start(context);
    }

    @Override
    public final void onReceive2(final String intentAction, final Intent intent) {
        assert intentAction != null;
        assert intent != null;

        if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra falls back to UNKNOWN.code, which is -1 as an int, so fromCode still
            // finds UNKNOWN and nothing is logged.
            final int stateCode = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothState.UNKNOWN.code);
            BluetoothState newState = BluetoothState.fromCode(stateCode);
            if (newState == null) {
                LOG2.error("onReceive ACTION_STATE_CHANGED invalid stateCode",
                        stateCode);
                newState = BluetoothState.UNKNOWN;
            }
            // The hook must run before the assignment so that it receives the previous state as
            // oldState.
            onStateChanged(newState, bluetoothState);
            bluetoothState = newState;
        }
    }

    @Override
    public final void addActions(final IntentFilter intentFilter) {
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }
}
