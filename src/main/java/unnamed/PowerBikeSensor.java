package unnamed;

import unnamed.Capability.CapabilityType;
import unnamed.Connector.ConnectionState;

import android.content.Context;

/**
 * This is a simulator based on a power meter
 * 
 *
 */
public class PowerBikeSensor extends CyclingSensorBase implements BleScanner2.BleScanListener, SensorConnection.SensorConnectionObserver  {
	
	private final static String TAG = PowerBikeSensor.class.getSimpleName();
	
	public PowerBikeSensor(Context context3,ConnectionParams params) {
		super(context3,params);
		createConnector(this);
		equipmentType = EquipmentType.TYPE_BIKE;
		
		
		//conditional features for the EQ
		featureDefaults.put(Feature.FEATURE_DISTANCE, true);
		featureDefaults.put(Feature.FEATURE_SPEED, true);
		featureDefaults.put(Feature.FEATURE_CADENCE, true);
		featureDefaults.put(Feature.FEATURE_POWER, true);
		
		calculationMode = MetricType.POWER;
		active = true;
		
	}
	
	@Override
	public final void onCapabilityDetected(SensorConnection sensorConnection, CapabilityType capability) {
		super.onCapabilityDetected(sensorConnection, capability);
		new StringBuilder("capability ").append(capability);
		if (capability == CapabilityType.BikePower) {
			// Each BikePower detection registers powerListener, so every power sample drives
			// sendUpdate.
			getPowerCapability().addCrankListener(powerListener);
		} else if (capability == CapabilityType.GenericPower) {
			// A fitness machine's power and cadence arrive with its measurements; power drives
			// sendUpdate too.
			((GenericPowerCapability) sensorConnection.getCapability(capability)).addListener(machinePowerListener);
		} else if (capability == CapabilityType.GenericCadence) {
			((CadenceSource) sensorConnection.getCapability(capability)).addListener(data -> machineCadence = (int) data.getCadence().getPerMinute());
		}

	}

	

	@Override public final void onConnectionStateChanged(SensorConnection connection,
			ConnectionState state) {

		// Only CONNECTED hands the sensor over; other states are dropped without being recorded.
		if (state == ConnectionState.CONNECTED) {
			super.setConnectedSensor(connection);
		}

	}
	
	@Override
	public final void sendUpdate() {
		// idle becomes true once power has stayed 0 for at least 1000 timestamp units. For
		// example, a first zero at 5000 and a reading at 6000 or later. Any positive power clears
		// the baseline.
		idle = false;
	  PowerCapability pCapability = getPowerCapability();
	  if (pCapability != null) {
		  PowerData2 pData = pCapability.getLatestPowerData();

		  new StringBuilder("POWER IS ").append(pData.getPower()).append(" lastdatatime=").append(lastDataTime);

		  if (lastDataTime != 0) {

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
		  super.sendUpdate();
	 
	}

	GenericPowerCapability.PowerDataListener machinePowerListener = new GenericPowerCapability.PowerDataListener() {
		@Override public void onPowerData(PowerListener.PowerData data) {
			machinePower = (short) data.getPower().watts;
			idle = false;
			sendUpdate();
		}
	};

	PowerListener powerListener = new PowerListener() {
		@Override public void onPowerData(PowerData2 data) {
			new StringBuilder("hasdata ").append(data);
			idle = false;
			sendUpdate();

		}
	};
}
