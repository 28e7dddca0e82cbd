/*
 * Walks raw BLE advertising bytes as a run of length-type-data fields. One path pulls out the
 * first manufacturer-specific field; the other collects 16-bit service codes and maps them to a
 * device kind. The UUID-collection entry point reduces each UUID to the same 16-bit code, so both
 * detection paths end in one shared priority check.
 */
package unnamed;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import unnamed.AntSensors.BleDeviceKind;

class BtleScanRecordParser {
    private static final Logger log = new Logger("BTLEScanRecord");

    public static BtleAdvData parseManufacturerData(BleDeviceKind kind, byte[] scanRecord) {
        int currentPos = 0;

        // Each field is a length byte that counts the type byte plus the data, then the type byte,
        // then the data. A zero or negative length ends the scan, and a length byte above 0x7F
        // reads as negative.
        while (currentPos < scanRecord.length) {
            int fieldSize = scanRecord[currentPos++];
            if (fieldSize <= 0 || currentPos >= scanRecord.length) {
                break;
            }
            int fieldType = scanRecord[currentPos++];
            switch (fieldType) {
                // The type is read as a signed byte, so a 0xFF type arrives as -1. The case needs
                // the same (byte) cast to match it.
                case (byte)0xFF:

                    // The data length is fieldSize minus the type byte. If the record ends before
                    // that, copyOfRange pads the copy with zeros up to the full length.
                    byte[] fieldBytes = Arrays.copyOfRange(scanRecord, currentPos, currentPos + fieldSize - 1);
                    return BtleAdvData.create(kind, fieldBytes);

            }
            // Skips the data bytes; the length already counted the type byte just consumed.
            currentPos += (fieldSize - 1);
        }
        return null;

    }

    public static BleDeviceKind detectFromScanRecord(byte[] scanRecord) {
        log.verbose("getServiceUuidCodesFromScanRecord", Arrays.toString(scanRecord));
        int currentPos = 0;
        Collection<Integer> serviceCodes = new HashSet<>();
        while (currentPos < scanRecord.length) {
            int fieldSize = scanRecord[currentPos++];
            if (fieldSize <= 0 || currentPos >= scanRecord.length) {
                break;
            }
            int fieldType = scanRecord[currentPos++];
            int serviceCode = -1;
            switch (fieldType) {
                // Types 2 and 3 carry 16-bit service UUID lists, and types 6 and 7 carry 128-bit
                // lists. Only the first UUID in each field is read, and the HashSet drops repeats.
                case 3:
                case 2:
                    if (currentPos + 1 < scanRecord.length) {
                        serviceCode = BitUtils.bytesToUint16(scanRecord[currentPos], scanRecord[currentPos + 1]);
                    }
                    break;
                case 6:
                case 7:
                    // 128-bit UUID: take the 16-bit part out of it
                    if (currentPos + 13 < scanRecord.length) {
                        serviceCode = BitUtils.bytesToUint16(scanRecord[currentPos + 12], scanRecord[currentPos + 13]);
                    }
                    break;
            }
            if (serviceCode != -1) {
                serviceCodes.add(serviceCode);
            }
            currentPos += (fieldSize - 1);
        }
        return detectFromCodes(serviceCodes);
    }


    public static BleDeviceKind detectFromUuids(Collection<ParcelUuid> uuids) {
        List<Integer> serviceCodes = new ArrayList<>();
        for (ParcelUuid uuid : uuids) {
            assert uuid.getUuid() != null;
            String uuidStr = uuid.getUuid().toString();
            assert uuidStr != null;
            // For a UUID string such as 0000180d-0000-1000-8000-00805f9b34fb, characters 4 to 7
            // are "180d", which parses as hex 0x180D. A non-hex substring here throws
            // NumberFormatException.
            serviceCodes.add(Integer.parseInt(uuidStr.substring(4, 8), 16)); //parse out the 16-bit int we represent each uuid with
        }
        return detectFromCodes(serviceCodes);
    }

    /**
     * The first match in this order wins, so a device advertising both heart rate and power is
     * reported as HEARTRATE. A BOLT match with the feature disabled returns null without checking
     * GYMCONNECT. Null is also returned when no listed code is found.
     */
    private static BleDeviceKind detectFromCodes(Collection<Integer> serviceCodes) {
        BleDeviceKind deviceType = null;
        if (serviceCodes.contains(BleService.ServiceType.HEARTRATE.code)) {
            deviceType = BleDeviceKind.HEARTRATE;
        } else if (serviceCodes.contains(BleService.ServiceType.CYC_SPEED_CADENCE.code)) {
            deviceType = BleDeviceKind.BIKE_SPEED_CADENCE;
        } else if (serviceCodes.contains(BleService.ServiceType.CYC_POWER_METER.code)) {
            deviceType = BleDeviceKind.BIKE_POWER;
        } else if (serviceCodes.contains(BleService.ServiceType.DISPLAY.code)) {
            deviceType = BleDeviceKind.DISPLAY;
        } else if (serviceCodes.contains(BleService.ServiceType.RUN_SPEED_CADENCE.code)) {
            deviceType = BleDeviceKind.FOOTPOD;
        } else if (serviceCodes.contains(BleService.ServiceType.BOLT.code)) {
            if (FeatureSupport.isEnabled(FeatureSupport.Feature.DEVICE_BOLT)) {
                deviceType = BleDeviceKind.BOLT;
            }
        } else if (serviceCodes.contains(BleService.ServiceType.GYMCONNECT.code)) {
            deviceType = BleDeviceKind.FITNESS_EQUIP;
        }
        return deviceType;
    }
}
