/*
 * Response packet holding a result code and the opcode it answers; ResultCode maps wire bytes to
 * results.
 */
package unnamed;

import android.util.SparseArray;

public class WccpResponsePacket extends WccpPacket {
    
    public enum ResultCode {

      NOT_SUPPORTED(3),
      RESERVED(0),
      SUCCESS(1),
      UNKNOWN_OPCODE(2),
      UNSPECIFIED_ERROR(4);

      final byte code;

      ResultCode(int code) {
        this.code = (byte) code;
      }

      public final boolean isSuccess() {
        return this == SUCCESS;
      }

      private static final SparseArray<ResultCode> codeMap = new SparseArray<ResultCode>();

      static {
        for (ResultCode t : values()) {
          codeMap.put(t.code, t);
        }
      }

      public static ResultCode fromCode(int code) {
        ResultCode t = codeMap.get(code);
        // Unknown codes map to UNSPECIFIED_ERROR, so isSuccess is false for them: 1 gives SUCCESS,
        // and 9 gives UNSPECIFIED_ERROR.
        return (t == null) ? UNSPECIFIED_ERROR : t;
      }
    }

    public final ResultCode result;
    /**
     * The answered opcode is kept as a plain int, not an OpCode.
     */
    public final int opCode;

    public WccpResponsePacket(PacketType t, ResultCode resultCode, int opCode) {
        super(t);
        this.result = resultCode;
        this.opCode = opCode;
    }

}
