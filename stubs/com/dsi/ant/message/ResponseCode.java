package com.dsi.ant.message;

/** Stand-in for the ANT SDK's ResponseCode: channel response codes of the ANT protocol. */
public enum ResponseCode {
    /**
     * Unlisted codes become UNKNOWN; the ANT SDK names many more.
     */
    RESPONSE_NO_ERROR(0x00), CHANNEL_ID_NOT_SET(0x18), INVALID_MESSAGE(0x28),
    INVALID_LIST_ID(0x2B), INVALID_PARAMETER_PROVIDED(0x33), MESSAGE_SIZE_EXCEEDS_LIMIT(0x31),
    UNKNOWN(0xFF);

    private final int rawValue;

    ResponseCode(int rawValue) {
        this.rawValue = rawValue;
    }

    public static ResponseCode create(int raw) {
        for (ResponseCode c : values()) {
            if (c.rawValue == raw) return c;
        }
        return UNKNOWN;
    }
}
