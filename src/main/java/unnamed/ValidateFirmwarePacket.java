/*
 * Response to VALIDATE_FIRMWARE; it carries only the status the base class reads from byte 1, and
 * exposes the op code byte that parse matches.
 */
package unnamed;

/**
 * DFUCR VALIDATE_FIRMWARE response packet.
 */
public final class ValidateFirmwarePacket extends DfuControlResponsePacket
{

    /////////////////
    // Constructor //
    /////////////////

    public ValidateFirmwarePacket(final byte[] buffer)
    {
        super(PacketType.DFUCPR_ValidateFirmwarePacket, buffer);
    }


    @Override
    public final String toString()
    {
        return "DFUCPR_ValidateFirmwarePacket [getRspCode()="
               + status
               + "]";
    }


    public static byte getOpCode()
    {
        // Returns 4.
        return DfuControlPacket.DfuOpCode.VALIDATE_FIRMWARE.code;
    }

}
