package com.dsi.ant.message;

/** Stand-in for the ANT SDK's EventCode: channel event codes of the ANT protocol. */
public enum EventCode {
    /**
     * Unlisted codes become UNKNOWN; the ANT SDK names many more.
     */
    RX_SEARCH_TIMEOUT(0x01), TRANSFER_TX_COMPLETED(0x05), TRANSFER_TX_FAILED(0x06),
    CHANNEL_CLOSED(0x07), RX_FAIL_GO_TO_SEARCH(0x08), UNKNOWN(0xFF);

    private final int rawValue;

    EventCode(int rawValue) {
        this.rawValue = rawValue;
    }

    public int getRawValue() {
        return rawValue;
    }

    public static EventCode create(int raw) {
        for (EventCode c : values()) {
            if (c.rawValue == raw) return c;
        }
        return UNKNOWN;
    }
}
