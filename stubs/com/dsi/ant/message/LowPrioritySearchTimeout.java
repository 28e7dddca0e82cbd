package com.dsi.ant.message;

/** Stand-in for the ANT SDK's LowPrioritySearchTimeout: search timeout in 2.5 s steps. */
public enum LowPrioritySearchTimeout {
    DISABLED(0), FIVE_SECONDS(2), TEN_SECONDS(4), TWENTY_FIVE_SECONDS(10);

    private final int rawValue;

    LowPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public long getMillis() {
        return rawValue * 2500L;
    }
}
