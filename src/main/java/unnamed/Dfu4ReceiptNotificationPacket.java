/*
 * Wraps a receipt notification as a DFU info packet, reading a byte count from the first four
 * bytes of the raw buffer; no op code or status byte precedes that count.
 */
package unnamed;

/**
 * DFU4C receipt notification packet.
 */
public final class Dfu4ReceiptNotificationPacket extends DfuInfoPacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////
    private final long reportedBytesReceived;


    /////////////////
    // Constructor //
    /////////////////

    public Dfu4ReceiptNotificationPacket(final byte[] buffer)
    {
        super(PacketType.DFU4CP_ReceiptNotificationPacket);

        // The buffer must hold at least four bytes, or this throws ArrayIndexOutOfBoundsException;
        // ByteUtils2 combines them into one long.
        reportedBytesReceived = ByteUtils2.bytesToLong(buffer[0], buffer[1], buffer[2], buffer[3]);
    }


    @Override
    public final String toString()
    {
        return "DFU4CP_ReceiptNotificationPacket [mReportedBytesReceived=" + reportedBytesReceived + "]";
    }
}
