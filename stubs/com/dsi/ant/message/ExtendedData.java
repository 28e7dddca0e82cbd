package com.dsi.ant.message;

/**
 * Stand-in for the ANT SDK's ExtendedData: flagged extended data after a data payload
 * (flag 0x80 channel id, 0x40 RSSI).
 */
public final class ExtendedData {
    public static final int FLAG_CHANNEL_ID = 0x80;
    public static final int FLAG_RSSI = 0x40;

    private ChannelId channelId;
    private Rssi rssi;

    /** content[offset] is the flag byte. */
    public ExtendedData(byte[] content, int offset) {
        // Only channel id and RSSI are read; the ANT SDK also decodes timestamps.
        int flags = content[offset] & 0xFF;
        int pos = offset + 1;
        if (MessageUtils.isFlagSet(FLAG_CHANNEL_ID, flags)) {
            channelId = new ChannelId(content, pos);
            pos += 4;
        }
        if (MessageUtils.isFlagSet(FLAG_RSSI, flags)) {
            rssi = new Rssi(content, pos);
        }
    }

    public ChannelId getChannelId() {
        return channelId;
    }

    public Rssi getRssi() {
        return rssi;
    }
}
