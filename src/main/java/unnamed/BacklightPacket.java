/*
 * Backlight response: on success it reads the brightness percent from the response buffer; on
 * failure it records 0.
 */
package unnamed;

/**
 * DCP backlight packet
 */
public final class BacklightPacket extends DcprPacket
{

    //////////////////////
    // Public Variables //
    //////////////////////

    public final int backlightPercent;

    /////////////////
    // Constructor //
    /////////////////

    public BacklightPacket(byte[] buffer,
                Status rspCode)
    {
        super(PacketType.DCPR_BacklightPacket,
              rspCode);

        // Response buffer can only have value if status is success !!!
        if (isSuccess())
        {
            // Byte 2 is masked to 0 to 255, so a successful buffer needs at least three bytes. A
            // failed response also gives 0, so 0 alone does not prove success.
            backlightPercent = buffer[2] & 0x0ff;
        }
        else
        {
            backlightPercent = 0;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_BacklightPacket [backlightPercent="
               + backlightPercent
               + ", getRspCode()="
               + rspCode
               + "]";
    }
}
