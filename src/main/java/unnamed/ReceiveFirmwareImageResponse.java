/*
 * Parses the status of a firmware image receive reply and builds the one-byte request. The
 * constructor reads only raw[1] through DfuStatus.fromValue, so raw must hold at least two bytes;
 * isSuccess compares the decoded status with SUCCESS.
 */
package unnamed;

import unnamed.DfuControlResponsePacket.DfuStatus;

/**
 * Wahoo DFU response to RECEIVE_FIRMWARE_IMAGE, sent once the whole image arrived. Byte 0 is the request's op code, byte 1 the status.
 */
public final class ReceiveFirmwareImageResponse extends DfuInfoPacket {
    public final DfuStatus errorCode;

    public ReceiveFirmwareImageResponse(byte[] raw) {
        super(PacketType.DFU4CPR_RecieveFirmwareImagePacket);
        errorCode = DfuStatus.fromValue(raw[1]);
    }

    public boolean isSuccess() {
        return errorCode == DfuStatus.SUCCESS;
    }

    public static byte encodeRequest() {
        return DfuInfoOpCode.RECEIVE_FIRMWARE_IMAGE.code;
    }

    @Override
    public String toString() {
        return "DFU4CPR_RecieveFirmwareImagePacket [" + errorCode + "]";
    }
}
