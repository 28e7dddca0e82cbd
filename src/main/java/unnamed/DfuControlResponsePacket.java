/*
 * Decodes DFU control responses. parse reads the op code from byte 0 and picks a subclass, whose
 * constructor passes the buffer back here so that byte 1 becomes the status. isSuccess then tells
 * whether any payload after byte 1 holds data; ReportReceivedSizePacket checks it before reading
 * its size. Op codes with no response class here are logged and give null.
 */
package unnamed;

/**
 * Base class for all Device Firmware Update Control response (DFUCR) packets.
 * <p>
 */
public abstract class DfuControlResponsePacket extends DfuControlPacket
{

    //////////////
    // Constant //
    //////////////
    @SuppressWarnings("boxing")
    private final static Logger log = new Logger("DFUCPR_Packet"); // $codepro.audit.disable fieldCommentRequired


    /**
     * Set once from byte 1 of the response and never null, because fromValue falls back to
     * UNSPECIFIED_ERROR.
     */
    public final DfuStatus status;

    public enum DfuStatus
    {
        CRC_ERROR           (5),
        INVALID_STATE       (2),
        NOT_SUPPORTED       (3),
        NULL                (0),
        OPERATION_FAILED    (6),
        SIZE_EXCEEDS_LIMIT  (4),
        SUCCESS             (1),
        /**
         * After the byte cast, 255 is stored as -1, so it matches a raw status byte of 0xFF.
         */
        UNSPECIFIED_ERROR   (255),
        ;

        private final static DfuStatus[] valuesCache = DfuStatus.values();

        @SuppressWarnings("hiding")
        private final byte code;


        DfuStatus(final int code)
        {
            this.code = (byte)code;
        }


        /**
         * Scans the cached values in order; a byte with no match, such as 7, maps to
         * UNSPECIFIED_ERROR rather than null.
         */
        public static DfuStatus fromValue(final byte value)
        {
            DfuStatus errorCode = UNSPECIFIED_ERROR;

            for (final DfuStatus state : valuesCache)
                if (state.code == value)
                {
                    errorCode = state;
                    break;
                }

            return errorCode;
        }

    }

    /*
     * Create a response packet; the status is read from the second byte.
     *
     * @param type The packet type.
     */
    public DfuControlResponsePacket(final PacketType type,
                                    byte []  buffer)
    {
        super(type);
        // The buffer needs at least two bytes here.
        status = DfuStatus.fromValue(buffer[1]);
    }



    public final boolean isSuccess()
    {
        return status == DfuStatus.SUCCESS;
    }


    public static DfuControlResponsePacket parse(final byte[] buffer)
    {

        // The signed byte widens to int; every DfuOpCode code is below 128, so a matching byte
        // still compares equal, and an unmatched one yields NULL.
        DfuControlPacket.DfuOpCode opCode = DfuControlPacket.DfuOpCode.fromValue(buffer[0]);
        // Stays null for any op code not listed below, so callers must check the result.
        DfuControlResponsePacket packet = null;

        switch (opCode)
        {
            case START_DFU:
                packet = new StartDfuPacket(buffer);
                break;

            case INIT_DFU_PARAMS:
                packet = new InitDfuParamsPacket(buffer);
                break;

            case RECEIVE_FIRMWARE_IMAGE:
                packet = new ReceiveFirmwareImagePacket(buffer);
                break;

            case VALIDATE_FIRMWARE:
                packet = new ValidateFirmwarePacket(buffer);
                break;

            case REPORT_RECEIVED_SIZE:
                packet = new ReportReceivedSizePacket(buffer);
                break;

            default: // Unknown DFUC op code
                // Reached for NULL and for op codes with no response class here, such as
                // RECEIPT_NOTIFICATION or HARD_RESET.
                log.error("create unexpected FCPR op code", opCode);
                break;

        }

        return packet;
    }
}
