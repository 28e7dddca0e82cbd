package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's ChannelNotAvailableReason: why no channel could be acquired. */
public enum ChannelNotAvailableReason {
    UNKNOWN(0), ALL_CHANNELS_IN_USE(1), RELEASE_PROCESSING(2), NO_ADAPTERS_EXIST(3),
    ANT_DISABLED_AIRPLANE_MODE_ON(4), ANT_NOT_ENABLED(5), SERVICE_INITIALIZING(6);

    private final int rawValue;

    ChannelNotAvailableReason(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static ChannelNotAvailableReason create(int raw) {
        for (ChannelNotAvailableReason r : values()) {
            if (r.rawValue == raw) return r;
        }
        return UNKNOWN;
    }
}
