package com.dsi.ant.plugins.antplus.pcc.defines;

/** Stand-in for the ANT+ plug-in library's BatteryStatus: the 3-bit status of battery page 0x52. */
public enum BatteryStatus {
    NEW(1), GOOD(2), OK(3), LOW(4), CRITICAL(5), INVALID(7), UNRECOGNIZED(-1);

    private final int intValue;

    BatteryStatus(int intValue) {
        this.intValue = intValue;
    }

    public int getIntValue() {
        return intValue;
    }

    public static BatteryStatus getValueFromInt(int value) {
        for (BatteryStatus s : values()) {
            if (s.intValue == value) return s;
        }
        return UNRECOGNIZED;
    }
}
