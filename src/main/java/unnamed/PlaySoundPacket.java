package unnamed;

/**
 * DCP play sound packet
 */
public final class PlaySoundPacket extends DcprPacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////

    private final int binaryKey;
    private final int source;


    /////////////////
    // Constructor //
    /////////////////

    public PlaySoundPacket(byte[] buffer,
                           Status rspCode)
    {
        // On success bytes 2 and 3 are read unsigned, 0 to 255; on failure both stay 0. Neither is
        // exposed except through toString.
        super(PacketType.DCPR_PlaySoundPacket,
              rspCode);

        // Response buffer can only have values if status is success !!!
        if (isSuccess())
        {
            binaryKey = buffer[2] & 0x0ff;
            source = buffer[3] & 0x0ff;
        }
        else
        {
            // Otherwise values are not available!!!
            binaryKey = 0;
            source = 0;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_PlaySoundPacket [binaryKey="
               + binaryKey
               + ", source="
               + source
               + ", getRspCode()="
               + rspCode
               + "]";
    }

}
