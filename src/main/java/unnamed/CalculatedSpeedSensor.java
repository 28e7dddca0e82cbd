/*
 * Turns a bike speed/cadence sensor into trainer samples by polling its crank and wheel data once
 * a second on a scheduled thread. The CONNECTED state hands the connection to setConnectedSensor,
 * which resets distance and counters. startDevice starts the polling loop. Each tick flags stalled
 * crank or wheel data and then calls the base sendUpdate, which builds the sample using those
 * flags. onReset stops the loop and shuts the scheduler down, so startDevice must run again to
 * resume polling.
 */
package unnamed;

import unnamed.AntSensors.BleDeviceKind;
import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionEvent;
import unnamed.Connector.ConnectionState;

import android.content.Context;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CalculatedSpeedSensor extends CyclingSensorBase implements BleScanner2.BleScanListener, SensorConnection.SensorConnectionObserver {

	private final static String TAG = CalculatedSpeedSensor.class.getSimpleName();

	/**
	 * Single-thread pool, so ticks never overlap; onReset shuts it down and startDevice replaces
	 * it.
	 */
	private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
	private ScheduledFuture calcTask;


	public CalculatedSpeedSensor(Context context, ConnectionParams params,MetricType calcMethod) {
		super(context,params);
		createConnector(this);

		equipmentType = EquipmentType.TYPE_BIKE;
		featureDefaults.put(Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Feature.FEATURE_SPEED, true);
		featureDefaults.put(Feature.FEATURE_CADENCE, true);

		new StringBuilder("calculation method ").append(calcMethod);
		calculationMode = calcMethod;
		active = true;

	}

	@Override public final void onConnectionStateChanged(SensorConnection connection,
			ConnectionState state) {

		if (state == ConnectionState.CONNECTED) {
			this.setConnectedSensor(connection);
		}

	}

	@Override
	public final void onCapabilityDetected(SensorConnection sensorConnection, CapabilityType capability) {
		super.onCapabilityDetected(sensorConnection, capability);

		if (capability == CapabilityType.CrankRevs) {
			getCrankRevsCapability().addCrankListener(crankListener);
		}

		if(capability == CapabilityType.WheelRevs) {
			getWheelRevsCapability().addWheelListener(wheelListener);
		}

	}


	@Override public final void startDevice() {
		super.startDevice();

		// Cancelling the earlier task keeps repeated startDevice calls from stacking several
		// one-second loops.
		if(calcTask!= null) {
			calcTask.cancel(true);
			calcTask = null;
		}
		// A shut-down executor rejects new tasks, so after onReset a fresh pool is needed before
		// scheduling.
		if (scheduler.isShutdown()) {
			scheduler = Executors.newScheduledThreadPool(1);
		}
		calcTask =scheduler.scheduleAtFixedRate(new Runnable() {
			@Override public void run() {
				CrankRevsCapability crCapability = getCrankRevsCapability();
				if (crCapability != null) {
					CrankRevsData data = crCapability.getCrankData();

					// Here lastDataTime holds a crank revolution count, not a time. If the count
					// has not risen since the last tick (for example 120 then 120), manualOverride
					// makes sendUpdate skip cadence, and in CADENCE mode it marks the trainer
					// idle.
					if (lastDataTime >= data.getRevs()) {
						manualOverride = true;
					} else {
						manualOverride = false;
					}

					lastDataTime = data.getRevs();
				}

				WheelRevsCapability whCapability = getWheelRevsCapability();
				if (whCapability != null) {
					WheelRevsCapability.WheelRevsData whdata = whCapability.getWheelData();
					// Check if we received wheel event
					if (lastWheelEventTime >= whdata.getEventTime()) {
						// An unchanged wheel event time sets calibrating, so in SPEED mode
						// sendUpdate reports speed -1 and leaves distance as it was.
						calibrating = true;
					} else {
						calibrating = false;
					}
					lastWheelEventTime = whdata.getEventTime();
				}

				// The crank and wheel listeners are empty, so this tick is what drives each
				// sample, even when no new data arrived.
				sendUpdate();      
			}
		},0,1,TimeUnit.SECONDS);

	}

	@Override public final void onReset() {
		super.onReset();

		// Stops polling, shuts down the scheduler and detaches listeners; startDevice creates a
		// new scheduler when needed.
		if(calcTask!=null) {
			calcTask.cancel(true);
			calcTask = null;
		}
		scheduler.shutdown();

		if(getCrankRevsCapability()!= null) {
			getCrankRevsCapability().removeCrankListener(crankListener);
		}

		if(getWheelRevsCapability()!=null) {
			getWheelRevsCapability().removeWheelListener(wheelListener);
		}
	}

	private CrankRevsCapability.CrankRevsListener crankListener = new CrankRevsCapability.CrankRevsListener() {
	};

	private WheelRevsCapability.WheelRevsListener wheelListener = new WheelRevsCapability.WheelRevsListener() {
	};

	@Override
	public final void sendUpdate() {
		super.sendUpdate();
	}

	@Override
	/**
	 * When this method is called it's time to take some action in respect to the trainer
	 */
	protected final void onTick() {
		
		super.onTick();
	}

}
