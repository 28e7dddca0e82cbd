/*
 * Encodes requests to the display's data transfer control point and turns its replies into typed
 * packets. decode takes the op code from byte 0, and each Response reads its status from byte 1.
 */
package unnamed;

/**
 * The display's data transfer control point: configuration upload and element updates. A request
 * starts with its op code; the device answers with the op code and a status, 1 for success.
 */
public final class DataTransferControlPoint {

    private DataTransferControlPoint() {
    }

    public enum Opcode {
        CONFIG_HASH(0x01), INIT_DATA_TRANSFER(0x02), DATA_PACKET(0x03), END_TRANSFER(0x04), CONFIG_DELETE(0x05),
        ELEMENTS_UPDATE(0x06), PAGE_UPDATE(0x07), NULL(0x00);

        public final byte code;

        Opcode(int code) {
            this.code = (byte) code;
        }

        public static Opcode fromCode(byte code) {
            for (Opcode op : values()) {
                if (op.code == code) {
                    return op;
                }
            }
            // NULL is also the constant for code 0, so an unknown code and a zero code give the
            // same result.
            return NULL;
        }
    }

    /** A response of the data transfer control point. */
    public static class Response extends Packet {
        final int status;

        Response(PacketType type, byte[] data) {
            super(type);
            // A reply of just the op code gives status 0, so isOk is false for it.
            status = data.length > 1 ? data[1] & 0xFF : 0;
        }

        public final boolean isOk() {
            return status == 1;
        }

        @Override
        public String toString() {
            return type + " [status=" + status + "]";
        }
    }

    /** The response to the init data transfer request. */
    public static final class InitDataTransferPacket extends Response {
        InitDataTransferPacket(byte[] data) {
            super(PacketType.DTCPR_InitDataTransferPacket, data);
        }

        /** Op code, then the length of the data to come, 32 bits little-endian. */
        public static byte[] encode(byte[] data) {
            final ByteWriter writer = new ByteWriter();
            writer.writeUint8(Opcode.INIT_DATA_TRANSFER.code);
            // Writes the payload's length, not its bytes: 300 bytes go out as 02 2C 01 00 00.
            writer.writeUint32(data.length);
            return writer.toByteArray();
        }
    }

    /** The packet that the bytes of a response carry, or null for an unknown op code. */
    public static Packet decode(byte[] data) {
        // data must hold at least the op code byte; an empty array throws here.
        switch (Opcode.fromCode(data[0])) {
            case CONFIG_HASH: return new ConfigHashPacket(data);
            case INIT_DATA_TRANSFER: return new InitDataTransferPacket(data);
            case END_TRANSFER: return new EndTransferPacket(data);
            // Both op codes produce the same packet type, so the type alone does not tell them
            // apart.
            case DATA_PACKET:
            case PAGE_UPDATE: return new Response(Packet.PacketType.DTCP_PacketResponsePacket, data);
            case ELEMENTS_UPDATE: return new Response(Packet.PacketType.DTCP_ElementUpdatePacket, data);
            case CONFIG_DELETE: return new Response(Packet.PacketType.DTCP_DeleteConfigPacket, data);
            // Reached for NULL, which covers code 0 and every unknown code.
            default: return null;
        }
    }
}
