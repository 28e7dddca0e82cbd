/*
 * Turns Bluetooth off and back on. toggle registers a receiver for adapter state changes and then
 * disables the adapter. When STATE_OFF arrives, the receiver waits delayMs on the main looper and
 * enables the adapter again. STATE_ON clears the toggling flag and unregisters the receiver. The
 * flag, guarded by the ToggleState monitor, rejects a second toggle while one is underway.
 * toggleWithDelay schedules toggle on the same main-looper worker.
 */
package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class BluetoothToggler {
    public final Logger log;
    public final MainLooperWorker logger;
    final int delayMs;
    /**
     * Serves as both the lock and the flag holder; the flag is set only after disable succeeds and
     * cleared on STATE_ON.
     */
    final ToggleState state = new ToggleState();
    Context context;
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra yields ERROR, which matches no case and is logged in the default
                // branch.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        log.debug("onReceive STATE_OFF");
                        // The adapter is re-enabled only after the delay, not directly from the
                        // broadcast.
                        BluetoothToggler.this.logger.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                final BluetoothManager manager = (BluetoothManager) BluetoothToggler.this.context.getSystemService(Context.BLUETOOTH_SERVICE);
                                final BluetoothAdapter adapter = manager.getAdapter();
                                // If something else turned the adapter on during the delay,
                                // nothing is enabled and only an error is logged.
                                if (!adapter.isEnabled()) {
                                    if (adapter.enable())
                                        log.debug("enabling bluetooth");
                                    else
                                        log.error("btAdapter.enable() return false");
                                } else
                                    log.error("Unexpected state after STATE_OFF delay");
                            }
                        }, delayMs);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        log.debug("onReceive STATE_ON");
                        // Takes the same lock as toggle, so a toggle call on another thread sees
                        // the cleared flag.
                        synchronized (BluetoothToggler.this.state) {
                            BluetoothToggler.this.state.toggling = false;
                        }
                        unregisterStateReceiver();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        log.debug("onReceive STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        log.debug("onReceive STATE_TURNING_ON");
                        break;
                    default:
                        log.error("onReceive UNKNWON_STATE", state);
                        break;
                }
            }
        }
    };

    public BluetoothToggler(Context context, int delayMs, String prefix) {
        this.context = context;
        this.delayMs = delayMs;
        this.log = new Logger(prefix);
        this.logger = MainLooperWorker.ofMainLooper("BTLEToggler");
    }

    public BluetoothToggler(Context context) {
        this(context, 1000, "BTLEToggler");
    }

    /**
     * Tolerates a receiver that is not registered, so it can run from both STATE_ON and the
     * failure path in toggle.
     */
    final void unregisterStateReceiver() {
        try {
            this.context.unregisterReceiver(stateReceiver);
        } catch (final IllegalArgumentException ignored) {
            // receiver was not registered
        }
    }

    public boolean toggle() {
        log.debug("toggle");
        // The check, register and disable steps all run under one lock, so two concurrent calls
        // cannot both pass the toggling check.
        synchronized (state) {
            if (state.toggling) {
                log.error("toggle called whilst already toggling");
                return false;
            }
            final BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter adapter = manager.getAdapter();
            // The cycle must start from on, so toggle returns false when the adapter is already
            // off.
            if (!adapter.isEnabled()) {
                log.error("toggle called whilst BT is off");
                return false;
            }
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The receiver is registered before disable so the STATE_OFF broadcast cannot be
            // missed.
            context.registerReceiver(stateReceiver, filter);
            if (adapter.disable()) {
                log.debug("toggle disabling bluetooth");
                state.toggling = true;
                return true;
            }
            log.error("toggle btAdapter.disable() returned false");
            // Failure path undoes the registration and leaves toggling false, so a later toggle
            // can try again.
            unregisterStateReceiver();
            return false;
        }
    }

    /**
     * Runs toggle after delayMs on the main looper; its result is dropped.
     */
    public void toggleWithDelay(int delayMs) {
        // Uses the parameter, not the delayMs field that governs the re-enable wait.
        logger.postDelayed(new BluetoothToggler$2(this), delayMs);
    }

    final class ToggleState {
        boolean toggling;
    }
}
