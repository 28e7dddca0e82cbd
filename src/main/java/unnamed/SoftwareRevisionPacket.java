/*
 * Holds the software revision as text decoded from a ByteReader; it has no other constructor.
 */
package unnamed;

/**
 * Software revision packet.
 * <p>
 */
public final class SoftwareRevisionPacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /** software revision string */
    public final String softwareRevision;


    /////////////////
    // Constructor //
    /////////////////

    public SoftwareRevisionPacket(final ByteReader reader)
    {
        super(PacketType.SoftwareRevisionPacket);

        // Trims surrounding whitespace, so padded text compares equal to the bare revision.
        this.softwareRevision = reader.asString().trim();
    }

    /////////////
    // Methods //
    /////////////


    @Override
    public String toString()
    {
        return "SoftwareRevisionPacket [softwareRevision=" + this.softwareRevision + "]";
    }




}
