/*
 * Decodes a short notification from the display into a page index and a button bitmask, and
 * answers per-button queries from that mask.
 */
package unnamed;

/**
 * The display's state, sent when a page or a button changes: a zero op code, the page index, and
 * one bit for each pressed button.
 */
public final class DisplayStatePacket extends Packet {
    public static final byte OP_CODE = 0x00;

    public final int pageIndex;
    private final int buttons;

    public DisplayStatePacket(byte[] data) {
        super(PacketType.DCP_DisplayStatePacket);
        // The data must hold at least three bytes, or this throws. Both values are masked to the
        // range 0 to 255.
        pageIndex = data[1] & 0xFF;
        buttons = data[2] & 0xFF;
    }

    public boolean isPressed(DisplayHelper.Button button) {
        // Example: buttons 0b00101 means NORTH_EAST (bit 0) and SOUTH_EAST (bit 2) are pressed.
        return (buttons & (1 << button.ordinal())) != 0;
    }

    @Override
    public String toString() {
        return "DCP_DisplayStatePacket [pageIndex=" + pageIndex + ", buttons=" + buttons + "]";
    }
}
