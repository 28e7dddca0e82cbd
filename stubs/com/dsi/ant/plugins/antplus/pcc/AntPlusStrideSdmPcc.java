package com.dsi.ant.plugins.antplus.pcc;

import android.content.Context;
import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.DeviceType;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.PccReleaseHandle;

import java.math.BigDecimal;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plug-in library's stride-based speed and distance (footpod) connection:
 * decodes pages 1 (distance, speed, strides) and 2 (cadence, speed).
 */
public class AntPlusStrideSdmPcc extends AntPlusCommonPcc {

    public interface IStrideCountReceiver {
        void onNewStrideCount(long estTimestamp, EnumSet<EventFlag> eventFlags, long cumulativeStrides);
    }

    public interface IInstantaneousCadenceReceiver {
        void onNewInstantaneousCadence(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal instantaneousCadence);
    }

    public interface IInstantaneousSpeedReceiver {
        void onNewInstantaneousSpeed(long estTimestamp, EnumSet<EventFlag> eventFlags,
                BigDecimal instantaneousSpeed);
    }

    public interface IDistanceReceiver {
        void onNewDistance(long estTimestamp, EnumSet<EventFlag> eventFlags, BigDecimal cumulativeDistance);
    }

    private IStrideCountReceiver strideCountReceiver;
    private IInstantaneousCadenceReceiver cadenceReceiver;
    private IInstantaneousSpeedReceiver speedReceiver;
    private IDistanceReceiver distanceReceiver;
    private int lastStrides = -1;
    private long strides;
    private int lastDistance16 = -1;
    private long distance16;

    public static PccReleaseHandle<AntPlusStrideSdmPcc> requestAccess(Context context,
            int antDeviceNumber, int searchProximityThreshold,
            IPluginAccessResultReceiver<AntPlusStrideSdmPcc> resultReceiver,
            IDeviceStateChangeReceiver stateReceiver) {
        return requestAccess(context, antDeviceNumber, DeviceType.STRIDE_SDM.getIntValue(),
                searchProximityThreshold, new AntPlusStrideSdmPcc(), resultReceiver, stateReceiver);
    }

    public void subscribeStrideCountEvent(IStrideCountReceiver receiver) {
        strideCountReceiver = receiver;
    }

    public void subscribeInstantaneousCadenceEvent(IInstantaneousCadenceReceiver receiver) {
        cadenceReceiver = receiver;
    }

    public void subscribeInstantaneousSpeedEvent(IInstantaneousSpeedReceiver receiver) {
        speedReceiver = receiver;
    }

    public void subscribeDistanceEvent(IDistanceReceiver receiver) {
        distanceReceiver = receiver;
    }

    /**
     * In this stub the raw footpod page in msg.obj is decoded here, while the ANT+ plug-in
     * library's connection receives values that the separate plug-in service app has already
     * decoded.
     */
    @Override
    protected void handlePluginEvent(Message msg) {
        super.handlePluginEvent(msg);
        byte[] page = (byte[]) msg.obj;
        int number = page[0] & 0xFF;
        if (number != 1 && number != 2) return;
        long time = timestamp();
        int speed256 = ((page[4] & 0x0F) << 8) | (page[5] & 0xFF);
        if (speedReceiver != null) {
            speedReceiver.onNewInstantaneousSpeed(time, flags(),
                    new BigDecimal(speed256).divide(new BigDecimal(256)));
        }
        if (number == 2) {
            int cadence16 = ((page[3] & 0xFF) << 4) | ((page[4] & 0xF0) >> 4);
            if (cadenceReceiver != null) {
                cadenceReceiver.onNewInstantaneousCadence(time, flags(),
                        new BigDecimal(cadence16).divide(new BigDecimal(16)));
            }
            return;
        }
        int count = MessageUtils.numberFromByte(page, 6);
        strides += lastStrides < 0 ? 0 : (count - lastStrides) & 0xFF;
        lastStrides = count;
        int dist16 = ((page[3] & 0xFF) << 4) | ((page[4] & 0xF0) >> 4);
        distance16 += lastDistance16 < 0 ? 0 : (dist16 - lastDistance16) & 0xFFF;
        lastDistance16 = dist16;
        if (strideCountReceiver != null) strideCountReceiver.onNewStrideCount(time, flags(), strides);
        if (distanceReceiver != null) {
            distanceReceiver.onNewDistance(time, flags(),
                    new BigDecimal(distance16).divide(new BigDecimal(16)));
        }
    }
}
