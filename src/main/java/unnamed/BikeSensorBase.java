/*
 * Base class for bike sensors that holds the Android context and the ANT device number. Its
 * lifecycle hooks are empty for subclasses to override. It also provides a table that maps ANT
 * device type ids to plugin device types and sensor kinds. Its resume leaves the trainer halted.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;

public class BikeSensorBase extends Trainer {
	
	/**
	 * Each entry ties a numeric ANT type id to a plugin DeviceType and a SensorKind;
	 * BIKE_SPEED_CADENCE, BIKE_SPEED and FEC_BIKE all map to SPEED.
	 */
	public static enum DeviceMapping {
    	
    	BIKE_CADENCE(12, DeviceType.BIKE_CADENCE, EquipmentLoader.SensorKind.CADENCE),
    	BIKE_POWER(15, DeviceType.BIKE_POWER, EquipmentLoader.SensorKind.POWER),
    	BIKE_SPEED_CADENCE(13, DeviceType.BIKE_SPDCAD, EquipmentLoader.SensorKind.SPEED),
    	BIKE_SPEED(54, DeviceType.BIKE_SPD, EquipmentLoader.SensorKind.SPEED),
    	FEC_BIKE(11, DeviceType.FITNESS_EQUIPMENT, EquipmentLoader.SensorKind.SPEED),
    	HEART_RATE_SENSOR(25, DeviceType.HEARTRATE, EquipmentLoader.SensorKind.HEARTRATE);

        public final int antTypeId;
        public final DeviceType deviceType;
        public final EquipmentLoader.SensorKind sensorKind;

        DeviceMapping(int antId, DeviceType deviceType, EquipmentLoader.SensorKind sensorKind) {
            antTypeId = antId;
            this.deviceType = deviceType;
            this.sensorKind = sensorKind;
        }
    }
	

    private static final String TAG = BikeSensorBase.class.getSimpleName();    
    protected Context context2 = null;
	protected int deviceNumber = 0;
	

	
	public BikeSensorBase(Context context, int deviceNumber) {
		this.context2 = context;				
		this.deviceNumber = deviceNumber;

	}
	
	@Override
	public void readSensors() {
		
	}

	@Override
	public void resume() {
		super.resume();
		// The trainer is halted right after resuming, and subclasses add their own steps after
		// this call.
		super.halt();
		
	}


	@Override
	public void onStart() {
		
	}

	@Override
	public void stopDevice() {
		
	}

	@Override
	public void startDevice() {
		
	}

	@Override
	public final void onUpdate() {
		super.onUpdate();        
		// Clears the stored context after the superclass update, so any later use of context2,
		// such as in an access request, sees null.
		context2=null;
		
	}

}
