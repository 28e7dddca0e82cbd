/*
 * Connects an ANT+ heart rate sensor and turns its readings into HrmPacket events. onContextReady
 * requests plugin access, and the access result receiver reports the plugin through
 * onRequestResult. When the plugin is present, the receiver subscribes heartRateDataReceiver,
 * which timestamps each accepted reading and passes it to onEvent.
 */
package unnamed;

import android.content.Context;

import com.dsi.ant.plugins.antplus.pcc.AntPlusHeartRatePcc;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceState;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestAccessResult;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;

import java.math.BigDecimal;
import java.util.EnumSet;

final class AntHeartRateDevice extends AntPluginSensor {

    private final Logger logger;

    public AntHeartRateDevice(final Context context, final SensorConnectionParams params, DeviceBase.DeviceCallback callbacks) {
        super(context, params, callbacks);
        logger = new Logger("ANTDeviceHeartrate:" + params.deviceNumber);
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final void connect() {
        super.connect();
        // After the base connect work, a HeartrateHelper on the same sensorCallbacks takes over.
        registerHelper(new HeartrateHelper(sensorCallbacks));
    }

    @Override
    protected final void onContextReady(Context context) {
        logger.info(">> PCC requestAccess AntPlusHeartRatePcc");
        int proxyIfMissing = AntSettings.getSetting(context);
        // The plugin is not returned here; it arrives later in heartRateAccessReceiver.
        AntPlusHeartRatePcc.requestAccess(context,
                getDeviceNumber(),
                proxyIfMissing,
                heartRateAccessReceiver,
                deviceStateReceiver);
    }

    private final AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc> heartRateAccessReceiver =
            new AntPluginPcc.IPluginAccessResultReceiver<AntPlusHeartRatePcc>() {
                @Override
                public void onResultReceived(final AntPlusHeartRatePcc result, final RequestAccessResult requestAccessResult, final DeviceState initialDeviceState) {
                    logger.debug("<< PCC onResultReceived", requestAccessResult, initialDeviceState);

                    // A null result code returns before onRequestResult is called, so the base is
                    // not told about this outcome.
                    if (requestAccessResult == null) {
                        logger.error("onResultReceived requestAccessResult null");
                        return;
                    }

                    onRequestResult(result);

                    // A null plugin has still been passed to onRequestResult above, but nothing is
                    // subscribed and no error is logged.
                    if (result != null) {
                        logger.info(">> PCC subscribeHeartRateDataEvent");
                        result.subscribeHeartRateDataEvent(heartRateDataReceiver);
                    }
                }
            };

    private final AntPlusHeartRatePcc.IHeartRateDataReceiver heartRateDataReceiver = new AntPlusHeartRatePcc.IHeartRateDataReceiver() {
        @Override
        public void onNewHeartRateData(long estTimestamp, EnumSet<EventFlag> eventFlags, int computedHeartRate, long heartBeatCount, BigDecimal heartBeatEventTime, AntPlusHeartRatePcc.DataState dataState) {
            // Readings in the ZERO_DETECTED state produce no packet; every other state is
            // forwarded.
            if (AntPlusHeartRatePcc.DataState.ZERO_DETECTED != dataState) {
                // The time is taken at delivery with System.currentTimeMillis; the plugin's
                // estTimestamp is not used.
                HrmPacket item = new HrmPacket(computedHeartRate, System.currentTimeMillis());
                onEvent(item);
            }
        }
    };
}
