/*
 * Holds the serial number as text, built from a long or from reader bytes; both public
 * constructors pass through the private one.
 */
package unnamed;

/**
 * Serial Number packet.
 * <p>
 */
public final class SerialNumberPacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /** serial id string */
    public final String serialNumber;


    /////////////////
    // Constructor //
    /////////////////

    private SerialNumberPacket(final String inSerialNumber)
    {
        super(PacketType.SerialNumberPacket);

        this.serialNumber = inSerialNumber;
    }

    public SerialNumberPacket(final long inSerialNumber)
    {
        // A long 1001 becomes "1001", with no padding.
        this(String.valueOf(inSerialNumber));
    }

    public SerialNumberPacket(final ByteReader reader)
    {
        // Trims surrounding whitespace from the decoded text before delegating.
        this(reader.asString().trim());
    }

    /////////////
    // Methods //
    /////////////


    @Override
    public String toString()
    {
        return "SerialNumberPacket [serialNumber=" + this.serialNumber + "]";
    }




}
