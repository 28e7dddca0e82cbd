/*
 * Holds one frame of a request/response protocol: a type tag plus either a command code with
 * parameter bytes for a request, or the expected reply code for a response. buildCommand turns a
 * request into a frame with the header byte, the code, a two-byte device id, the parameters and a
 * one-byte sum. The enum lists the request, reply and error kinds that callers use as keys.
 */
package unnamed;

@SuppressWarnings("unused")
public final class Command
{
    // ------------------------------------------------------------------------

    CommandType type;

    private byte commandCode;
    private byte[] params;

    /**
     * Set only by the response constructor; callers compare it with byte 1 of incoming data and
     * use type to decide how a matching reply is handled.
     */
    byte responseCode;

    // ------------------------------------------------------------------------

    public Command(CommandType type, byte commandCode, byte param)
    {
        this.type = type;
        this.commandCode = commandCode;
        this.params = new byte[1];
        params[0] = param;
    }

    /**
     * The caller's array itself is kept, so later changes to it appear in built frames; the array
     * allocated just before it is replaced at once.
     */
    public Command(CommandType type, byte commandCode, byte[] params)
    {
        this.type = type;
        this.commandCode = commandCode;
        this.params = new byte[params.length];
        this.params = params;
    }

    /**
     * Response-only instances have no params, so buildCommand must not be called on them.
     */
    public Command(CommandType type, byte responseCode)
    {
        this.type = type;
        this.responseCode = responseCode;
    }

    // ------------------------------------------------------------------------

    // Frame: header 0xf0, command code, device id bytes, parameters, then the byte sum of all of these.
    public final byte[] buildCommand(byte deviceIdHigh, byte deviceIdLow)
    {
        new StringBuilder("Getting command for ").append(type);

        byte[] command = null;

        byte sum;

        // Sending no parameters and sending a single 0x00 give the same frame, with the zero byte
        // left out. Example for code 0xA0 and ids 0x02 0x02: the sum wraps to 0x94, giving F0 A0
        // 02 02 94.
        if (params.length == 0 || (params.length == 1 && params[0] == 0x00))
        {
            // Subtracting 16 equals adding the 0xF0 header modulo 256, so the sum covers the
            // header too.
            sum = (byte)((byte)(commandCode - 16 + deviceIdHigh + deviceIdLow) & 0xff);
            command = new byte[] { (byte)0xf0, commandCode, deviceIdHigh, deviceIdLow, sum };
        }
        else if (params.length == 1)
        {
            // Example: code 0xA5, ids 0x02 0x02 and param 0x04 add up to 0x19D, kept as 0x9D,
            // giving F0 A5 02 02 04 9D.
            sum = (byte)((byte)(commandCode - 16 + deviceIdHigh + deviceIdLow + params[0]) & 0xff);
            command = new byte[] { (byte)0xf0, commandCode, deviceIdHigh, deviceIdLow, params[0], sum };
        }
        else if (params.length == 3)
        {
            sum = (byte)((byte)(commandCode - 16 + deviceIdHigh + deviceIdLow + params[0] + params[1] + params[2]) & 0xff);
            command = new byte[] { (byte)0xf0, commandCode, deviceIdHigh, deviceIdLow, params[0], params[1], params[2], sum };
        }
        else if (params.length == 7)
        {
            new StringBuilder("params are ")
                .append(params[0])
                .append(" ")
                .append(params[1])
                .append(" ")
                .append(params[2])
                .append(" ")
                .append(params[3])
                .append(" ")
                .append(params[4])
                .append(" ")
                .append(params[5])
                .append(" ")
                .append(params[6])
                .append(" ");

            sum = (byte)((byte)(commandCode - 16 + deviceIdHigh + deviceIdLow + params[0] + params[1] + params[2] + params[3] + params[4] + params[5] + params[6]) & 0xff);
            command = new byte[] { (byte)0xf0, commandCode, deviceIdHigh, deviceIdLow, params[0], params[1], params[2], params[3], params[4], params[5], params[6], sum };
        }
        else if (params.length == 11)
        {
            new StringBuilder("params are ")
                    .append(params[0])
                    .append(" ")
                    .append(params[1])
                    .append(" ")
                    .append(params[2])
                    .append(" ")
                    .append(params[3])
                    .append(" ")
                    .append(params[4])
                    .append(" ")
                    .append(params[5])
                    .append(" ")
                    .append(params[6])
                    .append(" ")
                    .append(params[7])
                    .append(" ")
                    .append(params[8])
                    .append(" ")
                    .append(params[9])
                    .append(" ")
                    .append(params[10]);

            sum = (byte)((byte)(commandCode - 16 + deviceIdHigh + deviceIdLow + params[0] + params[1] + params[2] + params[3] + params[4] + params[5] + params[6] + params[7] + params[8] + params[9] + params[10]) & 0xff);
            command = new byte[] { (byte)0xf0, commandCode, deviceIdHigh, deviceIdLow, params[0], params[1], params[2], params[3], params[4], params[5], params[6], params[7], params[8], params[9], params[10], sum };
        }

        // Parameter counts other than 0, 1, 3, 7 and 11 match no branch and return null.
        return command;
    }

    // ------------------------------------------------------------------------

    @SuppressWarnings("unused")
    public enum CommandType
    {
        /**
         * The enum only names kinds; byte codes are attached where Command instances are created.
         */
        NULL,

        SEND_CONNECT,
        SEND_RESET,
        SEND_STOP,
        SEND_START,
        SEND_GET_DATA,
        SEND_GET_MAX_LOAD,
        SEND_SET_RESISTANCE,
        DKN_SEND_CONNECT,
        SEND_SPORT_MODE,
        SEND_LOADING_STATUS,
        SEND_IROUTE_INFO,
        SEND_SPORT_SET_DATA,
        SEND_GET_PULSE,

        RESPONSE_CONNECT,
        RESPONSE_SPECIAL,
        RESPONSE_GET_DATA,
        RESPONSE_GET_MAX_LOAD,
        RESPONSE_SET_KEY_COMMAND_RESPONSE,
        RESPONSE_SET_RESISTANCE_RESPONSE,
        DKN_RESPONSE_CONNECT,
        RESPONSE_RESET,
        RESPONSE_SPORT_MODE,
        RESPONSE_LOADING_STATUS,
        RESPONSE_IROUTE_INFO,
        RESPONSE_SPORT_SET_DATA,
        RESPONSE_GET_PULSE,

        ERROR_E2,
        ERROR_E5,
        ERROR_ID
    }

    // ------------------------------------------------------------------------

}
