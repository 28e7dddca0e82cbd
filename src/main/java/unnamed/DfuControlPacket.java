package unnamed;

/**
 * Base class for all Device Firmware Update Control (DFUC) packet.
 * <p>
 */
public abstract class DfuControlPacket extends Packet
{
    public enum DfuOpCode
    {
        ACTIVATE_AND_RESET          (5),
        /**
         * EXIT_DFU is 49 here but 50 in DfuInfoPacket.DfuInfoOpCode, so the two tables are not
         * interchangeable.
         */
        EXIT_DFU                    (49),
        HARD_RESET                  (50),
        INIT_DFU_PARAMS             (2),
        NULL                        (0),
        RECEIPT_NOTIFICATION        (17),
        RECEIPT_NOTIFICATION_REQUEST(8),
        RECEIVE_FIRMWARE_IMAGE      (3),
        REPORT_RECEIVED_SIZE        (7),
        REQUEST_PRODUCT_ID          (48),
        RESET_SYSTEM                (6),
        RESPONSE_CODE               (16),
        START_DFU                   (1),
        VALIDATE_FIRMWARE           (4),
        /**
         * Constants are in name order; the wire code is the constructor argument.
         */
        ;

        // Cached result of DfuOpCode.values()
        private final static DfuOpCode[] valuesCache = DfuOpCode.values();

        public final byte code;


        DfuOpCode(final int code)
        {
            this.code = (byte)code;
        }

        /**
         * returns the OpCode for the given value.
         *
         * @return the op code, or NULL if none matches.
         */
        public static DfuOpCode fromValue(final int value)
        {
            // Unknown values give the NULL constant rather than null, so a switch on the result
            // cannot throw on them.
            DfuOpCode opCode = NULL;

            // A byte argument widens with sign, so 0xC8 arrives as -56 and matches nothing.
            for (final DfuOpCode op : valuesCache)
                if (op.code == value)
                {
                    opCode = op;
                    break;
                }
            return opCode;
        }
    }

    /**
     * Create a DFUC packet.
     *
     * @param type The packet type.
     */
    public DfuControlPacket(final PacketType type)
    {
        super(type);
    }
}
