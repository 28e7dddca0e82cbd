package unnamed;

/**
 * DCP get notification display packet
 */
public final class NotificationDisplayPacket extends DcprPacket
{


    //////////////////////
    // Public Variables //
    //////////////////////

    public final byte enabled;

    /////////////////
    // Constructor //
    /////////////////

    public NotificationDisplayPacket(byte[] buffer,
                                     Status rspCode)
    {
        // On success, enabled is the raw signed byte at index 2, otherwise 0. Callers must check
        // isSuccess() to tell a failed response from a value of 0.
        super(PacketType.DCPR_NotificationDisplayPacket,
              rspCode);

        // Response buffer can only have value if status is success !!!
        if (isSuccess())
        {
            // Get payload buffer
            enabled = buffer[2];
        }
        else
        {
            // Otherwise value is not available!!!
            enabled = 0;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_NotificationDisplayPacket [enabled="
               + enabled
               + ", getRspCode()="
               + rspCode
               + "]";
    }

}
