/*
 * Reads a 16-bit product id from the first two buffer bytes, low byte first.
 */
package unnamed;

/**
 * DFUC request product id packet.
 */
public final class RequestProductIdPacket extends DfuControlPacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////
    private final int mProductId;


    /////////////////
    // Constructor //
    /////////////////

    public RequestProductIdPacket(final byte[] buffer)
    {
        super(PacketType.DFUCP_RequestProductIdPacket);

        // Masking stops sign extension: bytes 0x34, 0x12 give 0x1234, which is 4660, and a low
        // byte 0xFF adds 255, not -1.
        mProductId= ((buffer[0] & 0x00ff) << 0)
                  | ((buffer[1] & 0x00ff) << 8);
    }


    @Override
    public final String toString()
    {
        return "DFUCP_RequestProductIdPacket [mProductId=" + mProductId + "]";
    }
}
