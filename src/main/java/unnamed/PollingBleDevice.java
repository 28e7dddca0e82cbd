/*
 * Trainer bound to one BLE address that reconnects from a scheduler thread. onStart starts a
 * repeating task that drops the link and opens it again. onConnected marks the link up, so the
 * task cancels itself. onDisconnected halts the trainer and restarts the loop while polling is
 * enabled. resume() ends the loop and disconnects, and onUpdate shuts down the controller's
 * worker.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Trainer that keeps a BLE link to one device address. It retries on a fixed schedule until
 * onConnected reports the link.
 */
public class PollingBleDevice extends Trainer implements BleListener {
	private ScheduledExecutorService connectScheduler = Executors.newScheduledThreadPool(1); // The scheduler that continuously tries to connect to the specified device.
	private ScheduledFuture pollTask; // The task that is scheduled to attempt connection.
	private boolean pollingEnabled; // A control variable that should be true if the connection needs to be persisted.
	protected boolean sessionStarted; // True if an auto start was triggered.
	protected boolean connectionLost; // If a connection is currently established.
	protected boolean connecting; // True while the first connection attempt is still pending.
	private String deviceAddress;
	protected BleController gatt; // BLE Client class for communication with the device.

	public PollingBleDevice(Context context, String address) { // The constructor accepts a BLE MAC address
		super();
		this.deviceAddress = address;
		// The device passes itself as the controller's listener, so connection events arrive
		// through the BleListener callbacks below.
		gatt = new BleController(context, this);
	}

	@Override
	public void onStart() {
		super.onStart();
		pollingEnabled = true;
		connecting = true;
		// Only one poll loop may run, so any earlier task is cancelled before a new one is
		// scheduled.
		if (pollTask != null) {
			pollTask.cancel(true);
			pollTask = null;
		}
		// The first attempt comes after 1 s, then every 3 s. Each run drops the current link and
		// halts the trainer before connecting again. Once onConnected has set connectionLost, the
		// task cancels itself.
		pollTask = connectScheduler.scheduleAtFixedRate(() -> {
			// Runs on the scheduler's single thread, not the caller's, so the fields it reads are
			// shared with the BLE callbacks.
			if (!connectionLost) {
				// Clearing connecting after the first run lets a later onDisconnected schedule a
				// new loop.
				connecting = false;
				if (!connectionLost && gatt != null) {
					gatt.disconnect();
					// haltSuper calls Trainer's halt directly, so an override of halt in a
					// subclass is not used here.
					haltSuper();
					gatt.connect(deviceAddress);
				}
			} else
				pollTask.cancel(true);
		}, 1, 3, TimeUnit.SECONDS);
	}

	private void haltSuper() {
		super.halt();
	}

	@Override
	public void resume() {
		super.resume();
		connecting = false;
		pollingEnabled = false;
		if (pollTask != null) {
			pollTask.cancel(true);
			pollTask = null;
		}
		if (gatt != null) gatt.disconnect();
	}


	@Override // Not used.
	public void startDevice() {

	}

	@Override // Not used.
	public void stopDevice() {

	}

	@Override // Not used.
	public void readSensors() {

	}

	@Override
	public final void onDeviceFound(BluetoothDevice device) {

	}

	@Override
	public void onConnected(BluetoothDevice device) {
		// A null device is ignored and the loop keeps running.
		if (device != null) {
			// This is the flag the scheduled task checks before cancelling itself.
			connectionLost = true;
			connecting = false;
			super.unpause();
		}
	}

	@Override
	public void onDisconnected() {
		super.halt();
		connectionLost = false;
		ready = false;
		// Reconnects only while polling is enabled. resume() clears pollingEnabled, so a
		// deliberate disconnect does not restart the loop. A first attempt that is still pending
		// is not scheduled a second time.
		if (pollingEnabled && !connecting)
			onStart();
	}

	@Override
	public void onServicesDiscovered(List<BluetoothGattService> services) {

	}

	@Override
	public void onCharacteristicRead(UUID serviceUuid, byte[] characteristic) {

	}

	@Override
	public void onCharacteristicWritten(UUID serviceUuid, boolean success) {

	}

	@Override
	public void onCharacteristicChanged(UUID serviceUuid, byte[] characteristic) {

	}

	@Override
	public void onDescriptorRead(UUID serviceUuid, UUID descriptorUuid, byte[] descriptor) {

	}

	@Override
	public void onUpdate() {
		super.onUpdate();
		// After Trainer's onUpdate, the controller's scan callback and context are cleared and its
		// worker is quit, while gatt itself stays assigned.
		gatt.scanCallback = null;
		gatt.mContext = null;
		gatt.quitWorker();
	}
}
