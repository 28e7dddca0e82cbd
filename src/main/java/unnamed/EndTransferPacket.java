/*
 * Decodes the end-of-transfer reply through the Response base, and encodes the matching command
 * together with its checksum.
 */
package unnamed;

/**
 * The end of a configuration transfer, and its response.
 */
public final class EndTransferPacket extends DataTransferControlPoint.Response {
    EndTransferPacket(byte[] data) {
        super(PacketType.DTCPR_EndTransferPacket, data);
    }

    /** Op code, then the 16-bit checksum of the data, low byte first. */
    public static byte[] encode(int crc) {
        // Example: crc 0x1234 gives the op code, then 0x34, then 0x12. Bits above 16 are dropped.
        return new byte[]{DataTransferControlPoint.Opcode.END_TRANSFER.code, (byte) crc, (byte) (crc >> 8)};
    }
}
