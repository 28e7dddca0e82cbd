/*
 * Decodes WCCP messages. decode reads a one-byte opcode, takes the rest as the body and builds the
 * packet class for that opcode. A RESPONSE body is dispatched a second time, on the opcode it
 * answers. Opcodes are looked up in a byte-keyed table that maps unknown values to NULL, and
 * combinations with no matching packet class decode to null.
 */
package unnamed;

import android.util.SparseArray;

public class WccpPacket extends Packet {

    private static final Logger logger = new Logger("WCCP_Packet");

    protected WccpPacket(PacketType t) {
        super(t);
    }

    public static Packet decode(ByteReader r) {
        Packet packet = null;

        OpCode opCode = OpCode.fromCode(r.readUint8());
        // Consumes everything after the opcode; the branches below index into this body and need
        // enough bytes.
        byte[] msg = r.readRemaining();

        switch (opCode) {
        case CONNECTION_CONFIRM:
            packet = new ConnectionConfirmPacket2(msg);
            break;
        case PING:
            packet = new PingPacket();
            break;
        case RESPONSE: {
            // In a response body, byte 0 is the answered opcode, byte 1 the result code, and byte
            // 2 an app id present only on success.
            int responseOpCode = msg[0] & 0xFF;
            int code = msg[1] & 0xFF;
            OpCode respondedOpCode = OpCode.fromCode(responseOpCode);
            WccpResponsePacket.ResultCode resultCode = WccpResponsePacket.ResultCode.fromCode(code);
            // -1 stands for no app id when the result is not SUCCESS; body 06 01 03 yields
            // ConnectionConfirmPacket(SUCCESS, 3).
            int appId = -1;
            if (resultCode.isSuccess()) {
                appId = msg[2] & 0xFF;
            }
            switch (respondedOpCode) {
            case CONNECTION_APP_NAME:
                packet = new ConnectionAppNamePacket(resultCode, appId);
                break;
            case CONNECTION_APP_UUID:
                packet = new ConnectionAppUuidPacket(resultCode, appId);
                break;
            case CONNECTION_CONFIRM:
                packet = new ConnectionConfirmPacket(resultCode, appId);
                break;
            case CONNECTION_DEVICE_NAME:
                packet = new ConnectionDeviceNamePacket(resultCode, appId);
                break;
            case CONNECTION_INIT:
                packet = new ConnectionInitPacket(resultCode, appId);
                break;
            default:
                break;
            }

            break;
        }

        case SHUTDOWN:
            packet = new ShutdownPacket();
            break;

        default:
            // NULL, SW_RESET and unknown opcodes land here and return null.
            logger.warn("create opCode not supported", opCode);
        }

        return packet;
    }

    public enum OpCode {

        CONNECTION_APP_NAME(5),
        CONNECTION_APP_UUID(3),
        CONNECTION_CONFIRM(6),
        CONNECTION_DEVICE_NAME(4),
        CONNECTION_INIT(2),

        NULL(0x00),
        RESPONSE(0x01),

        SHUTDOWN(7),
        SW_RESET(8),
        PING(9);
        final byte code;

        OpCode(int code) {
            this.code = (byte) code;
        }

        /**
         * Keys are the byte codes; all codes are below 0x80, so they equal their unsigned values.
         */
        private static final SparseArray<OpCode> codeMap = new SparseArray<OpCode>();

        static {
            for (OpCode op : values())
                codeMap.put(op.code, op);
        }

        public static OpCode fromCode(int code) {
            OpCode op = codeMap.get(code);
            return (op == null) ? NULL : op;
        }

    }

}
