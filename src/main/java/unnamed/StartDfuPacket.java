/*
 * Response to START_DFU; it carries only the status the base class reads from byte 1, and exposes
 * the op code byte that parse matches.
 */
package unnamed;

/**
 * DFUCR START_DFU response packet.
 */
public final class StartDfuPacket extends DfuControlResponsePacket
{

    /////////////////
    // Constructor //
    /////////////////

    public StartDfuPacket(final byte[] buffer)
    {
        super(PacketType.DFUCPR_StartDfuPacket, buffer);
    }


    @Override
    public final String toString()
    {
        return "DFUCPR_StartDfuPacket [getRspCode()="
               + status
               + "]";
    }


    public static byte getOpCode()
    {
        // Returns 1.
        return DfuControlPacket.DfuOpCode.START_DFU.code;
    }

}
