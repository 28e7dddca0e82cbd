/*
 * Connects to an ANT+ bike cadence sensor through the ANT+ plugin and, for combined
 * speed-and-cadence sensors, also to the same device's speed channel. onStart requests cadence
 * access. The access-result receiver subscribes the listener objects and may request speed access,
 * and the state receivers pause or halt the trainer as the device comes and goes. CadenceListener,
 * RawCadenceListener and SpeedListener write cadence, speed, distance and start-detection fields
 * directly on this object and call publishEstimate. publishEstimate turns speed, or cadence in raw
 * mode, into a power estimate with the current zone's curve and emits one sample. resume closes
 * both access handles.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;

public class AntBikeSensor extends BikeSensorBase {

    static final String TAG = AntBikeSensor.class.getSimpleName();
    
    // Subscribing PCC's
    AntPlusBikeCadencePcc cadencePcc = null;
    PccReleaseHandle<AntPlusBikeCadencePcc> cadenceRelease = null;

    AntPlusBikeSpeedDistancePcc speedPcc = null;
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> speedRelease = null;
    private boolean useRawCadence = false; // Raw mode
    private boolean combinedMode = false;
    
    // Speed & cadence data
    long cumulativeRevsAtStart = -1;
    /**
     * Previous cadence seen by CadenceListener, used to drop repeated zero readings; it starts at
     * -1 so that a first zero is still published.
     */
    int lastCadence2 = -1;
    float lastSpeed = -1;
    int cadence2 = -1;
    float speedKmh = -1;
    /**
     * System.nanoTime of the last speed event; -1 means the next speed event adds no distance.
     */
    long lastSpeedTimeNs = -1;
    /**
     * Distance in metres summed by SpeedListener; each addition truncates toward zero because the
     * compound assignment narrows the double to int.
     */
    int accumulatedDistance = 0;
    /**
     * Set by RawCadenceListener once revolutions pass the baseline, so auto-start is notified once
     * until startDevice clears it.
     */
    boolean distanceFrozen = false;
    private long lastEventTime = -1;
	
    // Cadence data receivers
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
    {
        // Handle the result, connecting to events on success or reporting failure to the listener.
		@Override
        public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
            DeviceState initialDeviceState)
        {
            // Result codes other than the three handled here are ignored without notice.
            switch(resultCode)
            {
                case SUCCESS:
                	// When the trainer is already paused as access arrives, the result is not
                	// stored and no events are subscribed.
                	if (!paused) {
	                    cadencePcc = result;
	                    unpause();
	                    
	                    // Calculated cadence is always subscribed; raw cadence is added only in
	                    // raw mode, and its listener drives auto-start and the distance baseline.
	                    cadencePcc.subscribeCalculatedCadenceEvent(new CadenceListener(AntBikeSensor.this));
	                    if (useRawCadence) {
	                        cadencePcc.subscribeRawCadenceDataEvent(new RawCadenceListener(AntBikeSensor.this));
	                    }                    	
	                    
	                    // Only for sensors sending combined data
	                    if (!useRawCadence && cadencePcc.isSpeedAndCadenceCombinedSensor())
	                    {
	                        // Request access to the same device's speed counterpart for combined data
	                        speedRelease = AntPlusBikeSpeedDistancePcc.requestAccess(context2,
	                                deviceNumber, 0, true,
	                                speedResultReceiver, speedStateReceiver);
	                    }
                	}

                    break;

                // Failures are reported only when a listener is set; otherwise they are dropped.
                case ADAPTER_NOT_DETECTED:
                    if (listener!=null) listener.onAdapterNotDetected();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                	// The missing dependency's name and package name are handed to the listener as
                	// its name and store arguments.
                	final String missingPluginName = AntPlusBikeCadencePcc.getMissingDependencyName();
                	final String missingPluginStoreUrl = AntPlusBikeCadencePcc.getMissingDependencyPackageName();

            		if (listener!=null) listener.onDependencyMissing(
            			missingPluginName,
            			missingPluginStoreUrl
            		);
            		
                    
                    break;
            }
        }
    };

    AntPluginPcc.IDeviceStateChangeReceiver cadenceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(DeviceState deviceState)
        {
            // DEAD halts and drops the cadence PCC only while paused, TRACKING unpauses only while
            // not paused, and SEARCHING halts only while paused.
            switch(deviceState) {
                case DEAD:
                	if (paused) {
                        halt();
                        cadencePcc = null;
                	}
                	break;
                case TRACKING:
                	if (!paused) {
	                    unpause();
                	}
                    break;
                case SEARCHING:
                	if (paused) {
	                	halt();
                	}
                    break;

                // Others
                case CLOSED:
                case PROCESSING_REQUEST:
                    break;
            }

        }
    };

    
    // Speed data receivers   
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
    {
        // Subscribe to speed events on success.
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode, DeviceState initialDeviceState)
        {
            switch(resultCode)
            {
                case SUCCESS:
                    speedPcc = result;
                    // wheelCircumference is divided by 1000 before the plugin receives it; for
                    // example, 2096 becomes 2.096.
                    speedPcc.subscribeCalculatedSpeedEvent(new SpeedListener(AntBikeSensor.this, new BigDecimal(wheelCircumference / 1000.0f)));
                    break;
            }
        }
    };

    AntPluginPcc.IDeviceStateChangeReceiver speedStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            switch(newDeviceState)
            {
                case DEAD:
                    // Only the PCC reference is dropped; speedRelease keeps its handle, so resume
                    // still closes it.
                    speedPcc = null;
                    break;
                // Others
                case CLOSED:
                case PROCESSING_REQUEST:
                case SEARCHING:
                case TRACKING:
                	break;
                default:
                	break;
            }
            
        }
    };


	
	/**
	 * Distance, speed, cadence and power features all default to enabled, and the sensor starts
	 * active.
	 */
	public AntBikeSensor(Context context, int deviceNumber, boolean useRawCadence, boolean combinedMode) {
		super(context,deviceNumber);
		equipmentType = EquipmentType.TYPE_BIKE;

		featureDefaults.put(Feature.FEATURE_DISTANCE,true);
		featureDefaults.put(Feature.FEATURE_SPEED,true);
		featureDefaults.put(Feature.FEATURE_CADENCE,true);
		featureDefaults.put(Feature.FEATURE_POWER,true);

		this.useRawCadence=useRawCadence;
		this.combinedMode=combinedMode;
		active=true;
	}
	
	@Override
	public final void resume() {
		// The base resume calls Trainer.resume and then halt before the access handles are closed
		// here. The handles are not set to null, so a later resume closes them again.
		super.resume();
		
        if (cadenceRelease != null)
        {
            // Release the access to the cadence sensor
        	cadenceRelease.close();
        }
        if (speedRelease != null)
        {
            // Release the access to the speed sensor
        	speedRelease.close();
        }		
        

	}	
	
	@Override
	public final void onStart() {
		super.onStart();
        
        // Search proximity 0 is passed, and combinedMode tells the plugin whether the device is a
        // combined speed-and-cadence sensor.
        cadenceRelease = AntPlusBikeCadencePcc.requestAccess(context2, deviceNumber, 0,
            combinedMode, cadenceResultReceiver, cadenceStateReceiver);
        
    	}
	
	public final void publishEstimate() {
		
		// Stays -1 when no power zones are loaded, or when raw-mode cadence is not positive.
		short power=-1; 
		
		if (powerZones!=null) {

			// The curve is picked by currentZone from the inherited powerZones list.
			PowerCurve curve=powerZones.get(currentZone);
			
			if (!useRawCadence) {
				// Cubic in speed, cast to short. For example, with a=0.01, b=0.1, c=1 and 20 km/h:
				// 80+40+20 gives 140.
				power = (short)(curve.coefficientA*Math.pow(speedKmh,3)+curve.coefficientB*Math.pow(speedKmh,2)+curve.coefficientC*speedKmh);
			} else {
				// Raw mode uses a quadratic in cadence instead. For example, with a=0.01, b=1 and
				// cadence 90: 81+90 gives 171.
				speedKmh=-1; // we don't know that in raw mode
				if (cadence2>0) {
					power = (short)(curve.coefficientA*Math.pow(cadence2,2)+curve.coefficientB*cadence2);
				}
				
			}
			
																							// a0x^3+a1x^2+a2x
			
		}
		
		idle=false;
		// Only an exact 0 marks the trainer idle; -1, meaning unknown, does not.
		if (power==0) idle=true;
		
		 // Slots this sensor does not measure are filled with -1. Distance, cadence, speed and
		 // power come from the shared fields.
		 super.emitSample((short)-1, accumulatedDistance, -1.0f, -1, cadence2, speedKmh, power);
		
		
	}	
	
	
	
	@Override
	public final void stopDevice() {
		// Clears the baseline, the distance and the speed timestamp, so the next session counts
		// from zero and its first speed event adds no distance.
		cumulativeRevsAtStart = -1;
		accumulatedDistance = 0;
		lastSpeedTimeNs = -1;		
		
	}

	@Override
	public final void startDevice() {
    	// Raw mode re-arms start detection, so the next raw event sets a fresh baseline.
    	if (useRawCadence)
        {
    		cumulativeRevsAtStart = -1;
    		distanceFrozen = false;
        }	
		
		
	}	




}
