/*
 * Reads the status byte of the DFU validate-firmware response and supplies the one-byte request op
 * code; isSuccess compares that status with SUCCESS.
 */
package unnamed;

import unnamed.DfuControlResponsePacket.DfuStatus;

/**
 * Wahoo DFU response to VALIDATE_FIRMWARE: CRC_ERROR when the image's CRC does not match. Byte 0 is the request's op code, byte 1 the status.
 */
public final class ValidateFirmwareResponse extends DfuInfoPacket {
    public final DfuStatus errorCode;

    public ValidateFirmwareResponse(byte[] raw) {
        super(PacketType.DFU4CPR_ValidateFirmwarePacket);
        // raw must hold at least two bytes, or indexing byte 1 throws.
        errorCode = DfuStatus.fromValue(raw[1]);
    }

    public boolean isSuccess() {
        return errorCode == DfuStatus.SUCCESS;
    }

    public static byte encodeRequest() {
        return DfuInfoOpCode.VALIDATE_FIRMWARE.code;
    }

    @Override
    public String toString() {
        return "DFU4CPR_ValidateFirmwarePacket [" + errorCode + "]";
    }
}
