/*
 * Decodes the display control point's answer to a color-inversion request. Byte 2 of the reply
 * becomes value only when the inherited status is success; otherwise value is 0.
 */
package unnamed;

/**
 * DCP color inverted packet
 */
public final class ColorInvertedPacket extends DcprPacket
{

    //////////////////////
    // Public Variables //
    //////////////////////

    public final int value;

    /////////////////
    // Constructor //
    /////////////////

    public ColorInvertedPacket(byte[] buffer,
                Status rspCode)
    {
        super(PacketType.DCPR_ColorInvertedPacket,
              rspCode);

        // Response buffer can only have value if status is success !!!
        if (isSuccess())
        {
            // The mask reads the byte unsigned, so 0xFF gives 255 rather than -1.
            value = buffer[2] & 0x0ff;
        }
        else
        {
            value = 0;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_ColorInvertedPacket [value="
               + value
               + ", getRspCode()="
               + rspCode
               + "]";
    }
}
