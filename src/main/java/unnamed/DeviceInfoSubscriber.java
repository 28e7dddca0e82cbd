/*
 * Subscribes to device-information events on an ANT+ plugin connection and turns each event into
 * packets handed to the subclass. registerForDeviceInfoUpdates picks a pair of receivers by the
 * connection's class: one pair for AntPlusCommonPcc and one for AntPlusLegacyCommonPcc. Each
 * receiver converts its callback values into hardware, firmware, manufacturer, model or serial
 * packets and passes them one by one to onDataPage. Subclasses supply the logger and the packet
 * sink, and the device given to the constructor decides whether any subscription happens.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.util.EnumSet;

public abstract class DeviceInfoSubscriber {

    /**
     * Nothing is subscribed unless the device supports the DeviceInfo capability. A common pcc
     * gets the manufacturer-identification and product-information receivers, and a legacy pcc
     * gets the manufacturer/serial and version/model receivers. A pcc of any other class is only
     * logged, so no device info ever arrives for it.
     */
    final void registerForDeviceInfoUpdates(AntPluginPcc pcc) {
        if (this.device.supports(Capability.CapabilityType.DeviceInfo)) {
            if (pcc instanceof AntPlusCommonPcc) {
                final AntPlusCommonPcc commonPcc = (AntPlusCommonPcc) pcc;

                getLogger().info(">> PCC AntPlusCommonPcc subscribeManufacturerIdentificationEvent");
                commonPcc.subscribeManufacturerIdentificationEvent(this.manufacturerReceiver);

                getLogger().info(">> PCC AntPlusCommonPcc subscribeProductInformationEvent");
                commonPcc.subscribeProductInformationEvent(this.productInfoReceiver);

            } else if (pcc instanceof AntPlusLegacyCommonPcc) {
                final AntPlusLegacyCommonPcc commonPcc = (AntPlusLegacyCommonPcc) pcc;

                getLogger().info(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
                commonPcc.subscribeManufacturerAndSerialEvent(this.manufacturerSerialReceiver);

                getLogger().info(">> PCC AntPlusLegacyCommonPcc subscribeProductInformationEvent");
                commonPcc.subscribeVersionAndModelEvent(this.versionModelReceiver);

            } else {
                getLogger().error("registerForDeviceInfoUpdates unexpected class",
                        pcc.getClass().getSimpleName());
            }

        } else {
            getLogger().info("registerForBatteryUpdates battery not supported for", this.device);
        }
    }

    /**
     * Builds three packets from one event, in the order hardware revision, manufacturer name and
     * model number. The name is the string form of whatever Manufacturer.fromCode returns for the
     * numeric id.
     */
    private final AntPlusCommonPcc.IManufacturerIdentificationReceiver manufacturerReceiver =
            new AntPlusCommonPcc.IManufacturerIdentificationReceiver() {
        @Override
        public void onNewManufacturerIdentification(long estimatedStartTimestamp,
                                                    EnumSet<EventFlag> eventFlags,
                                                    int hardwareRevision, int manufacturerId, int modelNumber) {
            final Manufacturer manufacturer = Manufacturer.fromCode(manufacturerId);

            getLogger().verbose("<< PCC onNewManufacturerIdentification hw=" + hardwareRevision,
                    "man=" + manufacturer, "model=" + modelNumber);

            onDataPage(new HardwareRevisionPacket(hardwareRevision));
            onDataPage(new ManufacturerNamePacket(manufacturer.toString()));
            onDataPage(new ModelNumberPacket(modelNumber));
        }
    };

    /**
     * Produces a firmware revision string and a serial number packet from one product-information
     * event.
     */
    private final AntPlusCommonPcc.IProductInformationReceiver productInfoReceiver =
            new AntPlusCommonPcc.IProductInformationReceiver() {
        @Override
        public void onNewProductInformation(long estimatedStartTimestamp,
                                            EnumSet<EventFlag> eventFlags,
                                            int swRevisionMajor, int swRevisionMinor, long serialNumber) {
            final StringBuilder swVersion = new StringBuilder(Integer.toString(swRevisionMajor));
            // The minor part is appended only when it is between 0 and 254. For example, major 3
            // and minor 12 give "3.12", while minor 255 or a negative minor gives just "3".
            if ((swRevisionMinor >= 0) && (swRevisionMinor < 255)) {
                swVersion.append('.');
                swVersion.append(Integer.toString(swRevisionMinor));
            }

            getLogger().verbose("<< PCC onNewProductInformation sw=" + swVersion,
                    "serial=" + serialNumber);

            onDataPage(new FirmwareRevisionPacket(swVersion.toString()));
            onDataPage(new SerialNumberPacket(serialNumber));
        }
    };

    /**
     * Legacy devices report only manufacturer and serial here; hardware revision and model number
     * come from versionModelReceiver instead.
     */
    private final AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver manufacturerSerialReceiver =
            new AntPlusLegacyCommonPcc.IManufacturerAndSerialReceiver() {
        @Override
        public void onNewManufacturerAndSerial(long estimatedStartTimestamp,
                                               EnumSet<EventFlag> eventFlags, int manuID, int serialNumber) {
            final Manufacturer manufacturer = Manufacturer.fromCode(manuID);

            getLogger().verbose("<< PCC onNewManufacturerAndSerial man=" + manufacturer,
                    "serial=" + serialNumber);

            onDataPage(new ManufacturerNamePacket(manufacturer.toString()));
            onDataPage(new SerialNumberPacket(serialNumber));
        }
    };

    private final AntPlusLegacyCommonPcc.IVersionAndModelReceiver versionModelReceiver =
            new AntPlusLegacyCommonPcc.IVersionAndModelReceiver() {

        @Override
        public void onNewVersionAndModel(long estimatedStartTimestamp, EnumSet<EventFlag> eventFlags,
                                         int hardwareVersion, int softwareVersion, int modelNum) {
            // The legacy software version is one integer, so it becomes a plain string with no
            // minor part, for example 5 gives "5".
            final String swVersion = Integer.toString(softwareVersion);
            assert swVersion != null;

            getLogger().verbose("<< PCC onNewVersionAndModel hw=" + hardwareVersion,
                    "sw=" + swVersion, "model=" + modelNum);


            onDataPage(new HardwareRevisionPacket(hardwareVersion));
            onDataPage(new FirmwareRevisionPacket(swVersion));
            onDataPage(new ModelNumberPacket(modelNum));
        }
    };

    /**
     * The device is kept only for the capability check in registerForDeviceInfoUpdates.
     */
    protected DeviceInfoSubscriber(SensorType device) {
        this.device = device;
    }

    protected abstract Logger getLogger();

    /**
     * Receives every packet built by the receivers above, one call per packet.
     */
    protected abstract void onDataPage(Packet packet);

    private final SensorType device;
}
