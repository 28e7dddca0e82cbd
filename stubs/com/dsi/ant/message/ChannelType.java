package com.dsi.ant.message;

/** Stand-in for the ANT SDK's ChannelType: ANT channel types by raw value. */
public enum ChannelType {
    /**
     * Master types become UNKNOWN here, unlike the ANT SDK.
     */
    BIDIRECTIONAL_SLAVE(0x00), UNKNOWN(0xFF);

    private final int rawValue;

    ChannelType(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static ChannelType create(int raw) {
        for (ChannelType t : values()) {
            if (t.rawValue == raw) return t;
        }
        return UNKNOWN;
    }
}
