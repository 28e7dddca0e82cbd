/*
 * Parses the status of a received-size reply: the constructor decodes raw[1] with
 * DfuStatus.fromValue, so raw needs at least two bytes, and isSuccess compares that status with
 * SUCCESS.
 */
package unnamed;

import unnamed.DfuControlResponsePacket.DfuStatus;

/**
 * Wahoo DFU response to REPORT_RECEIVED_SIZE. Byte 0 is the request's op code, byte 1 the status.
 */
public final class ReportReceivedSizeResponse extends DfuInfoPacket {
    public final DfuStatus errorCode;

    public ReportReceivedSizeResponse(byte[] raw) {
        super(PacketType.DFU4CPR_ReportReceivedSizePacket);
        errorCode = DfuStatus.fromValue(raw[1]);
    }

    public boolean isSuccess() {
        return errorCode == DfuStatus.SUCCESS;
    }

    @Override
    public String toString() {
        return "DFU4CPR_ReportReceivedSizePacket [" + errorCode + "]";
    }
}
