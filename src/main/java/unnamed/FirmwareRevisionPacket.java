/*
 * Holds a firmware revision name and which side, A or B, it names. The reader constructor derives
 * both from text such as "0012.a"; the string constructor leaves the side UNKNOWN.
 */
package unnamed;

import java.util.Locale;

/**
 * Firmware revision packet.
 * <p>
 */
public final class FirmwareRevisionPacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /**
     * firmware location, .a or .b
     */
    public final FirmwareSide location;

    /**
     * firmware revision string without the ".a" or ".b" suffix
     */

    public final String name;

    /////////////////
    // Constructor //
    /////////////////
    public FirmwareRevisionPacket(final String inName)
    {
        super(PacketType.FirmwareRevisionPacket);

        location = FirmwareSide.UNKNOWN;
        name = inName;
    }

    public FirmwareRevisionPacket(final ByteReader reader)
    {
        super(PacketType.FirmwareRevisionPacket);

        String raw = reader.asString().trim();
        // Strips leading zeros, so "0012.a" becomes "12.a", and "000.5.b" becomes ".5.b".
        raw = raw.replaceFirst("^0*", "");

        // The suffix test ignores case, so ".A" also selects A_SIDE.
        if (raw.toLowerCase(Locale.US).endsWith(".a"))
        {
            location = FirmwareSide.A_SIDE;
        }
        else if (raw.toLowerCase(Locale.US).endsWith(".b"))
        {
            location = FirmwareSide.B_SIDE;
        }
        else
        {
            location = FirmwareSide.UNKNOWN;
        }

        // Drops a trailing .a or .b in any case, then restores a leading zero lost above: ".5.b"
        // becomes ".5", then "0.5".
        name = raw.replaceAll("(?i)\\.a$", "").replaceAll("(?i)\\.b$", "").replaceAll("^\\.", "0.");
    }


    @Override
    public String toString()
    {
        return "FirmwareRevisionPacket [name=" + name + " location=" + location + "]";
    }

}
