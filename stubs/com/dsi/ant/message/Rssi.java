package com.dsi.ant.message;

/**
 * Stand-in for the ANT SDK's Rssi: the RSSI part of extended data (measurement type, signed
 * value, threshold).
 */
public final class Rssi {
    public static final int SIZE = 3;

    public enum RssiMeasurementType {
        DBM(0x20), UNRECOGNIZED(0xFF);

        private final int rawValue;

        RssiMeasurementType(int rawValue) {
            this.rawValue = rawValue;
        }

        public int getRawValue() {
            return rawValue;
        }

        static RssiMeasurementType create(int raw) {
            return raw == DBM.rawValue ? DBM : UNRECOGNIZED;
        }
    }

    private final RssiMeasurementType measurementType;
    private final int rssiValue;

    /**
     * This stub reads only the measurement type and value bytes, although SIZE is 3; the real Rssi
     * also gives the third byte, the threshold configuration value.
     */
    public Rssi(byte[] content, int offset) {
        measurementType = RssiMeasurementType.create(content[offset] & 0xFF);
        rssiValue = content[offset + 1];
    }

    public RssiMeasurementType getMeasurementType() {
        return measurementType;
    }

    public int getRssiValue() {
        return rssiValue;
    }

    @Override
    public String toString() {
        return "RSSI=" + rssiValue + " " + measurementType;
    }
}
