/*
 * Connects to an ANT+ bike power sensor when the service starts. On access, it subscribes three
 * listeners that write cadence and raw power into package-private fields on this class.
 * publishData forwards cadence and power through BikeSensorBase. Device-state changes halt or
 * unpause the base class without checking paused. startDevice and stopDevice clear the
 * accumulated-power baseline that the raw listener uses for auto-start.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikePowerPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

public class BikePowerService extends BikeSensorBase {
	static final String TAG=BikePowerService.class.getSimpleName();
	AntPlusBikePowerPcc bikePowerPcc = null;
	PccReleaseHandle<AntPlusBikePowerPcc> powerReleaseHandle = null;
	/**
	 * A value of -1 means no baseline reading yet. While it is -1, coasting is not timed and the
	 * next raw page sets the baseline.
	 */
	long accumulatedPowerAtStart = -1;
	int previousCadence = -1;
	int instantCadence=-1;
	short rawPower = -1;
	long lastAccumulatedPower=-1;
	/**
	 * Set once auto-start has fired. Only startDevice clears it, so a stop followed by a new
	 * baseline does not fire auto-start again.
	 */
	boolean powerStartedFlag=false;
	public BikePowerService(Context c,int id) {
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
		// Closing the handle after the base resume releases the power plugin connection.
		if (powerReleaseHandle != null)
			powerReleaseHandle.close();
	}
	@Override
	public final void onStart() {
		super.onStart();
		// The handle is kept so resume can close it. Results arrive at pluginAccessReceiver and
		// state changes at deviceStateReceiver.
		powerReleaseHandle = AntPlusBikePowerPcc.requestAccess(context2, deviceNumber, 0,
				pluginAccessReceiver, deviceStateReceiver);
	}

    AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikePowerPcc> pluginAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver()
    {//Handle the result, connecting to events on success or reporting failure to user.
        @Override
        public void onResultReceived(AntPluginPcc powerPcc, RequestAccessResult result, DeviceState initialDeviceState)
        {
        	// The receiver is built from the raw interface type, so the plugin arrives as
        	// AntPluginPcc and must be cast.
        	AntPlusBikePowerPcc bikePowerPcc = (AntPlusBikePowerPcc)powerPcc;
            switch(result)
            {
                case SUCCESS:
                	// Storing the plugin and unpausing come before the subscriptions.
                	BikePowerService.this.bikePowerPcc = bikePowerPcc;
                	BikePowerService.super.unpause();

                	BikePowerService.this.bikePowerPcc.subscribeInstantaneousCadenceEvent(new BikePowerCadenceListener(BikePowerService.this));
                	BikePowerService.this.bikePowerPcc.subscribePedalPowerBalanceEvent(new BikePowerPedalBalanceListener(BikePowerService.this));
                	BikePowerService.this.bikePowerPcc.subscribeRawPowerOnlyDataEvent(new BikePowerRawListener(BikePowerService.this));

                    break;
                case ADAPTER_NOT_DETECTED:
                    // Only a missing adapter and a missing dependency are reported to the
                    // listener. All other results fall through to no action.
                    if (listener != null)
                    	listener.onAdapterNotDetected();
                    break;
                case DEPENDENCY_NOT_INSTALLED:
                    if (listener != null)
                    	listener.onDependencyMissing(AntPlusBikePowerPcc.getMissingDependencyName(),AntPlusBikePowerPcc.getMissingDependencyPackageName());
                    break;
                case CHANNEL_NOT_AVAILABLE:
                	break;
                case UNRECOGNIZED:
                	break;
                default:
                case USER_CANCELLED:
                case BAD_PARAMS:
                case OTHER_FAILURE:
                	break;
            }
        }
    };
    AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver = new AntPluginPcc.IDeviceStateChangeReceiver()
    {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState)
        {
            // SEARCHING and DEAD halt the base class, and TRACKING unpauses it. DEAD also drops
            // the plugin reference.
            switch(newDeviceState)
            {
                case SEARCHING:
                	BikePowerService.super.halt();
                	break;
                case TRACKING:
                	BikePowerService.super.unpause();
                	break;
                case DEAD:
                	BikePowerService.super.halt();
                	bikePowerPcc=null;
                    break;
                case BLACKLISTED:
                	break;
                case CLOSED:
                case PROCESSING_REQUEST:
                	break;
            }
        }
    };
    /**
     * The whole-second start of the current zero-power run, or -1 when power is not zero.
     */
    long coastStartTime=-1;
    public final void publishData() {
    	// Only cadence and raw power are passed. The other data positions are sent as -1.
    	super.emitSample((short)-1,-1,-1,-1,instantCadence,-1,rawPower);
    }
    @Override
    public final void stopDevice() {
    	// Only the baseline is reset, so coasting timing pauses until the next raw page sets a new
    	// baseline.
    	accumulatedPowerAtStart = -1;
	}
	@Override
	public final void startDevice() {
		// Also clears powerStartedFlag, so the next rise above the new baseline triggers
		// auto-start again.
		accumulatedPowerAtStart = -1;
		powerStartedFlag=false;
	}
}
