/*
 * Builds the one-byte supported-formats request and parses the reply: a status byte, then, on
 * success and when a byte remains, a format bitmask.
 */
package unnamed;

/**
 * The workout program formats fitness equipment takes: the request, and the equipment's answer.
 * The layout is in {@link UserDataControlPoint}.
 */
public final class SupportedWorkoutsMessage extends Packet {

    public final ResponsePacket.ResponseCode status;
    /** Bit n set: the item type with code n is taken; 0 on failure. */
    public final int format;

    SupportedWorkoutsMessage(ByteReader in) {
        super(PacketType.GCUDCPR_RequestSupportedWorkoutPacket);
        final ResponsePacket.ResponseCode code = ResponsePacket.ResponseCode.fromCode((byte) in.readUint8());
        // fromCode gives null for an unknown code, which becomes OperationFailed, so status is
        // never null.
        status = code != null ? code : ResponsePacket.ResponseCode.OperationFailed;
        // For example, format 5, binary 101, marks item type codes 0 and 2 as taken.
        format = status.isSuccess() && in.remaining() > 0 ? in.readUint8() : 0;
    }

    public static byte[] supportedWorkoutsRequest() {
        return new byte[]{UserDataControlPoint.OpCode.REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS.code};
    }

    @Override
    public String toString() {
        return "GCUDCPR_RequestSupportedWorkoutPacket [status=" + status + ", format=" + format + "]";
    }
}
