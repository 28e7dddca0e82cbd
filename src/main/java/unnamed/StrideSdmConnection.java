/*
 * Connects to an ANT+ stride (SDM) sensor through the plugin and turns its events into RscmPacket
 * updates passed to onEvent. onContextReady requests access, and once the access result arrives
 * with a connection, four receivers are subscribed for stride count, cadence, speed and distance.
 * Cadence and speed stay silent until their first value above zero, tracked in a shared
 * ReceivedFlags under its lock, while distance is sent only when that value is above zero. connect
 * runs the base connect before registering a RunDataHandler.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusStrideSdmPcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

final class StrideSdmConnection extends AntPluginSensor {

    /**
     * Locked by the cadence and speed receivers; once a flag is set it is never cleared in this
     * class, so gating only applies until the first positive value.
     */
    private final ReceivedFlags flags = new ReceivedFlags();

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc> accessResultReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusStrideSdmPcc>() {
                @Override
                public void onResultReceived(final AntPlusStrideSdmPcc stridePcc, final RequestAccessResult result, final DeviceState deviceState) {
                    logger.debug("<< PCC onResultReceived", result, deviceState);
                    // A null result is logged and returns early, so onRequestResult is not called
                    // and no receivers are subscribed.
                    if (result == null) {
                        logger.error("onResultReceived requestAccessResult null");
                        return;
                    }
                    // Called with stridePcc even when it is null; the subscriptions below happen
                    // only for a non-null connection.
                    onRequestResult(stridePcc);
                    // Only enable processing if we've connected successfully
                    if (stridePcc != null) {
                        logger.info(">> PCC subscribeStrideCountEvent");
                        stridePcc.subscribeStrideCountEvent(strideCountReceiver);
                        logger.info(">> PCC subscribeInstantaneousCadenceEvent");
                        stridePcc.subscribeInstantaneousCadenceEvent(cadenceReceiver);
                        logger.info(">> PCC subscribeInstantaneousSpeedEvent");
                        stridePcc.subscribeInstantaneousSpeedEvent(speedReceiver);
                        logger.info(">> PCC subscribeDistanceEvent");
                        stridePcc.subscribeDistanceEvent(distanceReceiver);
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IStrideCountReceiver strideCountReceiver =
            new AntPlusStrideSdmPcc.IStrideCountReceiver() {
                @Override
                public void onNewStrideCount(final long estTimestamp,
                                             final EnumSet<EventFlag> eventFlags,
                                             final long strideCount) {
                    final RscmPacket packet = new RscmPacket(System.currentTimeMillis());
                    // The stride count is doubled before being stored as time, e.g. 150 strides
                    // gives 300.
                    packet.setTime(2L * strideCount);
                    onEvent(packet);
                }
            };

    private final AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver cadenceReceiver =
            new AntPlusStrideSdmPcc.IInstantaneousCadenceReceiver() {
                @Override
                public void onNewInstantaneousCadence(final long estTimestamp,
                                                      final EnumSet<EventFlag> eventFlags,
                                                      final BigDecimal instantaneousCadence) {
                    synchronized (flags) {
                        // BigDecimal.compareTo returns exactly 1 when the value is greater, so
                        // this tests for a strictly positive cadence.
                        if (instantaneousCadence.compareTo(BigDecimal.ZERO) == 1) {
                            flags.cadenceSeen = true;
                        }
                        if (flags.cadenceSeen) { // don't send values until we see a non-zero cadence for the first time
                            // After the first positive cadence, later zero cadences are still
                            // sent.
                            final RscmPacket packet = new RscmPacket(System.currentTimeMillis());
                            // Cadence is doubled and truncated to an int, e.g. 85.5 gives 171 and
                            // 0.4 gives 0.
                            packet.setCadenceRpm(instantaneousCadence.multiply(new BigDecimal(2)).intValue());
                            onEvent(packet);
                        }
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver speedReceiver =
            new AntPlusStrideSdmPcc.IInstantaneousSpeedReceiver() {
                @Override
                public void onNewInstantaneousSpeed(final long estTimestamp,
                                                    final EnumSet<EventFlag> eventFlags,
                                                    final BigDecimal instantaneousSpeed) {
                    synchronized (flags) {
                        if (instantaneousSpeed.compareTo(BigDecimal.ZERO) == 1) {
                            flags.speedSeen = true;
                        }
                        if (flags.speedSeen) { // don't send values until we see a non-zero speed for the first time
                            // As with cadence, zero speeds after the first positive one are still
                            // sent.
                            final RscmPacket packet = new RscmPacket(System.currentTimeMillis());
                            // Speed is passed through unscaled as a double, e.g. 3.25 stays 3.25.
                            packet.setSpeedMps(instantaneousSpeed.doubleValue());
                            onEvent(packet);
                        }
                    }
                }
            };

    private final AntPlusStrideSdmPcc.IDistanceReceiver distanceReceiver =
            new AntPlusStrideSdmPcc.IDistanceReceiver() {
                @Override
                public void onNewDistance(final long estTimestamp,
                                          final EnumSet<EventFlag> eventFlags,
                                          final BigDecimal distance) {
                    // skip sending an update if distance is zero
                    if (distance.compareTo(BigDecimal.ZERO) == 1) {
                        // Unlike cadence and speed, no flag is kept, so a zero distance is dropped
                        // every time it arrives.
                        final RscmPacket packet = new RscmPacket(System.currentTimeMillis());
                        // Distance is multiplied by 10 and truncated to a long, e.g. 1234.56 gives
                        // 12345.
                        packet.setTotalDistance1_10m(distance.multiply(new BigDecimal(10)).longValue());
                        onEvent(packet);
                    }
                }
            };

    private final Logger logger;

    public StrideSdmConnection(final Context context,
                               final SensorConnectionParams sensorParams,
                               final DeviceBase.DeviceCallback deviceCallbacks) {
        super(context, sensorParams, deviceCallbacks);
        // The device number in the tag separates this sensor's log lines from those of other
        // stride connections.
        logger = new Logger("ANTDeviceStride:" + sensorParams.deviceNumber);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public void connect() {
        super.connect();

        // Runs after the base connect, registering a RunDataHandler built from sensorCallbacks.
        registerHelper(new RunDataHandler(sensorCallbacks));
    }

    @Override
    protected void onContextReady(final Context context) {
        logger.info(">> PCC requestAccess AntPlusStrideSdmPcc");
        // The outcome arrives later through accessResultReceiver, which subscribes the data
        // receivers only if it gets a connection.
        AntPlusStrideSdmPcc.requestAccess(context, getDeviceNumber(), AntSettings.getSetting(context),
                accessResultReceiver, deviceStateReceiver);
    }


    /** Records whether a non-zero cadence or speed has been received yet, so that values are
     * only sent once they're meaningful. */
    static final class ReceivedFlags {
        boolean cadenceSeen = false;
        boolean speedSeen = false;
    }

}
