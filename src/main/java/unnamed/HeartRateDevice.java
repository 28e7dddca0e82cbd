/*
 * Connects to an ANT+ heart rate monitor through the ANT+ plugin and emits heart rate samples.
 * onStart requests access. On success the device is unpaused and subscribed to heart rate data,
 * and each new reading is stored and emitted through sendHeartRate, except a zero that repeats a
 * zero. Device state changes halt or unpause the base device, and a search timeout pauses it.
 * resume closes the plugin handle.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

public class HeartRateDevice extends BikeSensorBase {
    private static final String TAG = HeartRateDevice.class.getSimpleName();

    /**
     * Set on access success and cleared when the device state becomes DEAD.
     */
    AntPlusHeartRatePcc heartRatePcc = null;
    PccReleaseHandle<AntPlusHeartRatePcc> releaseHandle = null;
    /**
     * Previous emitted reading. It starts at -1, so even a first reading of 0 is passed on.
     */
    int lastHeartRate = -1;
    /**
     * Latest reading from the plugin, whether or not it was emitted. sendHeartRate sends this
     * value.
     */
    int heartRate2 = -1;

    public HeartRateDevice(final Context context, final int deviceNumber) {
        super(context, deviceNumber);
        equipmentType = Trainer.EquipmentType.TYPE_BIKE;
        featureDefaults.put(Trainer.Feature.FEATURE_HEART_RATE, true);
        featureDefaults.put(Trainer.Feature.FEATURE_CADENCE, true);
    }

    @Override
    public final void resume() {
        super.resume();

        // Closes the connection but, unlike the trainer, does not halt. onStart requests a new
        // handle without closing an old one.
        if (releaseHandle != null) {
            releaseHandle.close();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // starting the heartrate sensor and AntPlusHeartRate pcc service. This will start to
        // receive readings that go to accessResultReceiver and deviceStateReceiver
        releaseHandle = AntPlusHeartRatePcc.requestAccess(context2, deviceNumber, 0,
                accessResultReceiver, deviceStateReceiver);
    }

    /**
     * Receives the result of the access request to the heart rate pcc
     */
    AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> accessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {

                @Override
                public void onResultReceived(AntPlusHeartRatePcc antPlusHeartRatePcc, RequestAccessResult resultCode, DeviceState initialDeviceState) {
                    String out = "onResultReceived: " + resultCode;
                    String out2 = "onResultReceived " + resultCode;
                    switch (resultCode) {
                        case SUCCESS:
                            heartRatePcc = antPlusHeartRatePcc;
                            // Unpauses as soon as access succeeds, before any reading arrives.
                            HeartRateDevice.super.unpause();
                            heartRatePcc.subscribeHeartRateDataEvent(
                                    new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
                                        @Override
                                        public void onNewHeartRateData(long l,
                                                                       EnumSet<EventFlag> eventFlags, int estimatedHeartRate,
                                                                       long rho, BigDecimal fξ, AntPlusHeartRatePcc.DataState dataState) {
                                            heartRate2 = estimatedHeartRate;
                                            // For example, readings 70, 0, 0, 72 emit 70, 0 and
                                            // 72. Only the second zero is dropped, because
                                            // lastHeartRate is already 0.
                                            if (lastHeartRate == 0 && heartRate2 == 0) {
                                                // repeated zero readings are not passed on
                                            } else {
                                                lastHeartRate = heartRate2;
                                                sendHeartRate();
                                            }
                                        }
                                    });
                            break;
                        case DEPENDENCY_NOT_INSTALLED:
                            if(listener!=null)
                                listener.onDependencyMissing(AntPlusHeartRatePcc.getMissingDependencyName(),AntPlusHeartRatePcc.getMissingDependencyPackageName());
                            break;
                        case ADAPTER_NOT_DETECTED:
                            if(listener!=null)
                                listener.onAdapterNotDetected();

                            break;
                        case SEARCH_TIMEOUT:
                            // Pauses only if not already paused. There is no new search after the
                            // timeout.
                            if (!paused) {
                                pause();
                            }
                            break;
                        default:
                            break;
                    }

                }

            };
    /**
     * Receives heart rate device state changes
     */
    AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver =
            new AntPluginPcc.IDeviceStateChangeReceiver() {
                @Override
                public void onDeviceStateChange(DeviceState newDeviceState) {
                    String out = "onDeviceStateChange: " + newDeviceState;
                    String out2 = "onDeviceStateChange: " + newDeviceState;
                    switch (newDeviceState) {
                        // DEAD halts and drops the pcc reference. SEARCHING always halts, whatever
                        // the pause state. TRACKING always unpauses.
                        case DEAD:
                            HeartRateDevice.super.halt();
                            heartRatePcc = null;
                            break;
                        case SEARCHING:
                            HeartRateDevice.super.halt();
                            break;
                        case TRACKING:
                            HeartRateDevice.super.unpause();
                            break;
                        default:
                            break;
                    }
                }
            };

    /**
     * Emits only heart rate, with -1 in every other field. Being public, it resends the last
     * stored reading when called from outside.
     */
    public final void sendHeartRate() {
        emitSample((short) -1,
                -1,
                -1,
                heartRate2,
                -1,
                -1,
                (short) -1);
    }
}
