/*
 * Connects an ANT+ bike sensor for speed, cadence or both, and turns plugin readings into
 * CscmPacket events. onContextReady requests plugin access. Each access result receiver reports
 * the plugin through onRequestResult and, when the plugin is present, subscribes its data
 * receiver. Each data receiver stamps readings with the current time and hands them to onEvent.
 * For a combined sensor the two accesses are chained: speed is requested first, and its result
 * receiver issues the cadence request with the device number held in pendingAccess. That field is
 * guarded by its own lock, so the chaining works whichever thread delivers the speed result.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeCadencePcc;
import com.dsi.ant.plugins.antplus.pcc.AntPlusBikeSpeedDistancePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Subclasses choose the mode through the two constructor flags; with both flags false,
 * onContextReady requests no access at all.
 */
abstract class AntBikeSpeedCadenceDevice extends AntPluginSensor {

    // Device number for which cadence access is still to be requested, or -1.
    final class PendingAccess {
        int pendingDeviceNumber = -1;
    }

    /**
     * Serves as both holder and lock: onContextReady and the speed result receiver each hold it
     * while reading or writing the pending number.
     */
    private final PendingAccess pendingAccess = new PendingAccess();
    private final boolean speedEnabled;
    private final boolean cadenceEnabled;


    @Override
    public final void connect() {
        super.connect();
        // Registered only after the base connect work, and built on the same sensorCallbacks the
        // base exposes.
        registerHelper(new CpmmDevice(sensorCallbacks));
    }

    protected AntBikeSpeedCadenceDevice(final Context context, final SensorConnectionParams params, DeviceBase.DeviceCallback callbacks, boolean speedEnabled, boolean cadenceEnabled) {
        super(context, params, callbacks);
        this.speedEnabled = speedEnabled;
        this.cadenceEnabled = cadenceEnabled;
    }

    @Override
    protected final void onContextReady(Context context) {
        // True only when both flags are set; it is passed into the speed request and decides
        // whether cadence waits for the speed result.
        boolean combined = speedEnabled && cadenceEnabled;
        int channelNumber = getDeviceNumber();

        // The speed request is issued inside the lock before the pending number is set, so a speed
        // result arriving early on another thread blocks here until the number is in place.
        synchronized (pendingAccess) {
            // Clears a number left by an earlier call, so a later speed result in a speed-only
            // setup cannot start a cadence request.
            pendingAccess.pendingDeviceNumber = -1;
            // Request the first type, and get the access result into the callback receiver.
            if (speedEnabled) {
                int proxyIfMissing = AntSettings.getSetting(context);
                getLogger().debug(">> PCC requestAccess AntPlusBikeSpeedDistancePcc");
                // The plugin is not returned here; it arrives later in speedAccessReceiver.
                AntPlusBikeSpeedDistancePcc.requestAccess(context, channelNumber, proxyIfMissing, combined, speedAccessReceiver, deviceStateReceiver);
            }

            if (combined) {
                // Cadence access is requested once the speed access result arrives.
                pendingAccess.pendingDeviceNumber = channelNumber;
            } else if (cadenceEnabled) {
                // Cadence only.
                int proxyIfMissing = AntSettings.getSetting(context);
                getLogger().debug(">> PCC requestAccess AntPlusBikeCadencePcc");
                // Passes false for the combined flag, whereas the chained request in the speed
                // result passes true; the result goes to cadenceAccessReceiver.
                AntPlusBikeCadencePcc.requestAccess(context, channelNumber, proxyIfMissing, false, cadenceAccessReceiver, deviceStateReceiver);
            }
        }
    }

    // Device state changes of the combined cadence sensor are ignored.
    private static final AntPluginPcc.IDeviceStateChangeReceiver deviceStateReceiver2 = new AntPluginPcc.IDeviceStateChangeReceiver() {
        @Override
        public void onDeviceStateChange(final DeviceState newDeviceState) {
        }
    };

    final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc> speedAccessReceiver = new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeSpeedDistancePcc>() {
        @Override
        public void onResultReceived(final AntPlusBikeSpeedDistancePcc antPlusBikeSpeedPcc, final RequestAccessResult requestAccessResult, final DeviceState initialDeviceState) {
            getLogger().debug("<< PCC onResultReceived", requestAccessResult, initialDeviceState);

            // A null result code ends the callback before onRequestResult and before the lock, so
            // any pending cadence number stays set.
            if (requestAccessResult == null) {
                getLogger().error("onResultReceived requestAccessResult null");
                return;
            }

            // Called for null and non-null plugins alike, before any subscription.
            onRequestResult(antPlusBikeSpeedPcc);

            synchronized (pendingAccess) {
                if (antPlusBikeSpeedPcc != null) {
                    // Subscribe to the speed data
                    getLogger().info(">> PCC subscribeRawSpeedAndDistanceDataEvent");
                    antPlusBikeSpeedPcc.subscribeRawSpeedAndDistanceDataEvent(speedDataReceiver);

                    // A value of -1 means there is no chained request: the mode is speed-only, or
                    // the number was already used.
                    if (pendingAccess.pendingDeviceNumber != -1) {
                        getLogger().debug("onResultReceived pendingAccessDeviceNumber found", pendingAccess.pendingDeviceNumber);
                        // The callback has no context parameter, so it uses the enclosing device's
                        // context field.
                        Context context = AntBikeSpeedCadenceDevice.this.context;

                        int proxyIfMissing = AntSettings.getSetting(context);
                        getLogger().debug(">> PCC requestAccess AntPlusBikeCadencePcc");
                        // Here the combined flag is true and state changes go to
                        // deviceStateReceiver2 rather than the shared receiver.
                        AntPlusBikeCadencePcc.requestAccess(context, pendingAccess.pendingDeviceNumber, proxyIfMissing, true, cadenceAccessReceiver, deviceStateReceiver2);
                    }
                } else {
                    getLogger().error("onResultReceived antPlusBikeSpeedPcc null");
                }
                // Cleared whether or not the speed plugin arrived, so cadence is requested at most
                // once per onContextReady, and not at all after a failed speed access.
                pendingAccess.pendingDeviceNumber = -1;
            }
        }
    };

    private final AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver speedDataReceiver =
            new AntPlusBikeSpeedDistancePcc.IRawSpeedAndDistanceDataReceiver() {
                @Override
                public void onNewRawSpeedAndDistanceData(final long jAccumulatedDistanceRaw, EnumSet<EventFlag> eventFlags, BigDecimal cadenceRaw, long accumulatedSpeed) {
                    // Readings without the BigDecimal value produce no packet.
                    if (null != cadenceRaw) {
                        int convertedCadence = FixedPointUnits.toFixedPoint10(cadenceRaw);

                        // The timestamp is the wall-clock time when the callback runs, not a time
                        // taken from the sensor.
                        long time = System.currentTimeMillis();
                        // Speed packets leave the second and third fields null and fill the last
                        // two; cadence packets below fill the second and third and leave the last
                        // two null.
                        CscmPacket item = new CscmPacket(time, null, null, accumulatedSpeed, convertedCadence);
                        onEvent(item);
                    }
                }
            };

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc> cadenceAccessReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusBikeCadencePcc>() {
                @Override
                public void onResultReceived(final AntPlusBikeCadencePcc antPlusBikeCadencePcc,
                                             final RequestAccessResult requestAccessResult,
                                             final DeviceState initialDeviceState) {

                    getLogger().debug("<< PCC onResultReceived", requestAccessResult, initialDeviceState);

                    if (requestAccessResult == null) {
                        getLogger().error("onResultReceived requestAccessResult null");
                        return;
                    }

                    onRequestResult(antPlusBikeCadencePcc);

                    // On failure only an error is logged; no retry is made here.
                    if (antPlusBikeCadencePcc != null) {
                        getLogger().info(">> PCC subscribeRawCadenceDataEvent");
                        antPlusBikeCadencePcc.subscribeRawCadenceDataEvent(cadenceDataReceiver);
                    } else {
                        getLogger().error("onResultReceived antPlusBikeCadencePcc null");
                    }
                }
            };

    private final AntPlusBikeCadencePcc.IRawCadenceDataReceiver cadenceDataReceiver = new AntPlusBikeCadencePcc.IRawCadenceDataReceiver() {
        @Override
        public void onNewRawCadenceData(long startTime, EnumSet<EventFlag> eventFlags, BigDecimal calculatedCadence, long cumulativeCadenceEventCount) {
            if (null != calculatedCadence) {
                int convertedCadence = FixedPointUnits.toFixedPoint10(calculatedCadence);

                long time = System.currentTimeMillis();
                // Casting the long event count to int keeps only its low 32 bits.
                CscmPacket item = new CscmPacket(time, (int) cumulativeCadenceEventCount, convertedCadence, null, null);
                onEvent(item);
            }
        }
    };
}
