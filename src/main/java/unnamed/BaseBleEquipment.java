/*
 * Connects the trainer framework to a fitness machine reached over Bluetooth LE through
 * TreadmillController. onStart creates the controller and opens or reuses a GATT connection to
 * deviceAddress. Controller callbacks then move the connection flags and start or stop a
 * one-second sampling task. onDataUpdated copies the controller's latest readings into fields that
 * the task publishes to the base class: treadmills report a distance integrated from speed, and
 * other types report the raw values. Subclasses set equipmentType and override applySlope, which
 * setFeatureValue calls when the slope feature changes.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BaseBleEquipment extends Trainer implements BleScanSupport {
	protected Context context4;
	protected boolean disconnected;
	private TreadmillController.FtmStatus ftmStatus;
	protected TreadmillController ftmManager;
	private int cadence10;
	private int heartRate8;
	private int elapsedMs;
	protected boolean connecting;
	private int machineState;
	private float rpm;
	private boolean sessionStarted;
	private int startElapsedMs;
	/**
	 * Single-thread pool that runs the sampling task.
	 */
	private ScheduledExecutorService scheduler12 = Executors.newScheduledThreadPool(1);
	private boolean stopping;
	private boolean connected;
	private float distanceMeters;
	private short power5;
	private int stallCount = 0;
	private boolean shouldReconnect;
	private double speedKmh;
	private boolean waitingForFtm;
	private String deviceAddress;
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	/**
	 * Non-null while sampling runs; startScheduler will not schedule a second task, and
	 * stopScheduler cancels this one and clears it.
	 */
	private ScheduledFuture scheduledTask;

	/**
	 * Readings start at -1, meaning no data yet. With a baseline of 0, the first positive
	 * elapsedMs starts the session in onDataUpdated.
	 */
	public BaseBleEquipment(Context context, String address) {
		context4 = context;

		deviceAddress = address;

		ready = false;
		cadence10 = -1;
		heartRate8 = -1;
		speedKmh = -1;
		elapsedMs = -1;
		power5 = -1;
		rpm = -1;
		startElapsedMs = 0;
	}

	@Override
	public final void onStart() {
		super.onStart();
		// The cast requires the context to be an Activity; any other Context throws
		// ClassCastException.
		ftmManager = new TreadmillController((Activity) context4, this);
		new StringBuilder("Hwapi is ").append(ftmManager);
		connecting = true;
		shouldReconnect = true;

		// After onMachineInitialized this returns early, leaving only the reconnect intent set, until
		// onDisconnected clears the flag.
		if (disconnected) {
			return;
		}

		if (disconnected) {
			return;
		}

		waitingForFtm = false;
		connected = false;
		stopping = false;

		// connect() must succeed, and the controller must report sessionReady with an adapter and
		// address present. sessionReady is cleared after connectGatt, so a repeated onStart skips
		// this block until it is true again.
		if (ftmManager != null && ftmManager.connect() == true) {
			TreadmillController controller = ftmManager;
			String address = deviceAddress;
			if (controller.sessionReady && controller.bluetoothAdapter != null && address != null) {
				controller.deviceAddress = address;
				// Reuse the existing GATT connection when it already targets this device
				if (controller.bluetoothGatt != null && controller.bluetoothGatt.getDevice().getAddress().equals(address)) {
					controller.bluetoothGatt.connect();
				} else {
					controller.bluetoothDevice = controller.bluetoothAdapter.getRemoteDevice(controller.deviceAddress);
					if (controller.bluetoothDevice != null) {
						controller.bluetoothGatt = controller.bluetoothDevice.connectGatt(controller.activity, false, controller.gattCallback);
						controller.sessionReady = false;
						boolean debugLogging = TreadmillController.isDebug;
					}
				}
			}
		}
	}

	@Override
	public final void resume() {
		super.resume();
		// Both flags are cleared before disconnecting, so if onDisconnected follows, it does not
		// call onStart again.
		connecting = false;
		shouldReconnect = false;

		stopScheduler();

		if (ftmManager != null) {
			ftmManager.disconnect();
		}

		waitingForFtm = false;
		connected = false;
		stopping = false;
	}


	@Override
	public final void startDevice() {

	}


	@Override
	public final void stopDevice() {
		// The current elapsedMs becomes the threshold that onDataUpdated compares readings against
		// while sessionStarted is false. The treadmill's integrated distance also starts again
		// from zero.
		startElapsedMs = elapsedMs;
		distanceMeters = 0;
	}


	@Override
	public final void readSensors() {

	}

	@Override
	public final void setFeatureValue(Feature d1, float f1) {
		super.setFeatureValue(d1, f1);
		// Only FEATURE_SLOPE triggers a machine command; other features only update the base class
		// state.
		switch (d1) {
			case FEATURE_SLOPE:
				applySlope();
		}
	}

	/**
	 * Empty by default; subclasses turn the current slope into a controller command.
	 */
	public void applySlope() {

	}

	@Override
	public final void onDeviceFound(BluetoothDevice device3) {

	}


	@Override
	public final void onConnected() {
		ready = false;
		connected = true;
		connecting = false;
	}


	@Override
	public final void onDisconnecting() {
		connecting = false;
	}


	@Override
	public final void onDisconnected() {
		new StringBuilder("PBLE.deviceDisconnected shouldReconnect:")
				.append(shouldReconnect)
				.append(" | isConnecting:")
				.append(connecting)
				.append(" | enabled:")
				.append(autoControl)
				.append(" FTM:")
				.append(ftmStatus);
		super.halt();
		disconnected = false;
		connected = false;
		ready = false;
		stopScheduler();

		// Reconnects only if onStart set the intent (resume clears it), no connection attempt is
		// in progress, and autoControl is on. In every other case connecting is cleared.
		if (shouldReconnect && !connecting) {
			if (autoControl) {
				onStart();
			}
		} else {
			connecting = false;
		}
	}

	@Override
	public final void onMachineInitialized() {

		disconnected = true;
		connecting = false;
		stopping = true;
		super.unpause();

		EquipmentType et = EquipmentType.TYPE_TREADMILL;

		if (ftmManager != null) {
			// Sampling starts here, but treadmill ticks return early until onRunning sets ready.
			machineState = ftmManager.getFtmType();
			startScheduler();
		}
	}

	@Override
	public final void onDataUpdated() {
		new StringBuilder("PBLE.uiTrainingDataUpdated ").append(ftmManager);
		if (ftmManager != null) {
			cadence10 = ftmManager.rpm;
			heartRate8 = ftmManager.heartRate;
			speedKmh = ftmManager.currentSpeed;
			// Scales the controller distance by 1000; for example, 1.25 becomes 1250.
			// Non-treadmill samples pass this value as their second argument.
			elapsedMs = (int) (ftmManager.distance * 1000.0);
			power5 = ftmManager.power.shortValue();
			// Stores the incline truncated to an int; this value is passed as the third sample
			// argument.
			rpm = ftmManager.incline.intValue();
			// Fires once per instance: with a baseline of 0 and elapsedMs 1, notifyAutoStart runs,
			// and sessionStarted then stays true.
			if (!sessionStarted && elapsedMs > startElapsedMs) {
				sessionStarted = true;
				super.notifyAutoStart();
			}
		}
	}

	@Override
	public final void onTrainingStarted() {
		EquipmentType et = EquipmentType.TYPE_TREADMILL;
	}

	@Override
	public final void onRunning() {
		super.notifyAutoResume();
		ready = true;
		startScheduler();
	}

	@Override
	public final void onPaused() {
		super.notifyAutoStop();
		ready = false;
		stopScheduler();
	}

	@Override
	public final void onStopped() {
		super.notifyNewWorkout();
		ready = false;
		stopScheduler();
	}

	@Override
	public final void onError(TreadmillController.FtmError err) {
		new StringBuilder("FTMOnError ").append(err);
	}

	@Override
	public final void onStatusChanged(TreadmillController.FtmStatus status) {
		new StringBuilder("STATUS CODE ").append(status).append(" connected ").append(connected);
		TreadmillController.FtmStatus warmup = TreadmillController.FtmStatus.RECOVERY_OR_WARMUP;

		// Status is handled only after onConnected; onDisconnected and resume clear connected.
		if (connected) {
			ftmStatus = status;
			new StringBuilder("New FTM status: ").append(ftmStatus);
			if (ftmStatus == TreadmillController.FtmStatus.WAIT) {
				waitingForFtm = true;

				TreadmillController controller = ftmManager;
				// Checks the controller's own status again. A treadmill starts training polling, a
				// bike starts the other polling, and any other type gets MACHINE_NO_RESPONSE.
				if (controller.ftmStatus == TreadmillController.FtmStatus.WAIT) {
					if (controller.isTreadmill()) {
						controller.startTrainingPolling(true);
					} else {
						if (controller.isBike()) {
							controller.startBrePolling(true);
						} else {
							controller.setFtmError(TreadmillController.FtmError.MACHINE_NO_RESPONSE);
						}
					}
				}
			}
			if (ftmStatus == TreadmillController.FtmStatus.STOPPED) {
				waitingForFtm = false;
				ftmManager.stopTraining();
				// Repeat the stop request if the machine still reports STOPPED after a delay
				new Handler().postDelayed(new Runnable() {
					@Override
					public final void run() {
						TreadmillController controller = ftmManager;
						if (controller.getFtmStatus() == TreadmillController.FtmStatus.STOPPED) {
							controller.stopTraining();
						}

					}
				}, 2000);
			}
		}
	}

	private void startScheduler() {
		// Because of this check, calling it twice (onMachineInitialized, then onRunning) keeps a
		// single task.
		if (scheduler12 == null || scheduledTask != null) {
			return;
		}

		// Publishes one sample per second while the session runs
		Runnable task = new Runnable() {
			@Override
			public final void run() {
				// Cleared on every tick; only the stall check below sets it again.
				idle = false;

				// Treadmills publish nothing until onRunning sets ready; other types publish from
				// the first tick.
				if (equipmentType == EquipmentType.TYPE_TREADMILL && !ready) {
					return;
				}

				// Counts ticks with no power after the session started. On the second such tick
				// the count is clamped to 1 and idle is set, so every later zero tick sets it
				// too.
				if (sessionStarted && power5 <= 0) {
					stallCount = stallCount + 1;
				} else if (stallCount > 0) {
					stallCount = 0;
				}

				if (stallCount > 1) {
					stallCount = 1;
					idle = true;
				}

				if (equipmentType == EquipmentType.TYPE_TREADMILL) {
					// Adds one second of travel, because km/h divided by 3.6 is m/s. For example,
					// 10.8 km/h adds 3 m per tick.
					distanceMeters += speedKmh / 3.6;
					new StringBuilder("Current Speed : ").append(speedKmh) .append(" / Speed in MS : ").append(speedKmh / 3.6) .append(" / Calculated Distance : ").append(distanceMeters);
				}

				if (equipmentType == EquipmentType.TYPE_TREADMILL) {
					// Treadmills send the integrated distance; other types send elapsedMs, cadence
					// and power.
					BaseBleEquipment.super.updateFromSpeed((short) -1, distanceMeters, rpm, heartRate8, (float) speedKmh);
				} else {
					BaseBleEquipment.super.emitSample((short) -1, elapsedMs, rpm, heartRate8, cadence10, (float) speedKmh, power5);
				}
			}
		};

		// No initial delay, then a fixed one-second period. scheduleAtFixedRate suppresses later
		// runs if a tick throws.
		scheduledTask = scheduler12.scheduleAtFixedRate(task, 0L, 1L, TimeUnit.SECONDS);
	}

	private void stopScheduler() {
		if (scheduledTask == null) {
			return;
		}

		// cancel(true) also interrupts a tick that is currently running.
		scheduledTask.cancel(true);
		scheduledTask = null;
	}

	/**
	 * Each constant binds an index, an equipment type, a display label, a drawable and a code
	 * value.
	 */
	public static enum EquipmentModel {
		BH_BIKE(0, EquipmentType.TYPE_BIKE, "Pafers Bike", R.drawable.equipment_bike, 0x2c),
		BH_TREADMILL(1, EquipmentType.TYPE_TREADMILL, "Pafers Treadmill", R.drawable.equipment_treadmill, 0x2e),
		BH_ROWING_MACHINE(2, EquipmentType.TYPE_ROWING_MACHINE, "Pafers Rowing Machine", R.drawable.equipment_rowing_machine, 0x2f),
		BH_ELLIPTICAL(3, EquipmentType.TYPE_ELLIPTICAL, "Pafers Elliptical", R.drawable.equipment_elliptical, 0x2d);

		public int code;
		public String label;
		public int iconRes;
		public int index;
		public EquipmentType type;

		EquipmentModel(int index, EquipmentType sensorType, String label, int iconRes, int code) {
			this.index = index;
			type = sensorType;
			this.label = label;
			this.iconRes = iconRes;
			this.code = code;
		}
	}
}
