package unnamed;

import android.util.SparseArray;

/**
 * Base class for all Device Control response (DCPR) packets.
 * <p>
 */
public class DcprPacket extends Packet
{

    //////////////
    // Constant //
    //////////////
    @SuppressWarnings("boxing")
    private final static Logger log = new Logger("DCPR_Packet"); // $codepro.audit.disable fieldCommentRequired

    final Status rspCode;

    /////////////////
    // Constructor //
    /////////////////

    /*
     * Create a new packet.
     * <p>
     * @param type The packet type.
     * @param rspCode DCPR op response code.
     */
    protected DcprPacket(PacketType type,
                         Status rspCode)
    {
        super(type);
        this.rspCode = rspCode;
    }


    /**
     * Only SUCCESS counts as success; RESERVED and every error status count as failure.
     */
    public final boolean isSuccess()
    {
        return rspCode == Status.SUCCESS;
    }

    public enum Status
    {

        /**
         * Op request op operation is not supported
         */
        NOT_SUPPORTED(0x03),

        /**
         * Op request operation reserved
         */
        RESERVED(0x00),

        /**
         * Op request operation was a success
         */
        SUCCESS(0x01),

        /**
         * Op request op code is not supported
         */
        UNKNOWN_OPCODE(0x02),

        /**
         * Op request op request failed on different error
         */
        UNSPECIFIED_ERROR(0x04),

        /**
         * Constants are in name order; the wire code is the constructor argument.
         */
        ;

        private final static SparseArray<Status> lookup = new SparseArray<>();

        static
        {
            for (final Status s : Status.values())
                lookup.put(s.code, s);
        }

        /**
         * Kept as a byte. A negative wire byte such as 0xFF widens to -1 and matches no key.
         */
        private final byte code;


        Status(final int code)
        {
            this.code = (byte)code;
        }


        /**
         * Unknown codes map to UNSPECIFIED_ERROR, so this never returns null.
         */
        public static Status fromValue(final byte value)
        {
            Status status = lookup.get(value);
            if (status == null)
                status = UNSPECIFIED_ERROR;

            return status;
        }

    }

    /**
     * returns a parsed instance of the packet.
     *
     * @param buffer The buffer to be parsed.
     *
     * @return The parsed instance.
     */
    public static DcprPacket parse(final byte[] buffer)
    {
        // Layout: byte 0 is the op code, byte 1 is the status and the payload starts at byte 2. A
        // buffer under 2 bytes throws.
        DcprOpCode opCodeType = DcprOpCode.fromValue(buffer[0]);
        Status rspCode = Status.fromValue(buffer[1]);
        DcprPacket packet = null;

        // The SET and GET responses of one setting share a class because their layouts match.
        switch (opCodeType)
        {
            /*****************************/
            /* Parse all int value data  */
            /*****************************/
            case SET_BACKLIGHT:
            case GET_BACKLIGHT:
                packet = new BacklightPacket(buffer, rspCode);
                break;

            case SET_COLOR_INVERTED:
            case GET_COLOR_INVERTED:
                packet = new ColorInvertedPacket(buffer, rspCode);
                break;

            case SET_PAGE:
            case GET_PAGE:
                // The page index sits at byte 2, right after the status.
                packet = new PageIndexPacket(buffer, 2, rspCode);
                break;

            /**********************/
            /* Parse DCPR_DatePacket */
            /**********************/
            case SET_DATE:
            case GET_DATE:
                packet = new DatePacket(buffer, rspCode);
                break;

            /***************************************/
            /* Parse SET_DATE_DISPLAY_OPTIONS      */
            /***************************************/
            case SET_DATE_DISPLAY_OPTIONS:
            case GET_DATE_DISPLAY_OPTIONS:
                packet = new DateDisplayOptionsPacket(buffer, rspCode);
                break;

            /***************************************/
            /* Parse GET_CONFIG_VERSIONS           */
            /***************************************/
            case GET_CONFIG_VERSIONS:
                packet = new ConfigVersionsPacket(buffer, rspCode);
                break;

            case SET_AUTO_PAGE_SCROLL:
                // This response carries only a status, so the buffer is not passed on.
                packet = new AutoPageScrollPacket(rspCode);
                break;

            case SET_SLEEP_ON_DISCONNECT:
                packet = new SleepOnDisconnectPacket(buffer, rspCode);
                break;


            case PLAY_SOUND:
                packet = new PlaySoundPacket(buffer, rspCode);
                break;

            case SET_NOTIFICATION_DISPLAY:
            case GET_NOTIFICATION_DISPLAY:
                packet = new NotificationDisplayPacket(buffer, rspCode);
                break;


            // Op codes without a case return null, so callers must handle a null packet.
            default: // Unknown DCPR op code
                log.error("create unexpected DCPR op code", opCodeType);
                break;
        }

        return packet;
    }
}
