package unnamed;

import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionState;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class KickrTrainerSensor extends CyclingSensorBase implements BleScanner2.BleScanListener, SensorConnection.SensorConnectionObserver {

	private final static String TAG = KickrTrainerSensor.class.getSimpleName();
	private SensorConnection sensor;
	/**
	 * The handler keeps only a weak reference, so queued messages do not hold this sensor.
	 */
	private Handler slopeHandler = new SlopeHandler(this);
	private Timer slopeTimer;
	private double currentSlope;
	private long lastWheelRevs = -1;
	private boolean wheelRevsSeen;

	public KickrTrainerSensor(Context context3, ConnectionParams params) {
		super(context3,params);
		createConnector(this);

		equipmentType = EquipmentType.TYPE_BIKE;
		//conditional features for the EQ
		featureEnabled.put(Feature.FEATURE_SLOPE, true);

		featureDefaults.put(Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Feature.FEATURE_SPEED, true);
		featureDefaults.put(Feature.FEATURE_POWER, true);

		calculationMode = MetricType.POWER;
		active = true;

	}

	@Override public final void setFeatureValue(Feature feature, float value) {
		super.setFeatureValue(feature, value);

		if (feature == Feature.FEATURE_SLOPE) {
			// A slope change restarts a once-per-second ramp from previousSlope toward slope.
			if (previousSlope != slope) {
				currentSlope = previousSlope;
				stopSlopeTimer();

				slopeTimer = new Timer();
				slopeTimer.schedule(new SlopeTask(), 0, 1000); // update one time every second
			}
		}
	}

	@Override
	public final void setConnectedSensor(SensorConnection sensor) {
		super.setConnectedSensor(sensor);

		this.sensor = getConnectedSensor();

		// Limits and wheel circumference are pushed to the trainer on every connect.
		KickrCapability kCapability = (KickrCapability)connectedSensor.getCapability(CapabilityType.Kickr);
		if (kCapability != null) {
			kCapability.sendSetSimMode(maxHeartRate, minPower, maxPower);
			kCapability.sendSetWheelCircumference(wheelCircumference);
		}
	}

	@Override
	public final void onCapabilityDetected(SensorConnection sensorConnection, CapabilityType capability) {
		super.onCapabilityDetected(sensorConnection, capability);
		new StringBuilder("capability ").append(capability);
		if (capability == CapabilityType.BikePower) {
			getPowerCapability().addCrankListener(powerListener);
		}

		if(capability == CapabilityType.WheelRevs) {
			// Once wheel revolutions are seen, sendUpdate detects stalls from them and skips the
			// power-timestamp check.
			wheelRevsSeen = true;
		}

	}


	@Override public final void onConnectionStateChanged(SensorConnection connection,
			ConnectionState state) {

		if (state == ConnectionState.CONNECTED) {
			this.setConnectedSensor(connection);
		}

	}

	@Override
	public final void onPowerChanged(float percent) {
		super.onPowerChanged(percent);

		KickrCapability kCapability = getKickrCapability();
		if (kCapability != null) {
			// The interval tick hands a brake level here as a fraction (target / 16), as it does
			// to an FE-C trainer: the KICKR takes it as its resistance, 0 to 1.
			kCapability.sendSetResistanceMode(percent);
		}

	}

	@Override
	public final void onSlopeChanged(float slope) {
		super.onSlopeChanged(slope);

		KickrCapability kCapability = getKickrCapability();
		if (kCapability != null) {
			// In target-power mode the interval tick hands the target in watts here, as it does to
			// an FE-C trainer: ERG gets it truncated to int, for example 180.7 becomes 180.
			kCapability.sendSetErgMode((int) slope);
		}

	}


	static final class SlopeHandler extends Handler {
		private WeakReference<KickrTrainerSensor> ownerRef;


		public SlopeHandler(KickrTrainerSensor owner) {
			ownerRef = new WeakReference<KickrTrainerSensor>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			KickrTrainerSensor owner = ownerRef.get();

			// Steps by 1 per tick toward the target and clamps there. For example, 0 to 3.5 goes
			// 1, 2, 3, 3.5. A lower non-negative target is reached in one step.
			if (owner.slope < 0) {
				owner.currentSlope--;
				if (owner.currentSlope < owner.slope) {
					// we went below the target, clamp to it
					owner.currentSlope = owner.slope;
				}
			} else {

				owner.currentSlope++;
				if (owner.currentSlope > owner.slope) {
					// we went above the target, clamp to it
					owner.currentSlope = owner.slope;
				}
			}


			// Sent as a fraction, with negatives sent as 0. For example, currentSlope 4 becomes
			// 0.04.
			float sl = (float)(owner.currentSlope/100.0);
			if (owner.connectedSensor != null) {

				KickrCapability kCapability = (KickrCapability)owner.connectedSensor.getCapability(CapabilityType.Kickr);
				if (kCapability != null) {
					kCapability.sendSetSimModeGrade(sl < 0 ? 0 : sl);
				}
			}

			// The ramp ends once the target is reached.
			if (owner.currentSlope == owner.slope) {
				owner.stopSlopeTimer();
			}

		}

	}

	final class SlopeTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer thread; the handler does the work on its own looper thread.
			slopeHandler.sendEmptyMessage(0);
		}
	}


	private void stopSlopeTimer() {

		if (slopeTimer != null) {
			slopeTimer.cancel();
			slopeTimer = null;
		}

	}
	@Override
	public final void sendUpdate() {

		idle = false;
		WheelRevsCapability whCapability = getWheelRevsCapability();
		if (whCapability != null) {
			WheelRevsCapability.WheelRevsData data = whCapability.getWheelData();
			new StringBuilder("wheelrevs is ").append(data.getRevs()).append(" Last Accu : ").append(lastWheelRevs);

			// Unchanged wheel revolutions since the previous update count as a stall.
			if(data.getRevs() == lastWheelRevs) {
				idle = true;
			}

			lastWheelRevs = data.getRevs();
		}

		PowerCapability pCapability = getPowerCapability();
		if (pCapability != null) {
			PowerData2 pData = pCapability.getLatestPowerData();

			new StringBuilder("POWER IS ").append(pData.getPower()).append(" lastdatatime=").append(lastDataTime);

			if (!wheelRevsSeen) {

				if (lastDataTime != 0) {

					// Power stuck at 0 for at least 1000 timestamp units sets idle; any
					// positive power clears the baseline.
					if (pData.getTimestamp() >= (lastDataTime + 1000)) {
						// power has stayed at zero for a second
						idle = true;
					}

				}

				if (pData.getPower() == 0 && lastDataTime == 0) {
					// store last know time
					lastDataTime = pData.getTimestamp();
				}

				if (lastDataTime != 0 && pData.getPower() > 0) {
					// we started moving again so reset data
					lastDataTime = 0;
				}
			}
		}
		super.sendUpdate();

	}

	@Override
	/**
	 * When this method is called it's time to take some action in respect to the trainer
	 */
	protected final void onTick() {

		WheelRevsCapability whCapability = getWheelRevsCapability();
		if (whCapability != null) {
			if (calibrating) {

			} else {
				WheelRevsCapability.WheelRevsData whdata = whCapability.getWheelData();
				// Check if we received wheel event
				if (lastWheelEventTime == whdata.getEventTime()) {
					calibrating = true;
				} 
				
				lastWheelEventTime = whdata.getEventTime();
				
			} 
		}

		if (throttle != null) {
			// While calibrating, ticking stops and one last update is sent.
			if (calibrating) {
				throttle.stop();
				sendUpdate();
			}
		}

		super.onTick();
	}


	PowerListener powerListener = new PowerListener() {
		@Override public void onPowerData(PowerData2 data) {
			new StringBuilder("hasdata ").append(data);
		
			sendUpdate();

		}
	};

}
