package com.dsi.ant.plugins.antplus.pccbase;

import android.os.Message;

import com.dsi.ant.message.MessageUtils;
import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;

import java.util.EnumSet;

/**
 * Stand-in for the ANT+ plug-in library's AntPlusLegacyCommonPcc: for older profiles; reports
 * manufacturer with serial and version with model (from the device's 0x50 and 0x51 pages) and
 * the RSSI.
 */
public abstract class AntPlusLegacyCommonPcc extends AntPluginPcc {

    public interface IManufacturerAndSerialReceiver {
        void onNewManufacturerAndSerial(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int manufacturerID, int serialNumber);
    }

    public interface IVersionAndModelReceiver {
        void onNewVersionAndModel(long estTimestamp, EnumSet<EventFlag> eventFlags,
                int hardwareVersion, int softwareVersion, int modelNumber);
    }

    private AntPlusCommonPcc.IRssiReceiver rssiReceiver;
    private IManufacturerAndSerialReceiver manufacturerReceiver;
    private IVersionAndModelReceiver versionReceiver;
    private int manufacturerId = -1;
    private int hardwareVersion = -1;
    private int modelNumber = -1;

    /**
     * Always true, even where the library would report RSSI as unsupported.
     */
    public boolean subscribeRssiEvent(AntPlusCommonPcc.IRssiReceiver receiver) {
        rssiReceiver = receiver;
        return true;
    }

    public void subscribeManufacturerAndSerialEvent(IManufacturerAndSerialReceiver receiver) {
        manufacturerReceiver = receiver;
    }

    public void subscribeVersionAndModelEvent(IVersionAndModelReceiver receiver) {
        versionReceiver = receiver;
    }

    @Override
    protected void handlePluginEvent(Message msg) {
        byte[] page = (byte[]) msg.obj;
        long time = timestamp();
        if (rssiReceiver != null) rssiReceiver.onRssiData(time, flags(), msg.arg1);
        int pageNumber = page[0] & 0xFF;
        // Unlike the library, which reads the legacy background pages, this decodes common pages
        // 0x50 and 0x51; nothing is reported until a 0x50 page has set manufacturerId.
        if (pageNumber == 0x50) {
            hardwareVersion = MessageUtils.numberFromByte(page, 3);
            manufacturerId = (int) MessageUtils.numberFromBytes(page, 4, 2);
            modelNumber = (int) MessageUtils.numberFromBytes(page, 6, 2);
        } else if (pageNumber == 0x51 && manufacturerId >= 0) {
            if (manufacturerReceiver != null) {
                manufacturerReceiver.onNewManufacturerAndSerial(time, flags(), manufacturerId,
                        (int) MessageUtils.numberFromBytes(page, 4, 2));
            }
            if (versionReceiver != null) {
                versionReceiver.onNewVersionAndModel(time, flags(), hardwareVersion,
                        MessageUtils.numberFromByte(page, 3), modelNumber);
            }
        }
    }
}
