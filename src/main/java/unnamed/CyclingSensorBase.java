package unnamed;

import unnamed.AntSensors.BleDeviceKind;
import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionEvent;
import unnamed.Connector.ConnectionState;

import android.content.Context;

/**
 * Base class for trainers fed by a connected sensor.
 */
public class CyclingSensorBase extends Trainer implements SensorConnection.SensorConnectionObserver {

	private final static String TAG = CyclingSensorBase.class.getSimpleName();
	private boolean sensorStarted = false;

	/**
	 * Each kind pairs an id with its ProductType and BleDeviceKind; KICKR and BIKE_POWER share
	 * BleDeviceKind.BIKE_POWER.
	 */
	public static enum SensorKind  {
		BIKE_CADENCE(0x03, ProductType.GENERIC_BIKE_CADENCE, BleDeviceKind.BIKE_CADENCE),
		BIKE_SPEED_CADENCE(0x01, ProductType.GENERIC_BIKE_SPEED_CADENCE, BleDeviceKind.BIKE_SPEED_CADENCE),
		FOOTPOD(0x10, ProductType.GENERIC_FOOTPOD, BleDeviceKind.FOOTPOD),
		HEARTRATE(0x02, ProductType.GENERIC_HEARTRATE, BleDeviceKind.HEARTRATE),
		KICKR(0x00, ProductType.WAHOO_KICKR, BleDeviceKind.BIKE_POWER),
		BIKE_POWER(0x0E, ProductType.GENERIC_BIKE_POWER, BleDeviceKind.BIKE_POWER);

		public final int id;
		public final ProductType deviceType;
		public final BleDeviceKind profile;

		private SensorKind(int id, ProductType deviceType, BleDeviceKind profile) {
			this.id = id;
			this.deviceType = deviceType;
			this.profile = profile;
		}
	}

	/** The sensor connection (optional)  */
	protected SensorConnection connectedSensor;
	private BleScanner2 connector ;
	/**
	 * -1 means no reading yet. setConnectedSensor and stopDevice reset these so that distance and
	 * auto-start count from the next reading.
	 */
	private long wheelStartRevs = -1;
	private long lastCrankEventTime = -1;
	private double lastPower3 = -1;
	private int distance = 0;
	
	protected long lastDataTime = 0;
	protected int counter = 0;
	private boolean stallDetected = false;

	protected long lastWheelEventTime = 0;
	protected ConnectionParams sensorInfo;
	private Context context3;
	protected final int updateInterval2 = 1;
	protected int cadence8 = -1;
	/** The power and cadence a fitness machine's measurements last gave (GenericPower, GenericCadence); -1 before any. */
	protected short machinePower = -1;
	protected int machineCadence = -1;
	protected double speed10 = -1;

	private ConnectionState connectionState = ConnectionState.DISCONNECTED;
	
	MetricType calculationMode = MetricType.SPEED;//calc method based on power, cadence or speed
	/**
	 * Forwards timer ticks to onTick, which subclasses override.
	 */
	protected LegacyBase throttle = new LegacyBase() {
		@Override protected final void onTick() {
			CyclingSensorBase.this.onTick();
		}
	};
	

	public CyclingSensorBase(Context context,ConnectionParams params) {
		super();
		context3 = context;
		sensorInfo = params;
		
	}
	
	public final void createConnector(BleScanner2.BleScanListener listener) {
		connector = new BleScanner2(context3, listener);
	}

	@Override public final void onStart() {
		super.onStart();

			// createConnector must have run first, since connector is used without a null check.
			connector.ensureStarted();

			BleScanner2.logger.debug("requestSensorConnection", sensorInfo);
			AntChannelPccBase manager = connector.managers.get(sensorInfo.networkType);
			// Throws when no manager exists for this network type, for example after resume() has
			// cleared the managers.
			if (manager == null) {
				throw new IllegalStateException("HardwareConnector is shutdown");
			}
			manager.requestSensorConnection(sensorInfo, this);

	}
	
	@Override
	public final void resume() {
		// Stops ticking, drops the sensor and shuts the connector down. connector is null
		// afterwards, so onStart needs a new createConnector.
		super.resume();
		
		if(throttle != null) throttle.stop();
		if(connectedSensor != null) connectedSensor.disconnect();
		if (connector == null) return;
		connector.ensureStarted();
		// shut the connector down unless that already happened
		BleScanner2.State state = connector.state;
		shutdown: {
			// A null owner marks an earlier shutdown, so managers are shut down once and
			// BleCommandQueue.stop is skipped on repeats.
			synchronized (state) {
				if (connector.state.owner == null) {
					BleScanner2.logger.warn("shutdown already shutdown");
					break shutdown;
				}
				BleScanner2.logger.debug("shutdown");
				for (AntChannelPccBase manager : connector.managers.values()) {
					manager.shutdown();
				}
				connector.managers.clear();
				connector.state.owner = null;
			}
			BleCommandQueue.stop();
		}
		connector = null;
	}
	
	/** 
	 * Set the connected sensor
	 * @param connection sensor connection 
	 */
	public void setConnectedSensor(SensorConnection connection) {
		new StringBuilder("connectedSensor ").append(connection);
		// Clear baselines so the new sensor's first readings become the new starting points.
		wheelStartRevs = -1;
		lastCrankEventTime=-1;
		lastPower3= -1;
		distance = 0;
		connectedSensor = connection;
		super.unpause();
	}

	protected final SensorConnection getConnectedSensor() {
		return connectedSensor;
	}

	/**
	 * Start the device
	 */
	@Override
	public void startDevice() {
		if(calculationMode != MetricType.SPEED) {
			// Re-arms auto-start so the next new crank or power reading fires notifyAutoStart once
			// more.
			stallDetected = false;
	   }
	}

	/**
	 * Stop the device
	 */
	@Override
	public final void stopDevice() {
		wheelStartRevs = -1;
		lastCrankEventTime=-1;
		lastPower3= -1;
		distance = 0;
	}
	
	

	@Override
	public final void readSensors() {
		
	}

	@Override
	public void onReset() {
		
	}
	
	/**
	 * Creates an update based on the simulator or wheel speed
	 */
	public void sendUpdate() {
		
		// -1 means no value for each field passed to emitSample.
		int rpm = -1;
		int hr = -1;
		int dst = distance;
		double speed = -1;

		
		PowerCurve zone = null ;

		short power = -1;
		
		if(powerZones != null) zone = powerZones.get(currentZone);

		if(featureDefaults.get(Feature.FEATURE_HEART_RATE)&&(!stopped)) {
			
			HeartRateCapability hrCapability = getHeartRateCapability();
			if (hrCapability != null) {
				hr = (int) hrCapability.getLatest().getBpm().getPerMinute();
			}

		}
		
		if(calculationMode==MetricType.CADENCE) {
			// In CADENCE mode idle mirrors manualOverride, which is set while crank
			// revolutions stop rising.
			idle = manualOverride;
		  }

		if(featureDefaults.get(Feature.FEATURE_CADENCE)&&(!manualOverride)) {
			
			// connectedSensor is dereferenced unchecked, so this needs setConnectedSensor to have
			// run.
			CrankRevsCapability crCapability = (CrankRevsCapability)connectedSensor.getCapability(CapabilityType.CrankRevs);
			if (crCapability != null) {
				lastUpdateSecond = System.nanoTime() / 1000000000;
				rpm = (int) crCapability.getCrankData().getSpeed().rpm;
				cadence8 = rpm;

				if (calculationMode == MetricType.CADENCE) {

					// The first timestamp is the baseline. The first later one fires
					// notifyAutoStart, and stallDetected blocks repeats until startDevice.
					if (lastCrankEventTime == -1) {
					  // First time we got data
						lastCrankEventTime = crCapability.getCrankData().getTimestamp().millis;
					} else if (lastCrankEventTime < crCapability.getCrankData().getTimestamp().millis
								&& !stallDetected) {
						// we got a new reading
						notifyAutoStart();
						stallDetected = true;
					}

				}

			} else if (machineCadence >= 0) {
				// A fitness machine has no crank sensor: its measured cadence stands in.
				rpm = machineCadence;
			}
		
		}
		
		
		
		if (calculationMode == MetricType.SPEED) {// no interleaving for precision
			if (featureDefaults.get(Feature.FEATURE_DISTANCE)
					|| featureDefaults.get(Feature.FEATURE_SPEED)) {

				if (!calibrating) {
					WheelRevsCapability wCapability = (WheelRevsCapability) connectedSensor
							.getCapability(CapabilityType.WheelRevs);
					if (wCapability != null) {
						if (featureDefaults.get(Feature.FEATURE_DISTANCE)) {

							// Distance is revolutions past the first reading times
							// wheelCircumference/1000. For example, 500 revolutions with
							// circumference 2100 gives 1050.
							if (wheelStartRevs == -1) {

								wheelStartRevs = wCapability.getWheelData()
										.getRevs();
							}

							speed10 = wCapability.getWheelData().getWheelSpeed().rpm;
							dst = distance = (int) ( (wCapability.getWheelData()
									.getRevs() - wheelStartRevs) * (wheelCircumference / 1000.0f));
						}
						if (featureDefaults.get(Feature.FEATURE_SPEED)) {
							speed = (float) wCapability.getWheelData().getWheelSpeed().rpm;
							// Example: a sample of 300 with circumference 2100 gives 300 × 2100 ×
							// 60 / 1,000,000 = 37.8.
							speed = speed * wheelCircumference * (60.0f / 1000000);

						}

						lastUpdateSecond = System.nanoTime() / 1000000000;
					}
				} else {
					// While calibrating the speed stays -1, so no speed-based power estimate is
					// made.
					speed = -1;
				}

			}

		}

	
		// In POWER mode a set idle flag bypasses the meter, and power then comes from the
		// speed curve if zones exist.
		if (featureDefaults.get(Feature.FEATURE_POWER) && !(calculationMode == MetricType.POWER && idle)) {

			if (calculationMode == MetricType.CADENCE) {
				if(zone!=null) {
							// Cadence curve coefficientA·rpm² + coefficientB·rpm. For example, 0.01 and 1 at
							// 90 rpm give 81 + 90 = 171, truncated to short.
							power = (short) (int)(zone.coefficientA*Math.pow(rpm, 2)+zone.coefficientB*rpm);
						}

				}
		
			else  {	
				// Read power directly from the sensor
				PowerCapability pCapability = (PowerCapability) connectedSensor.getCapability(CapabilityType.BikePower);
				// we have a power meter here
				if (pCapability != null) {
					power = (short) pCapability.getLatestPowerData().getPower();


					if (calculationMode == MetricType.POWER) {
						// The first power value is the baseline, and any different later value
						// fires notifyAutoStart once.
						if (lastPower3 == -1) {
							lastPower3 = power;
						} else if (lastPower3 != power && !stallDetected) {
							// we have a new reading
							notifyAutoStart();
							stallDetected = true;
						}
					}
				} else if (machinePower >= 0) {
					// A fitness machine has no power meter: its measured power stands in.
					power = machinePower;
				} else {

					// Fallback to simulation based on speed
					if (powerZones != null && speed != -1 ) {

						// POWER MODE retrieve power from zone curve
						power = (short) (int)((zone.coefficientA * Math.pow(speed, 3)) + (zone.coefficientB * Math.pow(speed, 2)) + (zone.coefficientC * speed));
					} 

				}


			}

		} else if (calculationMode == MetricType.CADENCE) {
			if(zone!=null) {
				power = (short) (int)(zone.coefficientA*Math.pow(rpm, 2)+zone.coefficientB*rpm);
			}
		} else if (powerZones != null && speed != -1 ) {

			// POWER MODE retrieve power from zone curve
			power = (short) (int)((zone.coefficientA * Math.pow(speed, 3)) + (zone.coefficientB * Math.pow(speed, 2)) + (zone.coefficientC * speed));
		}
		

		float sl = -1;

		if(featureEnabled.get(Feature.FEATURE_SLOPE)) {
			sl = slope;
		} else {
			sl = -1;
		}

		new StringBuilder("update d:").append(dst).append(" | w:").append(power);
		super.emitSample((short) -1, dst, sl, hr, rpm, (float) speed, power);
		
	}
	
	/**
	 * Each of these getters returns null when no sensor is connected or it lacks the capability.
	 */
	protected final HeartRateCapability getHeartRateCapability() {
		HeartRateCapability hrCapability = null;
		if (connectedSensor != null) {
			hrCapability = (HeartRateCapability)connectedSensor.getCapability(CapabilityType.Heartrate);
		}
		return hrCapability;
	}

	protected final CrankRevsCapability getCrankRevsCapability() {
		CrankRevsCapability crCapability = null;
		if (connectedSensor != null) {
			crCapability = (CrankRevsCapability)connectedSensor.getCapability(CapabilityType.CrankRevs);
		}
		return crCapability;
	}
	
	protected final WheelRevsCapability getWheelRevsCapability() {
		WheelRevsCapability wCapability = null;
		if (connectedSensor != null) {
			wCapability = (WheelRevsCapability)connectedSensor.getCapability(CapabilityType.WheelRevs);
		}
		return wCapability;
	}

	protected final PowerCapability getPowerCapability() {
		PowerCapability pCapability = null;
		if (connectedSensor != null) {
			pCapability = (PowerCapability)connectedSensor.getCapability(CapabilityType.BikePower);
		}
		return pCapability;
	}

	protected final KickrCapability getKickrCapability() {
		KickrCapability kCapability = null;
		if (connectedSensor != null) {
			kCapability = (KickrCapability)connectedSensor.getCapability(CapabilityType.Kickr);
		}
		return kCapability;
	}
	
	@Override
	public final void onDeviceError(ConnectionEvent e) {
		switch (e) {
			// A lost BLE link stops the trainer; all other events are ignored.
			case BTLE_CONNECTION_LOST: {
				super.halt();
				
				break;
			}
			default: {
				
				break;
			}
		}
	}
	
	@Override
	public void onCapabilityDetected(SensorConnection sensorConnection, CapabilityType capability) {
		// An ANT+ sensor reports its first capability before its CONNECTED state.
		connectedSensor = sensorConnection;
	}
	
	@Override
	public void onConnectionStateChanged(SensorConnection sensorConnection, ConnectionState state) {
		new StringBuilder("onSensorConnectionStateChanged ").append(state);
		this.connectionState = state;
	}

	/**
	 * When this method is called it's time to take
	 * some action in respect to the trainer
	 */
		protected void onTick() {
		
			
	}



}
