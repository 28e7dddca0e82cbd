/*
 * Shared logic for fitness equipment reached over a Bluetooth connection. It registers itself as
 * the connection's listener and turns connection events into Trainer notifications plus the ready
 * flag. Failed or dropped connections are retried by calling onStart again after five seconds.
 * Each received data sample is filtered by the enabled feature defaults and checked for idleness.
 * Distance is integrated from speed before the sample is emitted, but treadmills take their
 * distance from a one-second timer task instead. Subclasses supply the slope-to-device mapping
 * through adjustSlope.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;

public abstract class EquipmentBase extends Trainer implements EquipmentConnectionListener  {
	private static final String TAG = EquipmentBase.class.getSimpleName();

	/**
	 * Known models; code is the numeric model code that EquipmentDetector reports when it creates
	 * matching equipment.
	 */
	public enum EquipmentModel {
		BH_BIKE(0,EquipmentType.TYPE_BIKE, "BH Bike", R.drawable.equipment_bike, 7),
		BH_TREADMILL(1, EquipmentType.TYPE_TREADMILL,  "BH Treadmill", R.drawable.equipment_treadmill, 9),
		BH_ROWING_MACHINE(2,  EquipmentType.TYPE_ROWING_MACHINE,"BH Rowing Machine", R.drawable.equipment_rowing_machine, 30);

		public int index;
		public EquipmentType equipmentType;
		public String label;
		public int resId;
		public int code;

		EquipmentModel(int index,  EquipmentType equipmentType, String label, int resId, int code) {
			this.index = index;
			this.equipmentType = equipmentType;
			this.label = label;
			this.resId = resId;
			this.code = code;
		}
	}

	/*
	 * equipment connection
	 */
	protected EquipmentConnection connection = null;

	/**
	 * Looks up the remote device by the stored address and connects. Any exception, for example a
	 * malformed address, falls back to a delayed retry.
	 */
	@Override
	public final void onStart() {
		try {
			BluetoothDevice remoteDevice = connection.bluetoothAdapter.getRemoteDevice(deviceAddress);
			connection.btService.connect(remoteDevice);
		} catch (Exception e) {
			scheduleReconnect();
		}		
	}

	protected String deviceAddress = "";
	
	/*
	 * indicates if imperial units are used
	 */
	protected boolean useImperialUnits = false;

	/**
	 * Last power value accepted as plausible; it replaces readings above 1000 and stays -1 until
	 * the first one is accepted.
	 */
	private short lastPower2 = -1;

	/**
	 * System.nanoTime of the previous sample; -1 means the next sample only sets the baseline and
	 * adds no distance.
	 */
	private long lastSampleNanos = -1;
	
	private double distance = 0;

	/**
	 * Latest speed in km/h, read by the timer task from createSpeedTask.
	 */
	protected double speed4 = 0.0;

	protected ScheduledExecutorService scheduler2;

	protected Runnable updateTask;

	protected ScheduledFuture updateFuture;

	public EquipmentBase(String address, EquipmentConnection connection) {
		// A single thread runs the periodic speed task, so distance updates from it never overlap.
		scheduler2  = Executors.newScheduledThreadPool(1);

		deviceAddress = address;
		this.connection = connection;
		// register for connection callbacks
		if (this.connection.listeners != null) {
			this.connection.listeners.add(this);
			this.connection.handler.listener = this;
		}
		ready = false;
		active = true;
		
	}

	public EquipmentBase(String deviceAddress2) {
		this(deviceAddress2, new EquipmentConnection());
	}

	@Override
	public final void resume() {
		ready = false;
		connection.removeListener(this);
		if (connection.btService != null) {
			connection.btService.stop();
		}
		connection.state = EquipmentConnection.State.OFFLINE;
	}

	@Override
	public final void startDevice() {
	}

	@Override
	public void setFeatureValue(Feature f, float value) {
		// The superclass stores the value first, so adjustSlope sees the new slope.
		super.setFeatureValue(f, value);
		
		switch (f) {
		case FEATURE_SLOPE:
			adjustSlope();
			break;

		default:
			break;
		}
	}

	
	public abstract void adjustSlope();

	public final void applyResistance() {
		double speedval;

		// Speed is sent only when it changed, clamped to 0..10. For example, 12.3 is sent as 10
		// and -1 as 0.
		if (previousSpeed != speed) {

			if (speed < 0.0) speedval = 0.0;
			else speedval = speed;

			if (speedval > 10.0) speedval = 10.0;


			connection.setSpeed(speedval);
		}
	}

	@Override
	public final void stopDevice() {
		// Resetting the timestamp makes the next sample a fresh baseline, so the idle gap adds no
		// distance.
		distance = 0;
		lastSampleNanos = -1;
	}
	
 

	protected final void createSpeedTask() {

		updateTask = new Runnable() {

			@Override
			public void run() {


				// Converts km/h to metres per second; run once a second, it adds one second of
				// travel. For example, 18 km/h adds 5 m per tick.
				double speedInMS = (speed4 * 1000) / 3600;
				distance += speedInMS;
				new StringBuilder("BHSpeed : ").append(speed4).
				
				append(" / speed In MS : ").append(speedInMS).
				append(" / Calculated Distance : ").append(distance);
			}
		};

	}

	@Override
	public final void onUpdate() {
		super.onUpdate();
		// Cancels the periodic speed task, interrupting it if running, so a later onBegin can
		// schedule a fresh one.
		if (scheduler2 != null) {
			if (updateFuture != null) {
				updateFuture.cancel(true);
				updateFuture = null;
			}
		}

	}
	
	@Override
	public final void readSensors() {
		connection.requestData();
	}
	
	
	public final void quickStart() {
		
		// Starts the workout on a separate thread with the user's age, sex, height and maximum
		// heart rate.
		new QuickStartThread(connection, "TquickStart", age, male, heightCm, maxHeartRate).start();
		
	}
	
	@Override
	public void scheduleStart() {
		// When connected, the unit flag is read from the connection (any nonzero unit system means
		// imperial) and the quick start follows after 1 s. Otherwise the connection is retried
		// after 5 s.
		if (connection.isConnected() ) {
			
			useImperialUnits = (connection.unitSystem != 0);
			
			new java.util.Timer().schedule( 
					new java.util.TimerTask() {
						@Override
						public void run() {
							quickStart();
						}
					}, 
					1000 
					);
		}
		else {
			new java.util.Timer().schedule( 
					new java.util.TimerTask() {
						@Override
						public void run() {
							onStart();
						}
					}, 
					5000
					);	
		}
	}
	

	@Override
	public final void scheduleReconnect() {
		// Pauses the trainer, then retries onStart after 5 s; onStart calls back here on failure,
		// so retries repeat until a connect call succeeds.
		super.pause();
		new java.util.Timer().schedule( 
				new java.util.TimerTask() {
					@Override
					public void run() {
						onStart();
					}
				}, 
				5000
				);	
	}

	@Override
	public final void onStopped() {
		super.unpause();
		distance = 0;
		lastSampleNanos = -1;

	}
	
	
	@Override
	public final void onHalt() {
		super.halt();
		// Reconnects after 5 s only if the equipment was ready when the halt came.
		if (ready==true) {
			new Timer()
					.schedule(
							new TimerTask() {
								@Override
								public void run() {
									onStart();
								}
							},
							5000
							);
		}
	}
	
	@Override
	public final void onPaused() {
		// A pause from the device clears ready, which also stops onHalt from scheduling a
		// reconnect.
		super.notifyAutoStop();
		ready = false;
	}
	
	@Override
	public final void onStarted() {
		super.notifyAutoResume();

		ready = true;
	}
	
	@Override
	public void onBegin() {
		ready = true;
		// The status is only pushed once started is set; treadmills set it in their constructor.
		if (started) {
			super.notifyStatus();
		}
	}


	@Override
	public final void onRestart() {
		super.notifyNewWorkout();

		ready = false;

		// A device-side restart announces a new workout and immediately starts another quick
		// start.
		quickStart();
	}

	/**
	 * Second, taken from nanoTime, of the last sample with nonzero power.
	 */
	private long lastActiveTime = -1;
	
	@Override
	public void onDataReceived(EquipmentData value) {

		
		// flag set while no power is reported
		long currentClock = ( System.nanoTime() / 1000000000 );
		// Idle is recomputed on every sample. Zero power sets it only for non-treadmill equipment,
		// since a treadmill reports no power.
		this.idle = false;
		
		if ( value.power != (short)0) {	
			lastActiveTime =  currentClock;
		}
		else if ( currentClock >= this.lastActiveTime ) {
			if (equipmentType != Trainer.EquipmentType.TYPE_TREADMILL) {
				this.idle = true;
			} 
		}

		// update calories
		short caloriesv = (short) -1;
		
		// Each disabled feature is reported as -1 so that downstream code can tell it is absent.
		if (featureDefaults.get( Feature.FEATURE_CALORIE)) {
			caloriesv  =(short) value.calories;
		}

		// integrate distance from speed
		if ( featureDefaults.get( Feature.FEATURE_DISTANCE)) {
			
			if  (equipmentType != EquipmentType.TYPE_TREADMILL) {
				double speed = value.speed;
				
				if (this.useImperialUnits == true) {				
					// Converts mph to km/h when the equipment reports imperial units.
					speed = speed*1.609344;	     
				}
				
				if (lastSampleNanos != -1)
				{
					double timeSpentSegundos = ((double)(System.nanoTime() - lastSampleNanos)) / 1E9;
					
					// Metres covered since the last sample. For example, 36 km/h over 0.5 s is 10
					// m/s times 0.5, giving 5 m; gaps of 2 s or more add nothing.
					double distanceInSlice = 	(( speed * 1000 ) / 3600 ) *  timeSpentSegundos;
					
					// ignore long gaps between samples (e.g. after a pause)
					if (timeSpentSegundos < 2.0)
						distance += distanceInSlice;
					
				}
				
			}
			
		}

		// Updated on every sample, even when distance is disabled or not integrated, so the next
		// slice measures only the time since this sample.
		lastSampleNanos = System.nanoTime();
		
		// update slope
		int slopev = -1;
		if ( featureDefaults.get( Feature.FEATURE_SLOPE)) {
			// The slope reported is the trainer's current slope setting truncated to an int, not a
			// value from the sample.
			slopev  = (int) slope;
		}	
		
		// update heart rate
		int hearratevrt = -1;
		if ( featureDefaults.get(Feature.FEATURE_HEART_RATE)) {
			hearratevrt = (int) value.heartRate;
		}

		int cadencev = -1;
		if ( featureDefaults.get(Feature.FEATURE_CADENCE)) {
			cadencev = (int) value.cadence;
		}
		
		//update speed
		float speedv = -1.0f;

		if ( featureDefaults.get( Feature.FEATURE_SPEED)) {
			speedv = (float) value.speed;	      

			if (this.useImperialUnits == true) {				
				speedv = (float) (value.speed*1.609344);	      
			}
		}
		
		
		// update power
		short powerv = -1;
		if ( featureDefaults.get( Feature.FEATURE_POWER)) {
			powerv  = value.power;
			
			// Readings above 1000 are treated as implausible and replaced by the last accepted
			// power. For example, 250 then 1200 reports 250 twice.
			if (powerv > 1000) {
				powerv = lastPower2;
				
			} else {
				lastPower2 = powerv;
			} 
		}	

		// Treadmill distance comes from the one-second timer task as a float; other equipment
		// sends its integrated metres truncated to int.
		if (equipmentType == EquipmentType.TYPE_TREADMILL) {
			super.updateFromSpeed( caloriesv, (float)distance, slopev, hearratevrt, speedv);
		}
		else {
			super.emitSample(caloriesv, (int)distance, slopev, hearratevrt, cadencev, speedv, powerv);	
		}
	}

}
