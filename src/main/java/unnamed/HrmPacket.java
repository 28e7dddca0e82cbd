/*
 * Holds one heart rate, either given directly with its time or read from a measurement.
 */
package unnamed;

/**
 * Heart rate measurement (characteristic 0x2A37): beats per minute, 8 or 16 bits by flag bit 0.
 */
public final class HrmPacket extends Packet {
    public final int bpm;

    public HrmPacket(int bpm, long timestampMillis) {
        super(PacketType.HRM_Packet, timestampMillis);
        this.bpm = bpm;
    }

    public HrmPacket(ByteReader reader) {
        super(PacketType.HRM_Packet);
        // Only bit 0 of the leading flags byte is checked; 0x01 reads a 16-bit value next,
        // otherwise one byte.
        this.bpm = (reader.readUint8() & 0x01) != 0 ? reader.readUint16() : reader.readUint8();
    }
}
