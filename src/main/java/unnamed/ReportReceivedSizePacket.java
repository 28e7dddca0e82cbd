/*
 * Response to REPORT_RECEIVED_SIZE. After the base class reads the status from byte 1, it reads
 * the reported image size from bytes 2 to 5 only when that status is SUCCESS.
 */
package unnamed;

/**
 * DFUCR REPORT_RECEIVED_SIZE response packet.
 */
public final class ReportReceivedSizePacket extends DfuControlResponsePacket
{

    ///////////////////////
    // Private Variables //
    ///////////////////////
    private final long mReportedImageSize;


    /////////////////
    // Constructor //
    /////////////////

    public ReportReceivedSizePacket(final byte[] buffer)
    {
        super(PacketType.DFUCPR_ReportReceivedSizePacket, buffer);

        // Parse mReportedImageSize in case of success
        if (isSuccess())
        {
            // A success response must hold at least six bytes, or this throws
            // ArrayIndexOutOfBoundsException.
            mReportedImageSize = BitUtils.bytesToUint32(buffer[2], buffer[3], buffer[4], buffer[5]);
        }
        else
        {
            // -1 marks that no size was reported because the status was not SUCCESS.
            mReportedImageSize = -1;
        }
    }



    @Override
    public final String toString()
    {
        return "DFUCPR_ReportReceivedSizePacket [mReportedImageSize="
               + mReportedImageSize
               + ", getRspCode()="
               + status
               + "]";
    }
}
