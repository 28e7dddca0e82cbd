/*
 * Reports heart rate only, as a trainer with no equipment. Each heart-rate notification clears the
 * stopped flag and sends a sample. That sample starts the throttle, whose ticks come back to
 * onTick. A tick that sees an unchanged timestamp marks data as stopped, halts the throttle and
 * sends one final sample, which carries hr -1 because sendUpdate reads heart rate only while not
 * stopped.
 */
package unnamed;

import unnamed.AntSensors.BleDeviceKind;
import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionEvent;
import unnamed.Connector.ConnectionState;

import android.content.Context;

/***
 * Handles pure heart rate data
 * 
 *
 */

public class HeartRateSensor extends CyclingSensorBase implements BleScanner2.BleScanListener, SensorConnection.SensorConnectionObserver{
	
	private final static String TAG = HeartRateSensor.class.getSimpleName();
	
	public HeartRateSensor(Context context, ConnectionParams params) {
		super(context,params);
		createConnector(this);
		
		equipmentType = EquipmentType.TYPE_NONE;
		//conditional features for the EQ
		featureDefaults.put(Feature.FEATURE_HEART_RATE, true);
		
	}
	
	@Override
	public final void onCapabilityDetected(SensorConnection sensorConnection, CapabilityType capability) {
		super.onCapabilityDetected(sensorConnection, capability);
		new StringBuilder("capability detected ").append(capability);
		if (capability == CapabilityType.Heartrate) {
			getHeartRateCapability().addListener(heartRateListener);
		}
	
	}

	@Override
	public final void sendUpdate() {
		
		// Starting the throttle only when it is idle keeps it from restarting on every heart-rate
		// notification.
		if(throttle != null){
			if(!throttle.isRunning()) throttle.start();
		}
		super.sendUpdate();
	}
	
	@Override protected final void onTick() {
		HeartRateCapability hrCapability = getHeartRateCapability();
		if (hrCapability != null & !stopped) {
			HeartRateCapability.HeartRateData hrData = hrCapability.getLatest();

			// An equal timestamp on two ticks means no beat arrived between them.
			if (this.lastDataTime == hrData.getTimestamp().millis) {
				// if the time has not changed we have stopped receiving data
				stopped = true;
			} 
			
			// remember the event time whether or not it changed
			this.lastDataTime = hrData.getTimestamp().millis;
			
		}

		// Once stopped, the throttle halts and one last update goes out, until the next
		// notification restarts it.
		if(throttle!=null&&stopped){
			throttle.stop();
			sendUpdate();
		}

		super.onTick();
	}


	HeartRateCapability.HeartRateListener heartRateListener = new HeartRateCapability.HeartRateListener() {
		
		@Override
		public void onHeartrateUpdated() {
			// Clearing stopped first lets sendUpdate read the new heart rate again.
			stopped = false;		
			sendUpdate();
		}
	};

	@Override
	public final void onConnectionStateChanged(SensorConnection sensorConnection,
			ConnectionState state) {
		if (state == ConnectionState.CONNECTED) {
			super.setConnectedSensor(sensorConnection);
		}
	}


}
