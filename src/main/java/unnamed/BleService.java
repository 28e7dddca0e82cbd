package unnamed;

import android.util.SparseArray;

/**
 * Maps 16-bit GATT service codes to named service types.
 */
public final class BleService
{
    public enum ServiceType
    {
        // gatt general svc stuff
        GENERAL(0x1800),
        GENERIC(0x1801),

        // device information
        DEVICE(0x180A),

        // battery
        BATTERY(0x180F),

        // heartrate
        HEARTRATE(0x180D),

        // link loss
        LINK_LOSS(0x1803),

        // pwr level
        TX_POWER(0x1804),

        // thermometer
        THERMOMETER(0x1809),

        // blood pressure
        BLOOD_PRESSURE(0x1810),

        // blood glucose
        BLOOD_GLUCOSE(0x1808),

        // cycling based measurements
        CYC_SPEED_CADENCE(0x1816),
        CYC_POWER_METER(0x1818),

        // run based meaurements
        RUN_SPEED_CADENCE(0x1814),

        // wahoo services
        FIRMWARE(0xEE01),
        DISPLAY(0xEE02),
        DATA_TRANSFER(0xEE03),

        // scale
        SCALE(0x1901),

        // alerts
        IMMEDIATE_ALERT(0x1802),

        // nordic dfu
        NORDIC_DFU(0x1530),

        // wahoo dfu
        WAHOO_DFU(0xEE0A),

        // bolt and gymconnect
        BOLT(0xEE06),
        GYMCONNECT(0xEE07)
        ;

        public final int code;

        /**
         * Keyed by the 16-bit code, so codes must be unique, or a later constant would replace an
         * earlier one.
         */
        private static final SparseArray<ServiceType> byCode =
                new SparseArray<>();

        static {
            for (ServiceType t : values()) {
                // Code 0 is never indexed. No current constant uses it, so every constant is
                // present in byCode.
                if (t.code != 0) {
                    byCode.put(t.code, t);
                }
            }
        }

        ServiceType(int code)
        {
            this.code = code;
        }
    }

    private ServiceType serviceType;

    /**
     * Returns the constant name of the service type, or "null" when none is set.
     */
    @Override
    public String toString()
    {
        return String.valueOf(serviceType);
    }
}
