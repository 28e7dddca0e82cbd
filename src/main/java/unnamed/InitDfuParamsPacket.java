/*
 * Response to INIT_DFU_PARAMS; it carries only the status the base class reads from byte 1, and
 * exposes the op code byte that parse matches for this class.
 */
package unnamed;

/**
 * DFUCR INIT_DFU_PARAMS response packet.
 */
public final class InitDfuParamsPacket extends DfuControlResponsePacket
{

    /////////////////
    // Constructor //
    /////////////////

    public InitDfuParamsPacket(final byte[] buffer)
    {
        super(PacketType.DFUCPR_InitDfuParamsPacket, buffer);
    }


    @Override
    public final String toString()
    {
        return "DFUCPR_InitDfuParamsPacket [getRspCode()="
               + status
               + "]";
    }


    /**
     * Returns 2.
     */
    public static byte getOpCode()
    {
        return DfuControlPacket.DfuOpCode.INIT_DFU_PARAMS.code;
    }

}
