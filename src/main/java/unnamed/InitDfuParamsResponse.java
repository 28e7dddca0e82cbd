/*
 * Parses the status of an INIT_DFU_PARAMS reply and builds that request.
 */
package unnamed;

import unnamed.DfuControlResponsePacket.DfuStatus;

/**
 * Wahoo DFU response to INIT_DFU_PARAMS. Byte 0 is the request's op code, byte 1 the status.
 */
public final class InitDfuParamsResponse extends DfuInfoPacket {
    public final DfuStatus errorCode;

    public InitDfuParamsResponse(byte[] raw) {
        super(PacketType.DFU4CPR_InitDfuParamsPacket);
        // raw needs at least two bytes, else this throws ArrayIndexOutOfBoundsException.
        errorCode = DfuStatus.fromValue(raw[1]);
    }

    public boolean isSuccess() {
        // Only SUCCESS counts; any other status, null included, is a failure.
        return errorCode == DfuStatus.SUCCESS;
    }

    /** INIT_DFU_PARAMS: 0 announces the init packet, 1 marks it complete. */
    public static byte[] encodeRequest(byte step) {
        // Two bytes: the op code, then the step.
        return new byte[]{DfuInfoOpCode.INIT_DFU_PARAMS.code, step};
    }

    @Override
    public String toString() {
        return "DFU4CPR_InitDfuParamsPacket [" + errorCode + "]";
    }
}
