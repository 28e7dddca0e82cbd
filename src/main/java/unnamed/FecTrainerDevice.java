/*
 * Connects to an ANT+ fitness equipment trainer through the ANT+ plugin and turns its events into
 * samples. onStart requests access with three receivers. On success, the access receiver
 * subscribes to general data and manufacturer identification, then two seconds later asks for
 * capabilities and sends a user configuration. The fitness state receiver adds the raw trainer
 * data and capabilities subscriptions the first time a TRAINER state arrives. General data updates
 * distance and speed, raw trainer data updates power, and both emit a sample whose distance is
 * counted from the first distance seen. Slope and power changes go through sendTargetRequest,
 * which sends a track grade when simulation mode is supported and a target power otherwise.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusFitnessEquipmentPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.Timer;
import java.util.TimerTask;

public class FecTrainerDevice extends BikeSensorBase {
    private static final String TAG = FecTrainerDevice.class.getSimpleName();
    /**
     * Handle from requestNewOpenAccess. It is closed before a new request in onStart and again in
     * resume, so that no earlier plugin connection is kept open.
     */
    PccReleaseHandle<AntPlusFitnessEquipmentPcc> releaseHandle = null;
    /**
     * Stays null until the access result is SUCCESS. sendTargetRequest and onSlopeChanged check
     * for null, but the fitness state receiver and the delayed timer task use it directly and
     * depend on success having come first.
     */
    AntPlusFitnessEquipmentPcc fecPcc = null;
    /**
     * Guards the raw trainer and capabilities subscriptions. Without it, every TRAINER state event
     * would subscribe them again.
     */
    private boolean trainerSubscribed = false;
    /** The base distance when starting. */
    int baseDistance = -1;
    /** The current distance. */
    int distance = -1;
    /** The current speed. */
    float speed3 = -1;
    /**
     * Last instantaneous power from raw trainer data, cast to short. It is -1 until the first
     * event and is also sent along with general data samples.
     */
    short rawPower = -1;
    /**
     * Stays false until a capabilities event reports support, so any slope sent before then goes
     * out as a target power.
     */
    private boolean simulationModeSupported = false;
    /**
     * Last target power the plugin accepted in onSlopeChanged. It starts at 0, so a first request
     * of 0 W is skipped.
     */
    private float lastTargetPower;
    public int manufacturerId = -1;

    public FecTrainerDevice(final Context context, final int deviceNumber) {
        super(context, deviceNumber);
        // The receivers and the dialog use context2. The capabilities receiver casts it to
        // Activity, so the context must be an Activity if the trainer lacks simulation mode.
        this.context2 = context;
        equipmentType = Trainer.EquipmentType.TYPE_BIKE;
        // Slope is put in featureEnabled, while distance, speed and power are only put in
        // featureDefaults.
        featureEnabled.put(Trainer.Feature.FEATURE_SLOPE,true);
        featureDefaults.put(Trainer.Feature.FEATURE_DISTANCE,true);
        featureDefaults.put(Trainer.Feature.FEATURE_SPEED,true);
        featureDefaults.put(Trainer.Feature.FEATURE_POWER,true);
        active=true;
    }

    @Override
    public final void startDevice() {
    }

    @Override
    public final void stopDevice() {
        // Clearing the base lets the next data event take the current trainer distance as the new
        // zero.
        baseDistance = -1;
    }

    @Override
    public final void onReset()
    {
        super.onReset();
        // This goes through the setFeatureValue override below, so a target request is attempted
        // after every reset.
        setFeatureValue(Trainer.Feature.FEATURE_SLOPE, 5);
    }

    @Override
    public final void setFeatureValue(Trainer.Feature feature, float value) {
        super.setFeatureValue(feature, value);
        if (feature == Trainer.Feature.FEATURE_SLOPE) {
            // Only slope changes are forwarded to the trainer. Other features are only passed to
            // the base class.
            sendTargetRequest();
        }
    }

    @Override
    public final void readSensors() {
        // nothing is needed here: this is not polling device, it's ant+ event driven

    }

    @Override
    public final void onStart() {
        // Releasing the old handle first keeps repeated starts from holding two plugin
        // connections.
        if (releaseHandle != null) {
            releaseHandle.close();
        }

        releaseHandle = AntPlusFitnessEquipmentPcc.requestNewOpenAccess(context2, deviceNumber, 0,
                accessResultReceiver, deviceStateReceiver, fitnessStateReceiver);
    }

    @Override
    public final void resume() {
        super.resume();

        // Closes the plugin connection and halts through the base class. A new connection is made
        // only by onStart.
        if (releaseHandle != null) {
            releaseHandle.close();
        }
        super.halt();
    }

    private long lastTimestamp2 = -1;

    /**
     *  Receives the result of the access request. On success it subscribes to the trainer data
     *  and sends the user configuration after a short delay.
     */
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc> accessResultReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusFitnessEquipmentPcc>() {
        @Override
        public void onResultReceived(AntPlusFitnessEquipmentPcc antPlusFitnessEquipmentPcc, RequestAccessResult resultCode, DeviceState initialDeviceState) {
            switch (resultCode) {
                case SUCCESS:
                    // Stored before anything else, because the fitness state receiver and the
                    // timer task below read fecPcc.
                    fecPcc = antPlusFitnessEquipmentPcc;
                    fecPcc.subscribeGeneralFitnessEquipmentDataEvent(new AntPlusFitnessEquipmentPcc.IGeneralFitnessEquipmentDataReceiver() {
                        @Override
                        public void onNewGeneralFitnessEquipmentData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                                                                     BigDecimal elapsedTime, long distance,
                                                                     BigDecimal speedM, boolean b, int rho, AntPlusFitnessEquipmentPcc.HeartRateDataSource srcHeartRate) {
                            FecTrainerDevice.this.distance = (int) distance;
                            // Converts m/s to km/h. For example, 5 m/s × 3.6 = 18 km/h.
                            speed3 = (float) (speedM.doubleValue() * 3.6d);
                            idle = false;
                            // Idle only means stopped after having moved. At start, when distance
                            // is 0, a zero speed does not count as idle.
                            if(distance>0 && speed3 == 0){
                                idle = true;
                            }
                            String out = "distance:"+distance+" | speed:"+speed3+" | stale:"+idle;
                            // The first event fixes the base, so emitted distance is relative. For
                            // example, a trainer reading 1200 m at start and 1350 m later emits
                            // 150.
                            if (FecTrainerDevice.this.baseDistance == -1) {
                                FecTrainerDevice.this.baseDistance = FecTrainerDevice.this.distance;
                            }
                            // -1 fills the fields this event does not carry. The last known raw
                            // power is sent along.
                            emitSample((short) -1,
                                    FecTrainerDevice.this.distance - FecTrainerDevice.this.baseDistance,
                                    FecTrainerDevice.this.slope,
                                    -1,
                                    -1,
                                    speed3,
                                    FecTrainerDevice.this.rawPower);
                        }

                    });

                    fecPcc.subscribeManufacturerIdentificationEvent(new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
                        @Override
                        public void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags, int hardwareRevision, int manufacturerID, int modelNumber) {
                            manufacturerId=manufacturerID;
                        }
                    });

                    // Runs once, two seconds after access succeeds, on a new Timer thread. For
                    // example, with resistanceLevels 10 and maxHeartRate 85, bicycleWeight is 10
                    // and userWeight is 75. Both requests report to requestFinishedReceiver, which
                    // ignores the status.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            fecPcc.requestCapabilities(requestFinishedReceiver, null);
                            AntPlusFitnessEquipmentPcc.UserConfiguration config = new AntPlusFitnessEquipmentPcc.UserConfiguration( );
                            config.bicycleWeight = new BigDecimal(resistanceLevels);
                            config.userWeight = new BigDecimal(maxHeartRate-resistanceLevels);
                            fecPcc.requestSetUserConfiguration(config, requestFinishedReceiver);
                        }
                    }, 2000);
                    break;

                case ADAPTER_NOT_DETECTED:
                    // listener may be null; in that case the failure is dropped silently.
                    if(listener!=null)
                        listener.onAdapterNotDetected();
                    break;

                case DEPENDENCY_NOT_INSTALLED:
                    if(listener!=null)
                        listener.onDependencyMissing(AntPlusFitnessEquipmentPcc.getMissingDependencyName(),AntPlusFitnessEquipmentPcc.getMissingDependencyPackageName());
                    break;
                // Other results are ignored, and no retry is made.
                default:
                    break;
            }

        }
    };

    /**
     * Receives device state changes and halts or resumes the device accordingly
     */
    AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                @Override
                public void onDeviceStateChange(DeviceState newDeviceState) {
                    String out = "ANTPLUS newdevicestate " + newDeviceState;
                    // DEAD always halts. SEARCHING halts only when already paused. TRACKING
                    // unpauses only when not paused, so a device the user paused stays paused.
                    switch (newDeviceState) {
                        case DEAD:
                            FecTrainerDevice.super.halt();
                            break;
                        case SEARCHING:
                            if (paused) {
                                FecTrainerDevice.super.halt();
                            }
                            break;
                        case TRACKING:
                            if (!paused) {
                                FecTrainerDevice.super.unpause();
                            }
                            break;
                    }
                }
            };
    /**
     * Receives the fitness equipment state and subscribes to the trainer events once a trainer is seen
     */
    AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver fitnessStateReceiver = new AntPlusFitnessEquipmentPcc.IFitnessEquipmentStateReceiver() {

        @Override
        public void onNewFitnessEquipmentState(long l, EnumSet<EventFlag> eventFlags,
                                               AntPlusFitnessEquipmentPcc.EquipmentType etype2,
                                               AntPlusFitnessEquipmentPcc.EquipmentState eqState2) {
            // Only TRAINER is handled. Other equipment types never get the raw data or
            // capabilities subscriptions.
            switch (etype2) {
                case TRAINER:
                    if (!trainerSubscribed) {
                        fecPcc.getTrainerMethods().subscribeRawTrainerDataEvent(new AntPlusFitnessEquipmentPcc.IRawTrainerDataReceiver() {
                            @Override
                            public void onNewRawTrainerData(long l, EnumSet<EventFlag> eventFlags, long l1, int rho, int power, long fe_state) {
                                rawPower = (short) power;
                                // If no general data has come yet, distance is still -1, so the
                                // base stays -1 and the next event tries again. The distance
                                // emitted in that case is 0.
                                if (FecTrainerDevice.this.baseDistance == -1) {
                                    FecTrainerDevice.this.baseDistance = FecTrainerDevice.this.distance;
                                }
                                emitSample((short) -1,
                                        FecTrainerDevice.this.distance - FecTrainerDevice.this.baseDistance,
                                        FecTrainerDevice.this.slope,
                                        -1,
                                        -1,
                                        speed3,
                                        FecTrainerDevice.this.rawPower);
                            }
                        });

                        fecPcc.subscribeCapabilitiesEvent(new AntPlusFitnessEquipmentPcc.ICapabilitiesReceiver() {
                            @Override
                            public void onNewCapabilities(long l, EnumSet<EventFlag> eventFlags, AntPlusFitnessEquipmentPcc.Capabilities capabilities) {
                                // When simulation mode is missing, a warning is shown. It is
                                // posted to the UI thread because an AlertDialog must be shown
                                // there.
                                simulationModeSupported = capabilities.simulationModeSupport;
                                if (!simulationModeSupported) {
                                    // warn the user that the trainer does not support simulation mode
                                    Activity activity = (Activity) context2;
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            final AlertDialog.Builder builder = new AlertDialog.Builder(context2)
                                                    .setMessage(AppResources2.StringResources.alert_dialog_fec_simulation_mode)
                                                    .setNeutralButton("Ok", null)
                                                    .setIcon(android.R.drawable.ic_dialog_alert);
                                            builder.show();
                                        }
                                    });
                                }
                            }
                        });
                        // Set only after both subscriptions are made.
                        trainerSubscribed = true;
                    }
                    break;
            }
        }
    };



    /**
     * Shared by every request in this class. It ignores the finished status, so failures after a
     * request is accepted are not seen.
     */
    AntPlusCommonPcc.IRequestFinishedReceiver requestFinishedReceiver =
            new AntPlusCommonPcc.IRequestFinishedReceiver() {

                @Override
                public void onNewRequestFinished(RequestStatus requestStatus) {
                }
            };

    /**
     * Because && binds tighter than ||, a request goes out when the slope differs from
     * previousSlope, or when it is unchanged and over 10 s have passed since the last send. fecPcc
     * must also be set. startTimeMillis restarts with each send.
     */
    private void sendTargetRequest() {
        // Only send a request if the slope has changed or more than 10 seconds have elapsed
        if ((previousSlope != slope || previousSlope == slope && System.currentTimeMillis() > startTimeMillis + 10 * 1000) && fecPcc != null) {

            startTimeMillis = System.currentTimeMillis();
            //trainer supports simulation mode - send the grade
            if (simulationModeSupported) {
                // The slope is sent as the grade, with null as the second argument. A false return
                // only builds a local string, and no retry is made.
                if (!fecPcc.getTrainerMethods().requestSetTrackResistance(new BigDecimal(slope), null, requestFinishedReceiver)) {
                    String out = "Request Could not be Made: " + slope + ", " + new BigDecimal(slope);
                } else {
                    String out = "Request Made: " + slope + ", " + new BigDecimal(slope);
                }
            } else {
                // without simulation mode the slope is mapped to a target power
                int targetPower = (slope > 0) ? (int)(slope*100/2) : 0;
                // For example, a slope of 4 gives 4×100/2 = 200 W, and any slope of 0 or less
                // gives 0 W.
                if (!fecPcc.getTrainerMethods().requestSetTargetPower(new BigDecimal(targetPower), requestFinishedReceiver)) {
                    String out = "Request Could not be Made targetPower: " + targetPower + ", " + slope + " , " + new BigDecimal(targetPower);
                } else {
                    String out = "Request Made targetPower: " + targetPower + ", " + slope + ", " + new BigDecimal(targetPower);
                }
            }
        }
    }

    @Override
    public final void onPowerChanged(float i) {
        super.onPowerChanged(i);
        // Maps i linearly onto a slope. For example, 0 gives -8.5, 0.5 gives 3.25 and 1 gives 15.
        slope = -8.5f + 23.5f * i;
        String out = "SetLevel " + i + " to slope " + slope;
        sendTargetRequest();
    }

    @Override
    public final void onSlopeChanged(float targetPower) {
        super.onSlopeChanged(targetPower);
        // The argument is used as a target power in watts. It is sent only when it differs from
        // the last accepted value. Because lastTargetPower is updated only when the plugin
        // accepts, a rejected value is tried again on the next call.
        if(targetPower!=lastTargetPower && fecPcc != null) {
            if (!fecPcc.getTrainerMethods().requestSetTargetPower(new BigDecimal(targetPower), requestFinishedReceiver)) {
                String out = "Request Could not be Made targetPower: " + targetPower + ", " + slope + " , " + new BigDecimal(targetPower);
            } else {
                String out = "Request Made targetPower: " + targetPower + ", " + slope + ", " + new BigDecimal(targetPower);
                lastTargetPower=targetPower;
            }
        }
    }
}
