/*
 * Holds a hardware revision as text, built from an int or from reader bytes; both public
 * constructors pass through the private one.
 */
package unnamed;

/**
 * Hardware revision packet.
 * <p>
 */
public final class HardwareRevisionPacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /** hardware revision string */
    public final String hardwareRevision;


    /////////////////
    // Constructor //
    /////////////////
    private HardwareRevisionPacket(final String inHardwareRevision)
    {
        super(PacketType.HardwareRevisionPacket);

        hardwareRevision = inHardwareRevision;
    }

    public HardwareRevisionPacket(final int inHardwareRevision)
    {
        // An int 3 becomes "3", with no padding.
        this(String.valueOf(inHardwareRevision));
    }

    public HardwareRevisionPacket(final ByteReader reader)
    {
        // Trims surrounding whitespace from the decoded text before storing it.
        this(reader.asString().trim());
    }

    /////////////
    // Methods //
    /////////////


    @Override
    public String toString()
    {
        return "HardwareRevisionPacket [" + this.hardwareRevision + "]";
    }




}
