package com.dsi.ant.channel;

/** Stand-in for the ANT SDK's ChannelNotAvailableReason: why no channel could be acquired. */
public enum ChannelNotAvailableReason {
    /**
     * Unlisted raw reasons become UNKNOWN; the ANT SDK defines more reasons.
     */
    UNKNOWN(0), ALL_CHANNELS_IN_USE(1), NO_ADAPTERS_EXIST(3);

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
