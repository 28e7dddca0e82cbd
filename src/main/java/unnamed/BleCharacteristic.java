/*
 * Wraps an Android BluetoothGattCharacteristic with its CharacteristicType, a copy of its current
 * value and the descriptors that BleDescriptor recognizes. fromCharacteristic is the only way to
 * build one. It reads the four hex digits at indices 4–7 of the characteristic UUID and looks them
 * up in the enum's code table. It returns null when nothing matches or when anything throws. The
 * constructor copies the value bytes and wraps each descriptor, dropping any that
 * BleDescriptor.fromDescriptor rejects. Identity rests on the characteristic UUID alone, and
 * isSupportedOn answers yes or no per type for a ProductType.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BleCharacteristic
{
    private final Logger log = new Logger("BTLECharacteristic");

    /**
     * Each constant carries one int code; constants built from a full UUID string keep only the
     * four hex digits at indices 4–7, so lookups by UUID compare those digits alone.
     */
    public enum CharacteristicType
    {

        // gatt general stuff
        GENERAL_APPEARANCE(0x2A01),
        GENERAL_PERIPHERAL_PRIVACY_FLAG(0x2A02),
        GENERAL_DEVICE_NAME(0x2A00),
        GENERAL_RECONNECTION_ADDRESS(0x2A03),
        GENERAL_PERIPHERAL_PREF_CONN_PARAMS(0x2A04),

        GENERIC_SERVICE_CHANGED(0x2A05),

        // device stats
        DEVICE_MODEL_NUMBER(0x2A24),
        DEVICE_SYSTEM_ID(0x2A23),
        DEVICE_FIRMWARE_REV(0x2A26),
        DEVICE_SERIAL_NUMBER(0x2A25),
        DEVICE_HARDWARE_REV(0x2A27),
        DEVICE_SOFTWARE_REV(0x2A28),
        DEVICE_MANUFACTURER_NAME(0x2A29),
        DEVICE_REGULATORY_CERT_DATA_LIST(0x2A2A),
        DEVICE_PNP_ID(0x2A50),

        // battery
        BATTERY_LEVEL(0x2A19),
        BATTERY_POWER_STATE(0x2A1A),
        BATTERY_LEVEL_STATE(0x2A1B),

        // heartrate
        HEARTRATE_MEASUREMENT(0x2A37),
        HEARTRATE_BODY_SENSOR_LOCATION(0x2A38),

        // link loss
        LINKLOSS_ALERT_LEVEL(0x2A06),

        // pwr level
        TX_POWER_LEVEL(0x2A07),

        // thermometer
        THERMOMETER_MEASUREMENT(0x2A1C),
        THERMOMETER_TYPE(0x2A1D),
        THERMOMETER_INTERMEDIATE_TEMP(0x2A1E),
        THERMOMETER_MEASUREMENT_INTERVAL(0x2A21),

        // blood pressure
        BLOOD_PRESSURE_MEASUREMENT(0x2A35),
        BLOOD_PRESSURE_FEATURE(0x2A49),
        BLOOD_PRESSURE_INTERMEDIATE_CUFF_PRESSURE(0x2A36),

        // glucose
        BLOOD_GLUCOSE_MEASUREMENT(0x2A18),
        BLOOD_GLUCOSE_MEASUREMENT_CONTEXT(0x2A34),
        BLOOD_GLUCOSE_FEATURE(0x2A51),
        BLOOD_GLUCOSE_RECORD_ACCESS_CONTROL_POINT(0x2A52),

        // cycling devices
        CYC_SPEED_CADENCE_MEASUREMENT(0x2A5B),
        CYC_SPEED_CADENCE_FEATURE(0x2A5C),
        CYC_SPEED_CADENCE_CONTROL_POINT(0x2A55),

        // wahoo cadence pref settings
        CYC_SPEED_CADENCE_WAHOO_CONTROL_POINT(0xEB8B),

        SENSOR_LOCATION(0x2A5D),

        // cycle power meter
        CYC_POWER_METER_MEASUREMENT_DEPRECATED(0x2B00),
        CYC_POWER_METER_MEASUREMENT(0x2A63),
        CYC_POWER_METER_CONTROL_POINT(0x2A66),
        CYC_POWER_METER_FEATURE(0x2A65),

        CYC_POWER_METER_WAHOO_CONTROL_POINT(0xE005),

        // pressure
        ENVIRONMENTAL_PRESSURE(0x1902),
        ENVIRONMENTAL_TEMPERATURE(0x1903),

        // run speed
        RUN_SPEED_CADENCE_MEASUREMENT(0x2A53),
        RUN_SPEED_CADENCE_FEATURE(0x2A54),

        // wahoo treadmill mesurements/data
        RUN_SPEED_CADENCE_WAHOO_TREADMILL_CONTROL_POINT(0xE008),

        // WAHOO firmware stuff
        FIRMWARE_CONTROL_POINT(0xE002),
        FIRMWARE_DEBUG(0xE004),

        // common wahoo config
        WAHOO_CONNECTION_CONTROL_POINT(0xE009),

        // wahoo display control point
        DISPLAY_CONTROL_POINT(0xE006),

        // wahoo serial port transfer
        DISPLAY_WAHOO_SERIAL_TRANSFER_CONTROL_POINT(0xE00A),

        // wahoo environmental
        DISPLAY_WAHOO_ENVIRONMENTAL(0xE00B),

        // wahoo data transfer
        DATA_TRANSFER_CONTROL_POINT(0xE007),

        // weight scale
        SCALE_MEASUREMENT(0x2B01),
        SCALE_CONTROL_POINT(0xE003),

        // tickr legacy control point
        TICKRX_CONTROL_POINT_LEGACY(0xE00C),

        // tickr motion analysis
        TICKRX_CONTROL_POINT(0xE011),
        TICKRX_MOTION_ANALYSIS(0xE00D),
        TICKRX_MOTION_ANALYSIS_CUMULATIVE(0xE00E),
        MOTION_ANALYSIS_MEASUREMENT(0xE010),

        // nrf dfu
        NORDIC_DFU_CONTROL_POINT("00001531-1212-efde-1523-785feabcd123"),
        NORDIC_DFU_PACKET("00001532-1212-efde-1523-785feabcd123"),

        // wahoo dfu
        WAHOO_DFU_CONTROL_POINT(0xE030),
        WAHOO_DFU_PACKET(0xE02F),
        WAHOO_DFU_STATUS_REPORT(0xE031),
        WAHOO_DFU_REVISION(0xE032),

        // alerts
        SUPPORTED_NEW_ALERT_CATEGORY(0x2A47),
        SUPPORTED_UNREAD_ALERT_CATEGORY(0x2A48),
        NEW_ALERT(0x2A46),
        ALERT_NOTIFICATION_CONTROL_POINT(0x2A44),

        // time
        CURRENT_TIME(0x2A2B),
        LOCAL_TIME_INFORMATION(0x2A0F),

        // bolt
        BOLT_WIFI(0xE018),
        BOLT_CFG(0xE019),
        BOLT_SHARE(0xE01A),
        BOLT_WORKOUT(0xE01C),
        BOLT_NOTIF(0xE022),
        BOLT_SENSOR(0xE023),
        BOLT_FIT(0xE027),

        // gymconnect
        GYMCONN_FE_SENSOR_MEASUREMENT_INPUT(0xE016),
        GYMCONN_FE_PROGRAM_NAME(0xE01B),
        GYMCONN_FE_MEASUREMENT(0xE01D),
        GYMCONN_FE_STATE(0xE01E),
        GYMCONN_FE_TYPE(0xE01F),
        GYMCONN_FE_STATE_NAME(0xE020),
        GYMCONN_FE_USER_DATA_CONTROL_POINT(0xE024),

        // ios notifications
        ANCS_DATA("22eac6e9-24d6-4bb5-be44-b36ace7c7bfb"),
        ANCS_HEADER("9fbf120d-6301-42d9-8c58-25e699a21dbd"),
        ANCS_CP("69d1d8f3-45e1-49a8-9821-9bbdfdaad9d9"),
        ;

        /**
         * Key into byCode; for a constant built from a UUID string it is the parsed four-digit
         * substring, not the whole UUID.
         */
        private final int code;

        /**
         * Maps code to constant and is filled once in the static block; if two constants shared a
         * code, the later one in declaration order would replace the earlier.
         */
        private static final SparseArray<CharacteristicType> byCode =
            new SparseArray<>();

        /**
         * Each constant's code set into the Bluetooth Base UUID, e.g. 0x2A37 gives
         * 00002A37-0000-1000-8000-00805f9b34fb.
         */
        private static final Map<CharacteristicType, UUID> baseUuids =
            new HashMap<>();

        /**
         * Each constant's code set at indices 4–7 of a second fixed UUID template, so fromUuid
         * maps this form to the same constant as the base form.
         */
        private static final Map<CharacteristicType, UUID> vendorUuids =
            new HashMap<>();

        static {
            // The maps can only be filled here and not in the constructors: enum constants are
            // created before the static fields declared after them, so those maps are still null
            // while the constants are being built.
            for (CharacteristicType ct : values()) {
                byCode.put(ct.code, ct);
                // Zero-pads to four hex digits and uppercases with a fixed locale, e.g. 0x1902
                // becomes "1902" and 0xEB8B becomes "EB8B", so the UUID text does not depend on
                // the device locale.
                String cdStr = String.format("%04x", ct.code).toUpperCase(Locale.US);
                baseUuids.put(ct, UUID.fromString("0000" + cdStr + "-0000-1000-8000-00805f9b34fb"));
                vendorUuids.put(ct, UUID.fromString("A026" + cdStr + "-0A7D-4AB3-97FA-F1500F9FEB8B"));
            }
        }

        CharacteristicType(int code)
        {
            this.code = code;
        }

        /**
         * Calling the static parseCode from an enum constructor works because it reads no static
         * fields, which are not yet initialized at this point.
         */
        CharacteristicType(String code)
        {
            this.code = parseCode(UUID.fromString(code));
        }

        /**
         * Returns null when no constant has that code. Only indices 4–7 are compared, so
         * 00002a37-0000-1000-8000-00805f9b34fb and any other UUID with 2a37 there both resolve to
         * HEARTRATE_MEASUREMENT.
         */
        public static CharacteristicType fromUuid(UUID code)
        {
            // parse the 16-bit short code out of the UUID and look up
            // the CharacteristicType that corresponds

            int intCode = parseCode(code);
            return byCode.get(intCode);
        }

        private static int parseCode(UUID code)
        {
            // UUID.toString gives lowercase 8-4-4-4-12 text, so indices 4–7 are the low four hex
            // digits of the first group; radix-16 parsing turns "2a37" into 10807, which is
            // 0x2A37.
            return Integer.parseInt(code.toString().substring(4, 8), 16);
        }

        /**
         * Only constants named in the switch can return true; the two listed first, and any type
         * not named at all, end in false.
         */
        public boolean isSupportedOn(ProductType mode)
        {
            switch (this) {
                case TICKRX_CONTROL_POINT_LEGACY:
                case TICKRX_MOTION_ANALYSIS:
                    return false;
                // specific use cases
                case FIRMWARE_CONTROL_POINT:
                    // True only on API levels above 19.
                    return Build.VERSION.SDK_INT > 19;
                case WAHOO_CONNECTION_CONTROL_POINT:
                    // Allowed for exactly one ProductType value; any other mode, including null,
                    // gives false.
                    return mode == ProductType.TIMEX_M054;

                // remaining list
                case CYC_POWER_METER_MEASUREMENT:
                case CYC_POWER_METER_WAHOO_CONTROL_POINT:
                case CYC_POWER_METER_MEASUREMENT_DEPRECATED:
                case CYC_SPEED_CADENCE_MEASUREMENT:
                case MOTION_ANALYSIS_MEASUREMENT:
                case RUN_SPEED_CADENCE_MEASUREMENT:

                case TICKRX_CONTROL_POINT:
                case TICKRX_MOTION_ANALYSIS_CUMULATIVE:

                case HEARTRATE_MEASUREMENT:

                case DATA_TRANSFER_CONTROL_POINT:
                case WAHOO_DFU_CONTROL_POINT:
                case WAHOO_DFU_PACKET:
                case WAHOO_DFU_STATUS_REPORT:
                case WAHOO_DFU_REVISION:
                case NORDIC_DFU_CONTROL_POINT:
                case NORDIC_DFU_PACKET:

                case DISPLAY_CONTROL_POINT:
                case DISPLAY_WAHOO_ENVIRONMENTAL:

                    // bolt wahoo rawdata
                case BOLT_WIFI:
                case BOLT_CFG:
                case BOLT_SHARE:
                case BOLT_WORKOUT:
                case BOLT_NOTIF:
                case BOLT_SENSOR:
                case BOLT_FIT:

                    // gymconnect rawdata
                case GYMCONN_FE_MEASUREMENT:
                case GYMCONN_FE_TYPE:
                case GYMCONN_FE_STATE:
                case GYMCONN_FE_STATE_NAME:
                case GYMCONN_FE_PROGRAM_NAME:
                case GYMCONN_FE_USER_DATA_CONTROL_POINT:
                    return true;
            }
            return false;
        }
    }

    /**
     * Never null, since the constructor is only reached after fromUuid found a match.
     */
    final CharacteristicType type;

    final BluetoothGattCharacteristic characteristic;

    /**
     * Holds only the descriptors that mapped to a DescriptorType, and is read-only after
     * construction.
     */
    private final Collection<BleDescriptor> descriptors;

    /**
     * Copy of the characteristic's value taken at construction; always non-null and empty when the
     * characteristic had no bytes.
     */
    private final ByteReader value;

    private BleCharacteristic(BluetoothGattCharacteristic characteristic,
        CharacteristicType ct)
    {
        this.characteristic = characteristic;
        this.type = ct;

        // The bytes are copied so that later changes to the array getValue returned do not alter
        // this copy; a null or zero-length value both become an empty array.
        byte[] buf = characteristic.getValue();
        if (buf != null && buf.length > 0) {
            this.value = new ByteReader(Arrays.copyOf(buf, buf.length));
        } else {
            this.value = new ByteReader(new byte[0]);
        }

        Collection<BleDescriptor> descriptors = new ArrayList<BleDescriptor>();

        // A descriptor with no DescriptorType is logged and skipped rather than failing
        // construction, so findDescriptor never returns one.
        for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
            BleDescriptor d = BleDescriptor.fromDescriptor(descriptor);
            if (d != null) {
                descriptors.add(d);
            } else {
                log.warn("construct", ct, "unsupported descriptor " + descriptor.getUuid());
            }
        }

        this.descriptors = Collections.unmodifiableCollection(descriptors);

        this.log.withTag(this.type.name());
    }

    /**
     * Linear scan that returns the first descriptor of the given type, or null when none matched;
     * if a type appears twice, only the first one added is found.
     */
    public BleDescriptor findDescriptor(BleDescriptor.DescriptorType type)
    {
        for (BleDescriptor d : descriptors) {
            if (d.type.equals(type)) {
                return d;
            }
        }
        return null;
    }

    /**
     * Hashes only the characteristic UUID, matching equals; type and value play no part.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((characteristic.getUuid() == null) ? 0 : characteristic.getUuid().hashCode());

        return result;
    }

    /**
     * Two wrappers are equal when their characteristics report the same UUID, even if they wrap
     * different platform objects or hold different values.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        BleCharacteristic other = (BleCharacteristic) obj;
        if (characteristic.getUuid() == null) {
            if (other.characteristic.getUuid() != null) {
                return false;
            }
        } else if (!characteristic.getUuid().equals(other.characteristic.getUuid())) {
            return false;
        }

        return true;
    }

    /**
     * Returns null for a UUID with no CharacteristicType and for any exception during lookup or
     * construction, including a null argument; the exception is printed, not rethrown.
     */
    public static BleCharacteristic fromCharacteristic(
        BluetoothGattCharacteristic characteristic)
    {
        try {
            UUID uuid = characteristic.getUuid();
            CharacteristicType ct = CharacteristicType.fromUuid(uuid);

            if (ct != null) {
                return new BleCharacteristic(characteristic, ct);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Prints the enum constant name, not the UUID or the value.
     */
    @Override
    public String toString()
    {
        return type.toString();
    }
}
