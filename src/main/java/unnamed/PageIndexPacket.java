package unnamed;

/**
 * Set page packet
 */
public final class PageIndexPacket extends DcprPacket
{

    //////////////////////
    // Public Variables //
    //////////////////////

    public final int pageIndex;



    /////////////////
    // Constructor //
    /////////////////

    public PageIndexPacket(byte[] buffer,
                           int pageIndexPosition,
                           Status rspCode)
    {
        // pageIndexPosition lets the caller choose the byte. On success the index is 0 to 255; on
        // failure it is 0, the same as page 0.
        super(PacketType.DCPR_PageIndexPacket,
              rspCode);

        // Response buffer can only have a page index if status is success !!!
        if (isSuccess())
        {
            // Get and unsign the page index byte
            pageIndex = buffer[pageIndexPosition] & 0x0ff;
        }
        else
        {
            // Otherwise page index is not available!!!
            pageIndex = 0;
        }
    }


    @Override
    public final String toString()
    {
        return "DCPR_PageIndexPacket [pageIndex="
               + pageIndex
               + ", getRspCode()="
               + rspCode
               + "]";
    }


    /**
     * API used to create buffer for get page index( GET_PAGE ) request
     */
    public static byte[] getPageRequest()
    {
        // The request is the op code alone, with no payload.
        return new byte[] {
                            DcprOpCode.GET_PAGE.value,
                          };
    }

    /**
     * API used to create buffer for set page index ( SET_PAGE ) request
     *
     * @param pageIndex page index
     */
    public static byte[] setPageRequest(int pageIndex)
    {
        // Only the low 8 bits of pageIndex are sent, so 256 goes out as 0. A trailing 0 byte
        // follows.
        return new byte[] {
                            DcprOpCode.SET_PAGE.value,
                            (byte)pageIndex,
                            0,
                          };
    }
}
