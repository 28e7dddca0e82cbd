/*
 * Parses a BLE advertising payload into an immutable record of a manufacturer id plus typed values
 * keyed by DataType. create reads a uint16 manufacturer id and, only for fitness equipment, one
 * type byte and one capability byte, and turns these into three BtleAdvDataValue entries in an
 * EnumMap. Null bytes give id 0 and no values; any exception while reading makes create return
 * null.
 */
package unnamed;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import unnamed.AntSensors.BleDeviceKind;

public final class BtleAdvData {

    /** Log for this class. */
    private final static Logger log =
            new Logger("BTLEAdvData");

    private final int manufacturerId;

    /**
     * Wrapped read-only in the constructor, so entries can only be added during create.
     */
    final private Map<BtleAdvDataValue.DataType, BtleAdvDataValue> advDataValues;

    // --------------------------------------------------------------------------------------------
    /** Parse BTLE advertising data. Returns null on failure. */
    // --------------------------------------------------------------------------------------------
    public static BtleAdvData create(BleDeviceKind kind, byte[] bytes) {
        BtleAdvData uniqueBtleAdvData = null;
        try {
            int manufacturerId = 0;
            final Map<BtleAdvDataValue.DataType, BtleAdvDataValue> advDataValues =
                    new EnumMap<>(BtleAdvDataValue.DataType.class);
            if (bytes != null) {
                final ByteReader recvBuffer =
                        new ByteReader(bytes);
                manufacturerId = recvBuffer.readUint16();
                if (kind == BleDeviceKind.FITNESS_EQUIP) {
                    // equipment type is uint8
                    final Byte equipType =
                            (byte)recvBuffer.readUint8();
                    // capabilities bit field
                    final byte capable =
                            (byte)recvBuffer.readUint8();

                    final BtleAdvDataValue equipTypeProperty =
                            new BtleAdvDataValue(BtleAdvDataValue.DataType.FITNESS_EQUIP_TYPE, equipType);
                    log.verbose("create", equipTypeProperty);
                    advDataValues.put(BtleAdvDataValue.DataType.FITNESS_EQUIP_TYPE, equipTypeProperty);

                    // Bit 0 of the capability byte; for example, 0x05 gives true.
                    final Boolean qrCompat =
                            (capable & (byte)0x01) > 0;
                    
                    final BtleAdvDataValue qrCodeProperty =
                            new BtleAdvDataValue(BtleAdvDataValue.DataType.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCompat);
                    log.verbose("create", qrCodeProperty);
                    advDataValues.put(BtleAdvDataValue.DataType.FITNESS_EQUIP_QR_CODE_COMPATIBLE, qrCodeProperty);

                    final Boolean solicitCompat =
                            (capable & (byte)0x02) > 0 ? Boolean.valueOf((capable & (byte)0x04) > 0) : null;
                    
                    final BtleAdvDataValue solicitedCodeProperty =
                            new BtleAdvDataValue(BtleAdvDataValue.DataType.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicitCompat);
                    log.verbose("create", solicitedCodeProperty);
                    advDataValues.put(BtleAdvDataValue.DataType.FITNESS_EQUIP_SOLICITED_ADVERTISE, solicitedCodeProperty);

                }
            }
            uniqueBtleAdvData = new BtleAdvData(manufacturerId, advDataValues);
        } catch (Exception e) {
            log.error("create Exception", e);
            e.printStackTrace();
        }
        return uniqueBtleAdvData;
    }

    // --------------------------------------------------------------------------------------------
    private BtleAdvData(int manufacturerId, Map<BtleAdvDataValue.DataType, BtleAdvDataValue> advDataValues) {
        this.manufacturerId = manufacturerId;
        this.advDataValues =
                Collections.unmodifiableMap(advDataValues);
    }

    // --------------------------------------------------------------------------------------------
    @Override
    public final String toString() {
        // Reports only how many values were parsed, not their contents.
        return "BTLEAdvData [ manufacturerId=" + manufacturerId + " advDataValues=" + advDataValues.size() + "]";
    }
}
