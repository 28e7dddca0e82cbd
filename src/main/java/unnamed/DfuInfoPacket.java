/*
 * Base for DFU info packets, holding that channel's op code table and request type codes;
 * subclasses such as Dfu4ReceiptNotificationPacket only pass their packet type up. Its op codes
 * match DfuControlPacket's up to 17 but differ at 48 to 50, so a byte must be decoded against the
 * table for the channel it arrived on.
 */
package unnamed;

/**
 * Base class for DFU info packets.
 * <p>
 */
public abstract class DfuInfoPacket extends Packet
{
    public enum DfuInfoOpCode
    {
        ACTIVATE_AND_RESET          (5),
        EXIT_DFU                    (50),
        INIT_DFU_PARAMS             (2),
        NULL                        (0),
        RECEIPT_NOTIFICATION        (17),
        RECEIPT_NOTIFICATION_REQUEST(8),
        RECEIVE_FIRMWARE_IMAGE      (3),
        REPORT_RECEIVED_SIZE        (7),
        REQUEST_DFU_INFO            (48),
        REQUEST_PRODUCT_INFO        (49),
        RESET_SYSTEM                (6),
        RESPONSE_CODE               (16),
        START_DFU                   (1),
        VALIDATE_FIRMWARE           (4),
        ;

        // Cached result of DfuInfoOpCode.values()
        private final static DfuInfoOpCode[] valuesCache = DfuInfoOpCode.values();

        /**
         * Narrowed from the constructor argument; every value in this table fits in a signed byte
         * unchanged.
         */
        public final byte code;


        DfuInfoOpCode(final int code)
        {
            this.code = (byte)code;
        }

        /**
         * returns the OpCode for the given value.
         *
         * @return the op code, or NULL if none matches.
         */
        public static DfuInfoOpCode fromValue(final int value)
        {
            // Default when nothing matches, so an unknown byte gives the NULL constant, never a
            // Java null.
            DfuInfoOpCode opCode = NULL;

            // The codes are all distinct, so at most one entry matches and the break only ends the
            // scan early.
            for (final DfuInfoOpCode op : valuesCache)
                if (op.code == value)
                {
                    opCode = op;
                    break;
                }
            return opCode;
        }
    }

    /**
     * Unlike the op codes, this enum has no lookup from a byte; its values are reached only
     * through the code field.
     */
    public enum RequestType
    {
        NULL                          (0),
        REQ_OP_CODE_SD                (1),
        REQ_OP_CODE_BL                (2),
        REQ_OP_CODE_SD_AND_BL         (3),
        REQ_OP_CODE_APP               (4),

        ;

        private final static RequestType[] valuesCache = RequestType.values();

        public final byte code;


        RequestType(final int code)
        {
            this.code = (byte)code;
        }
    }

    /**
     * Create a DFU info packet.
     *
     * @param type The packet type.
     */
    public DfuInfoPacket(final PacketType type)
    {
        super(type);
    }
}
