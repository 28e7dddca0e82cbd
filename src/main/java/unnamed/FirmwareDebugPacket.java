/*
 * Holds one debug payload together with its arrival time.
 */
package unnamed;

/**
 * Firmware debug output (FD): the raw bytes of one notification and when they arrived.
 */
public final class FirmwareDebugPacket extends Packet {
    public final long timeMillis;
    public final byte[] data;

    public FirmwareDebugPacket(ByteReader reader) {
        super(PacketType.FD_Packet);
        // This copies the timestampMillis that the Packet base holds at construction.
        this.timeMillis = timestampMillis;
        // This takes everything the reader has left.
        this.data = reader.readRemaining();
    }
}
