package com.dsi.ant.message;

/** Stand-in for the ANT SDK's ChannelType: ANT channel types by raw value. */
public enum ChannelType {
    BIDIRECTIONAL_SLAVE(0x00), BIDIRECTIONAL_MASTER(0x10), SHARED_BIDIRECTIONAL_SLAVE(0x20),
    SLAVE_RECEIVE_ONLY(0x40), UNKNOWN(0xFF);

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
