/*
 * Response to RECEIVE_FIRMWARE_IMAGE; it carries only the status the base class reads from byte 1,
 * and exposes the op code byte that parse matches for this class.
 */
package unnamed;

/**
 * DFUCR RECEIVE_FIRMWARE_IMAGE response packet.
 */
public final class ReceiveFirmwareImagePacket extends DfuControlResponsePacket
{

    /////////////////
    // Constructor //
    /////////////////

    public ReceiveFirmwareImagePacket(final byte[] buffer)
    {
        super(PacketType.DFUCPR_RecieveFirmwareImagePacket, buffer);
    }


    @Override
    public final String toString()
    {
        return "DFUCPR_RecieveFirmwareImagePacket [getRspCode()="
               + status
               + "]";
    }


    public static byte getOpCode()
    {
        // Returns 3.
        return DfuControlPacket.DfuOpCode.RECEIVE_FIRMWARE_IMAGE.code;
    }
}
