/*
 * Holds the model number as text, built from an int or from reader bytes; both public constructors
 * pass through the private one.
 */
package unnamed;

/**
 * Model Number packet.
 * <p>
 */
public final class ModelNumberPacket extends Packet
{
    ///////////////////////
    // Public Properties //
    ///////////////////////
    /** model id string */
    public final String modelNumber;


    /////////////////
    // Constructor //
    /////////////////

    private ModelNumberPacket(final String inModelNumber)
    {
        super(PacketType.ModelNumberPacket);

        this.modelNumber = inModelNumber;
    }

    public ModelNumberPacket(final int inModelNumber)
    {
        // An int 42 becomes "42", with no padding.
        this(String.valueOf(inModelNumber));
    }

    public ModelNumberPacket(final ByteReader reader)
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
        return "ModelNumberPacket [modelNumber=" + this.modelNumber + "]";
    }




}
