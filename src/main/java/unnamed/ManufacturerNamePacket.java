/*
 * Holds the manufacturer name as text, either given directly or decoded as a string from a
 * ByteReader.
 */
package unnamed;

/**
 * Manufacturer Name packet.
 * <p>
 */
public final class ManufacturerNamePacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /** manufacturer id string */
    public final String manufacturerName;


    /////////////////
    // Constructor //
    /////////////////
    public ManufacturerNamePacket(final String inManufacturerName)
    {
        super(PacketType.ManufacturerNamePacket);

        // Stored as given; only the reader path trims.
        this.manufacturerName = inManufacturerName;
    }

    public ManufacturerNamePacket(final ByteReader reader)
    {
        // Trims the decoded text before delegating to the string constructor.
        this(reader.asString().trim());
    }

    /////////////
    // Methods //
    /////////////


    @Override
    public String toString()
    {
        return "ManufacturerNamePacket [manufacturerName=" + this.manufacturerName + "]";
    }




}
