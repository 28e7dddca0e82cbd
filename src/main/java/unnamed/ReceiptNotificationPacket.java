/*
 * Wraps a receipt notification on the DFU control channel, reading a byte count from the first
 * four buffer bytes; no op code or status byte precedes that count.
 */
package unnamed;

/**
 * DFUC receipt notification packet.
 */
public final class ReceiptNotificationPacket extends DfuControlPacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////
    private final long mReportedBytesReceived;


    /////////////////
    // Constructor //
    /////////////////

    public ReceiptNotificationPacket(final byte[] buffer)
    {
        super(PacketType.DFUCP_ReceiptNotificationPacket);

        // The buffer must hold at least four bytes, or this throws ArrayIndexOutOfBoundsException;
        // ByteUtils2 combines them into one long.
        mReportedBytesReceived = ByteUtils2.bytesToLong(buffer[0], buffer[1], buffer[2], buffer[3]);
    }


    @Override
    public final String toString()
    {
        return "DFUCP_ReceiptNotificationPacket [mReportedBytesReceived=" + mReportedBytesReceived + "]";
    }
}
