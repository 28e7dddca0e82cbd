package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.BatteryStatus;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pcc.defines.RequestStatus;
import com.dsi.ant.sim.AntRadio;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plug-in library's AntPlusCommonPcc: decodes the ANT+ common pages
 * (0x50 manufacturer, 0x51 product, 0x52 battery, 0xF0-0xFF manufacturer specific) and the RSSI
 * for its subscribers.
 */
public abstract class AntPlusCommonPcc extends AntPluginPcc {

    public interface IRssiReceiver {
        void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi);
    }

    public interface IBatteryStatusReceiver {
        void onNewBatteryStatus(long estTimestamp, EnumSet<EventFlag> eventFlags,
                long cumulativeOperatingTime, BigDecimal batteryVoltage, BatteryStatus batteryStatus,
                int cumulativeOperatingTimeResolution, int numberOfBatteries, int batteryIdentifier);
    }

    public interface IManufacturerIdentificationReceiver {
        void onNewManufacturerIdentification(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int hardwareRevision, int manufacturerID, int modelNumber);
    }

    public interface IProductInformationReceiver {
        void onNewProductInformation(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int softwareRevision, int supplementalSoftwareRevision, long serialNumber);
    }

    public interface IManufacturerSpecificDataReceiver {
        void onNewManufacturerSpecificData(long estTimestamp, EnumSet<EventFlag> eventFlags,
                byte[] rawDataBytes);
    }

    public interface IRequestFinishedReceiver {
        void onNewRequestFinished(RequestStatus requestStatus);
    }

    private IRssiReceiver rssiReceiver;
    private IBatteryStatusReceiver batteryReceiver;
    private IManufacturerIdentificationReceiver manufacturerReceiver;
    private IProductInformationReceiver productReceiver;
    private IManufacturerSpecificDataReceiver manufacturerSpecificReceiver;

    /**
     * Always returns true; the library returns false when the installed plug-in service cannot
     * report RSSI.
     */
    public boolean subscribeRssiEvent(IRssiReceiver receiver) {
        rssiReceiver = receiver;
        return true;
    }

    public void subscribeBatteryStatusEvent(IBatteryStatusReceiver receiver) {
        batteryReceiver = receiver;
    }

    public void subscribeManufacturerIdentificationEvent(IManufacturerIdentificationReceiver receiver) {
        manufacturerReceiver = receiver;
    }

    public void subscribeProductInformationEvent(IProductInformationReceiver receiver) {
        productReceiver = receiver;
    }

    public void subscribeManufacturerSpecificDataEvent(IManufacturerSpecificDataReceiver receiver) {
        manufacturerSpecificReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        byte[] page = (byte[]) msg.obj;
        long time = timestamp();
        if (rssiReceiver != null) rssiReceiver.onRssiData(time, flags(), msg.arg1);
        int pageNumber = page[0] & 0xFF;
        if (pageNumber == 0x50 && manufacturerReceiver != null) {
            manufacturerReceiver.onNewManufacturerIdentification(time, flags(),
                    MessageUtils.numberFromByte(page, 3), (int) MessageUtils.numberFromBytes(page, 4, 2),
                    (int) MessageUtils.numberFromBytes(page, 6, 2));
        } else if (pageNumber == 0x51 && productReceiver != null) {
            productReceiver.onNewProductInformation(time, flags(), MessageUtils.numberFromByte(page, 3),
                    MessageUtils.numberFromByte(page, 2), MessageUtils.numberFromBytes(page, 4, 4));
        } else if (pageNumber == 0x52 && batteryReceiver != null) {
            int id = MessageUtils.numberFromByte(page, 2);
            int descriptive = MessageUtils.numberFromByte(page, 7);
            int resolution = MessageUtils.isFlagSet(0x80, descriptive) ? 2 : 16;
            BigDecimal volts = (descriptive & 0x0F) == 0x0F ? new BigDecimal(-1)
                    : new BigDecimal((descriptive & 0x0F) + MessageUtils.numberFromByte(page, 6) / 256.0);
            batteryReceiver.onNewBatteryStatus(time, flags(),
                    MessageUtils.numberFromBytes(page, 3, 3) * resolution, volts,
                    BatteryStatus.getValueFromInt(MessageUtils.numberFromBits(descriptive, 0x70, 4)),
                    resolution, id == 0xFF ? -1 : id >> 4, id == 0xFF ? -1 : id & 0x0F);
        } else if (pageNumber >= 0xF0 && manufacturerSpecificReceiver != null) {
            manufacturerSpecificReceiver.onNewManufacturerSpecificData(time, flags(),
                    Arrays.copyOf(page, 8));
        }
    }

    /** Answers a request's receiver on the main looper. */
    protected static boolean finishRequest(final IRequestFinishedReceiver receiver, boolean sent) {
        // A failure here only means the device was not tracking when sent; no lost acknowledgement
        // or other failure status is simulated.
        final RequestStatus status = sent ? RequestStatus.SUCCESS
                : RequestStatus.FAIL_DEVICE_TRANSMISSION_LOST;
        if (receiver != null) {
            AntRadio.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    receiver.onNewRequestFinished(status);
                }
            });
        }
        return sent;
    }
}
