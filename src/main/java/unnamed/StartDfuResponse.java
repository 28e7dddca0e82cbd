/*
 * Builds the START_DFU request and reads its reply's status. encodeRequest returns two bytes, op
 * code then image type, and the constructor decodes raw[1], so a reply needs at least two bytes.
 */
package unnamed;

import unnamed.DfuControlResponsePacket.DfuStatus;

/**
 * Wahoo DFU response to START_DFU. Byte 0 is the request's op code, byte 1 the status.
 */
public final class StartDfuResponse extends DfuInfoPacket {
    public final DfuStatus errorCode;

    public StartDfuResponse(byte[] raw) {
        super(PacketType.DFU4CPR_StartDfuPacket);
        errorCode = DfuStatus.fromValue(raw[1]);
    }

    /**
     * True only for SUCCESS; any other decoded status counts as failure.
     */
    public boolean isSuccess() {
        return errorCode == DfuStatus.SUCCESS;
    }

    /** START_DFU for the given image type (a RequestType code). */
    public static byte[] encodeRequest(byte requestType) {
        return new byte[]{DfuInfoOpCode.START_DFU.code, requestType};
    }

    @Override
    public String toString() {
        return "DFU4CPR_StartDfuPacket [" + errorCode + "]";
    }
}
