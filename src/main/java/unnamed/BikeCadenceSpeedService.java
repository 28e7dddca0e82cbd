/*
 * Connects to an ANT+ speed/distance sensor when the service starts. If combinedSensorFlag is
 * false and that sensor reports combined speed and cadence, it also opens the cadence channel on
 * the same device number. Separate listener objects write speed, distance and cadence into this
 * class's package-private fields, then call publishData. publishData estimates power from speed
 * with the current zone's power curve and emits a sample through BikeSensorBase. Device-state
 * callbacks halt or unpause the base class, and resume closes both plugin handles.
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

public class BikeCadenceSpeedService extends BikeSensorBase {
	private static final String TAG = BikeCadenceSpeedService.class.getSimpleName();
    AntPlusBikeCadencePcc cadencePcc;
    PccReleaseHandle<AntPlusBikeCadencePcc> cadenceReleaseHandle;
    AntPlusBikeSpeedDistancePcc speedDistancePcc;
    PccReleaseHandle<AntPlusBikeSpeedDistancePcc> speedReleaseHandle;

    /**
     * Metres travelled, held as an int. BikeSpeedListener adds to it and stopDevice sets it back
     * to 0.
     */
    int accumulatedDistance;
    /**
     * For each of these fields, -1 means no reading has arrived yet. Cadence is in rpm and speed2
     * is in km/h.
     */
    int lastCadence3=-1;
	float lastSpeed=-1;
	int cadence3 = -1;
    float speed2 = -1;
	/**
	 * Holds the System.nanoTime of the previous speed event. It is -1 after stopDevice, so the
	 * next event adds no distance.
	 */
	long lastSpeedTime=-1;
	/**
	 * BikeSpeedListener sets this on the first speed above zero, and startDevice clears it.
	 */
	boolean speedStarted;

	private long unusedTime=-1;
	/**
	 * While this is true, publishData sends cadence -1 whenever power zones exist, and the cadence
	 * channel is never requested.
	 */
	private boolean combinedSensorFlag=true;
	private boolean connectFlag=false;
	
	public BikeCadenceSpeedService(Context c,int id) {
		super(c,id);
		equipmentType = Trainer.EquipmentType.TYPE_BIKE;
        featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE,true);
        featureDefaults.put(Trainer.Feature.FEATURE_SPEED,true);
        featureDefaults.put(Trainer.Feature.FEATURE_CADENCE,true);
        featureDefaults.put(Trainer.Feature.FEATURE_POWER,true);
		active=true;
	}

	@Override
	public final void resume() {
		super.resume();
		// After the base resume, this closes any held plugin handles, which releases access to the
		// speed and cadence channels.
		if (cadenceReleaseHandle != null)
			cadenceReleaseHandle.close();
		if (speedReleaseHandle != null)
			speedReleaseHandle.close();
	}
	@Override
	public final void onStart() {
		super.onStart();
		// The handle is kept so resume can close it. The access result arrives later at
		// speedAccessReceiver, and state changes arrive at speedDeviceStateReceiver.
		speedReleaseHandle = AntPlusBikeSpeedDistancePcc.requestAccess(context2, deviceNumber,0,connectFlag,
     			speedAccessReceiver, speedDeviceStateReceiver);
	}
	/**
	 * Power is estimated as A·v³ + B·v² + C·v, with v being speed2 in km/h, and the result is cast
	 * to short. For example, with A=0.01, B=0, C=1 and v=20, this gives 80 + 0 + 20 = 100 W.
	 */
	public final void publishData() {
		short watts=-1;
        if (powerZones!=null) {
			PowerCurve curve=powerZones.get(currentZone);
        	// With no power zones, or with speed at zero or below, watts stays -1.
        	if (speed2>0)
				watts=(short)(curve.coefficientA*Math.pow(speed2,3)+curve.coefficientB*Math.pow(speed2,2)+curve.coefficientC*speed2);
        	if (combinedSensorFlag)
        		cadence3=-1;
        }
        idle=false;
        // Any estimate at or below zero, including the -1 default, marks the sample idle.
        if (watts<=0)
			idle=true;
        super.emitSample((short)-1,accumulatedDistance,-1,-1,cadence3,speed2,watts);
	}
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver =
			new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>()
    {
        @Override
        public void onResultReceived(AntPlusBikeCadencePcc result, RequestAccessResult resultCode,
            DeviceState initialDeviceState)
        {
            switch(resultCode)
            {
                case SUCCESS:
                	// A success that arrives while paused is dropped, so cadencePcc stays unset
                	// and no cadence listener is subscribed. Every failure code is ignored.
                	if (!paused) {
                    	cadencePcc = result;
                    	cadencePcc.subscribeCalculatedCadenceEvent(new BikeCadenceCalculatedListener(BikeCadenceSpeedService.this));
                	}
                    break;
                    
                case CHANNEL_NOT_AVAILABLE:
                	break;
                case OTHER_FAILURE:
                	break;
                case DEPENDENCY_NOT_INSTALLED:
                	break;
                case UNRECOGNIZED:
                	break;
                case USER_CANCELLED:
                	break;
                case BAD_PARAMS:
                	break;
            }
        }
    };
    
    AntPluginPcc.IDeviceStateChangeReceiver cadenceDeviceStateReceiver =
			new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            // Halting happens only while paused, and unpausing only while not paused. On DEAD, the
            // speed plugin reference is cleared, not the cadence one.
            switch(newDeviceState)
            {
                case SEARCHING:
                	if (paused) {
                		BikeCadenceSpeedService.super.halt();
            		}
                    break;
                case TRACKING:
                	if (!paused)
                		BikeCadenceSpeedService.super.unpause();
                	break;
                case DEAD:
                	if (paused) {
                		BikeCadenceSpeedService.super.halt();
                		speedDistancePcc=null;
                	}
                    break;
                case BLACKLISTED:
                	break;
                case CLOSED:
                case PROCESSING_REQUEST:
                	break;
            }
        }
    };
    
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedAccessReceiver =
			new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>()
    {
        @Override
        public void onResultReceived(AntPlusBikeSpeedDistancePcc result, RequestAccessResult resultCode,
            DeviceState initialDeviceState)
        {
            switch(resultCode)
            {
                case SUCCESS:
                    // On success, the service unpauses and the speed listener is subscribed with
                    // wheelCircumference divided by 1000, so 2096 becomes 2.096.
                    speedDistancePcc = result;
                	
						BikeCadenceSpeedService.super.unpause();
							
						speedDistancePcc.subscribeCalculatedSpeedEvent(new BikeSpeedListener(BikeCadenceSpeedService.this,new BigDecimal(wheelCircumference/1000.0f)));
						
						// Cadence access is requested only for a combined sensor and only when
						// combinedSensorFlag is false.
						if (!combinedSensorFlag && speedDistancePcc.isSpeedAndCadenceCombinedSensor())
	    					cadenceReleaseHandle = AntPlusBikeCadencePcc.requestAccess(context2, BikeCadenceSpeedService.this.deviceNumber, 0, true,
	    							cadenceAccessReceiver, cadenceDeviceStateReceiver);
                    break;
                    
                case CHANNEL_NOT_AVAILABLE:
                	break;
                case OTHER_FAILURE:
                	break;
                case DEPENDENCY_NOT_INSTALLED:
                	// Only a missing dependency and a missing adapter are reported to the
                	// listener. All other failures are ignored.
                	if (listener!=null)
                		listener.onDependencyMissing(AntPlusBikeSpeedDistancePcc.getMissingDependencyName(),AntPlusBikeSpeedDistancePcc.getMissingDependencyPackageName());
                	break;
                case UNRECOGNIZED:
                	break;
                case USER_CANCELLED:
                	break;
                case ADAPTER_NOT_DETECTED:
                	if (listener!=null)
                		listener.onAdapterNotDetected();
                	break;
                case BAD_PARAMS:
                	break;
                default:
                  break;
            }
        }
    };
    
    AntPluginPcc.IDeviceStateChangeReceiver speedDeviceStateReceiver =
			new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            switch(newDeviceState)
            {
                case SEARCHING:
                	break;
                case TRACKING:
                	break;
                case DEAD:
                	// DEAD only drops the plugin reference. Unlike the cadence channel, no state
                	// here halts or unpauses the base class.
                	speedDistancePcc=null;
                    break;
                case BLACKLISTED:
                	break;
                case CLOSED:
                case PROCESSING_REQUEST:
                	break;
                default:
                	break;
            }
        }
    };
	@Override
	public final void stopDevice() {
		// Resetting lastSpeedTime stops the first speed event after a stop from adding distance
		// for the time that spanned the stop.
		accumulatedDistance = 0;
		lastSpeedTime=-1;
	}
	@Override
	public final void startDevice() {
		// Only speedStarted is cleared. Distance carries over until stopDevice.
		speedStarted=false;
	}
}
