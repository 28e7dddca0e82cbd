package unnamed;

/**
 * DCP power down packet
 */
public final class SleepOnDisconnectPacket extends DcprPacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////

    private final int sleepOnDisconnect;


    /////////////////
    // Constructor //
    /////////////////

    public SleepOnDisconnectPacket(byte[] buffer,
                                   Status rspCode)
    {
        super(PacketType.DCPR_SleepOnDisconnectPacket,
              rspCode);

        // Response buffer can only have value if status is success !!!
        if (isSuccess())
        {
            // Byte 2 is read unsigned, 0 to 255. On failure the value is 0, which cannot be told
            // apart from a real 0.
            sleepOnDisconnect = buffer[2] & 0x0ff;

        }
        else
        {
            // Otherwise value is not available!!!
            sleepOnDisconnect = 0;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_SleepOnDisconnectPacket [sleepOnDisconnect="
               + sleepOnDisconnect
               + ", getRspCode()="
               + rspCode
               + "]";
    }

    /**
     * API used to create buffer for sleep on disconnect ( SET_SLEEP_ON_DISCONNECT ) request
     */
    public static byte[] getSleepOnDisconnectRequest()
    {
        // Builds a SET_SLEEP_ON_DISCONNECT request: the op code followed by one 0 byte.
        return new byte[] {
                            DcprOpCode.SET_SLEEP_ON_DISCONNECT.value,
                            0,
                          };
    }

}
