/*
 * Decodes a connection confirmation body: the first byte is a connection id, and the second is a
 * result code mapped to ConnectionResult.
 */
package unnamed;

import android.util.SparseArray;

public final class ConnectionConfirmPacket2 extends Packet {

    public enum ConnectionResult {
        UNKNOWN(0x00),
        SUCCESS(0x01),
        USER_REJECT(0x02),
        APP_CONNECTED(0x3);

        private final byte code;

        private ConnectionResult(int code) {
            this.code = (byte) code;
        }

        /**
         * The static block fills this table once all constants exist; it is keyed by the byte
         * codes, which are small positives.
         */
        private static final SparseArray<ConnectionResult> codeMap = new SparseArray<ConnectionResult>();
        static {
            for (ConnectionResult op : values())
                codeMap.put(op.code, op);
        }

        public static ConnectionResult fromCode(int code) {
            ConnectionResult op = codeMap.get(code);
            // Unmapped codes fall back to UNKNOWN: 0x02 gives USER_REJECT, but 0x09 gives UNKNOWN.
            return (op == null) ? UNKNOWN : op;
        }

    }

    public final ConnectionResult result;
    public final int connectionId;

    public ConnectionConfirmPacket2(byte[] msg) {
        super(PacketType.WCCP_ConnectionConfirmPacket);

        // Masking with 0xFF reads each byte as 0 to 255; msg must hold at least two bytes.
        connectionId = msg[0] & 0xFF;
        int code = msg[1] & 0xFF;
        result = ConnectionResult.fromCode(code);

    }

    @Override
    public String toString() {
        return "WCCP_ConnectionConfirmPacket [connectionId=" + connectionId +
               ", result=" + result + "]";
    }

}
