/*
 * Encodes a command byte and a payload into a frame: the command, the payload bytes, then an XOR
 * checksum.
 */
package unnamed;

public final class SerialFrame
{
    private FrameCommand type;
    private byte commandByte;
    private byte[] payload;

    public enum FrameCommand
    {
        NULL,

        GET_FIRMWARE_VERSION,
        RESET_ALL_COUNTERS,
        SET_EQUIPMENT_TYPE,
        SET_TORQUE,
        SET_MOTOR_START,
        SET_MOTOR_PAUSE,

        GET_VARIABLE_RPM,
        GET_VARIABLE_DISTANCE,
        GET_VARIABLE_PULSE,
        GET_VARIABLE_SPEED,
        GET_VARIABLE_LEVEL,
        GET_VARIABLE_RESISTANCE,
        GET_VARIABLE_EQUIPMENT_STATUS,
    }

    public SerialFrame(FrameCommand type, byte commandByte, byte[] payload)
    {
        this.type = type;
        this.commandByte = commandByte;
        this.payload = payload;
    }

    public final byte[] encode()
    {
        byte[] encoded = new byte[payload.length + 2];

        encoded[0] = commandByte;

        // The checksum starts from 0xFF XOR the command and folds in each payload byte. For
        // command 0x10 with payload {0x01} this gives 0xEF, then 0xEE, so the frame is 10 01 EE.
        // An empty payload gives a two-byte frame.
        int checksum = 0xff ^ commandByte;

        for (int i = 0; i < payload.length; i++)
        {
            encoded[i + 1] = payload[i];
            checksum ^= payload[i];
        }

        // Masking drops the high bits that sign extension adds when a negative byte is XORed in.
        encoded[encoded.length - 1] = (byte) (checksum & 0xff);

        return encoded;
    }
}
