/*
 * Keeps the system identifier as raw bytes, taking everything the reader has left.
 */
package unnamed;

import java.util.Arrays;

/**
 * System identifier packet.
 * <p>
 */
public final class SystemIdPacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /** system identifier */
    public final byte[] systemId;


    /////////////////
    // Constructor //
    /////////////////

    public SystemIdPacket(final ByteReader reader)
    {
        super(PacketType.SystemIdPacket);

        // Takes every byte left in the reader, whatever its length.
        this.systemId = reader.readRemaining();
    }

    /////////////
    // Methods //
    /////////////


    @Override
    public String toString()
    {
        // Arrays.toString prints signed values, so a byte 0xFF shows as -1.
        return "SystemIdPacket [systemId=" + Arrays.toString(this.systemId) + "]";
    }




}
