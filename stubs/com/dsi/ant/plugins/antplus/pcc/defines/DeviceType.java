package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plug-in library's DeviceType: ANT+ device profiles by device type code. */
public enum DeviceType {
    /**
     * Fewer types than the library's enum, which also has WEIGHT_SCALE.
     */
    BIKE_POWER(11), FITNESS_EQUIPMENT(17), HEARTRATE(120), BIKE_SPDCAD(121), BIKE_CADENCE(122),
    BIKE_SPD(123), STRIDE_SDM(124), UNKNOWN(-1);

    private final int intValue;

    DeviceType(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static DeviceType getValueFromInt(int value) {
        for (DeviceType t : values()) {
            if (t.intValue == value) return t;
        }
        return UNKNOWN;
    }
}
