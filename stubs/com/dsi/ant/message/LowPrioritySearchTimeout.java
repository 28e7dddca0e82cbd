package com.dsi.ant.message;

/** Stand-in for the ANT SDK's LowPrioritySearchTimeout: search timeout in 2.5 s steps. */
public enum LowPrioritySearchTimeout {
    TEN_SECONDS(4);

    private final int rawValue;

    LowPrioritySearchTimeout(int rawValue) {
        this.rawValue = rawValue;
    }

    public long getMillis() {
        return rawValue * 2500L;
    }
}
