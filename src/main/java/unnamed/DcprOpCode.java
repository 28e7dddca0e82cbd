/*
 * Lists the display control point's op codes with their byte values. fromValue is the reverse
 * lookup, and it falls back to UNKNOWN.
 */
package unnamed;

/**
 * Op codes of the display control point (DCP), the first byte of each request and response.
 */
public enum DcprOpCode
{
    SET_BACKLIGHT(0x01),
    GET_BACKLIGHT(0x02),
    SET_COLOR_INVERTED(0x03),
    GET_COLOR_INVERTED(0x04),
    SET_PAGE(0x05),
    GET_PAGE(0x06),
    SET_DATE(0x07),
    GET_DATE(0x08),
    SET_DATE_DISPLAY_OPTIONS(0x09),
    GET_DATE_DISPLAY_OPTIONS(0x0A),
    GET_CONFIG_VERSIONS(0x0B),
    SET_AUTO_PAGE_SCROLL(0x0C),
    SET_SLEEP_ON_DISCONNECT(0x0D),
    PLAY_SOUND(0x0E),
    SET_NOTIFICATION_DISPLAY(0x0F),
    GET_NOTIFICATION_DISPLAY(0x10),
    UNKNOWN(0xFF);

    public final byte value;

    DcprOpCode(final int value)
    {
        // The narrowing cast stores 0xFF as the byte -1.
        this.value = (byte)value;
    }

    /**
     * Unknown values map to UNKNOWN, so this never returns null.
     */
    public static DcprOpCode fromValue(final byte value)
    {
        // Compares bytes directly, so (byte) 0xFF matches UNKNOWN in the loop itself, and any
        // other unlisted byte reaches the fallback.
        for (final DcprOpCode opCode : values())
        {
            if (opCode.value == value)
                return opCode;
        }
        return UNKNOWN;
    }
}
