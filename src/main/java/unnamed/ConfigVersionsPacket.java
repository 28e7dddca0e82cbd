package unnamed;

import java.util.Arrays;

/**
 * DCP config versions repsonse packet
 */
public final class ConfigVersionsPacket extends DcprPacket
{

    //////////////////////
    // Public Variables //
    //////////////////////

    public final int[] versions;



    /////////////////
    // Constructor //
    /////////////////

    public ConfigVersionsPacket(byte[] buffer,
                                Status rspCode)
    {
        super(PacketType.DCPR_ConfigVersionsPacket,
              rspCode);

        // Response buffer can only have versions if status is success !!!
        if (isSuccess())
        {
            // Get payload buffer
            int aIndex = 2;
            // Byte 2 holds the count of version bytes that follow, read unsigned so 0 to 255; a
            // count of 3 means bytes 3, 4 and 5 are the versions.
            int versionsLength = buffer[aIndex++] & 0x0ff;

            // Initialise data
            versions = new int[versionsLength];

            // Extract versions
            for (int aVersionsIndex = 0; aVersionsIndex < versionsLength; ++aVersionsIndex)
            {
                // Each version is one unsigned byte, so 0xFF reads as 255, not -1. A buffer
                // shorter than 3 plus the count throws ArrayIndexOutOfBoundsException.
                versions[aVersionsIndex] = buffer[aIndex++] & 0x0ff;
            }
        }
        else
        {
            // Otherwise versions is not available!!!
            versions = new int[0];
        }
    }


    @Override
    @SuppressWarnings("boxing")
    public final String toString()
    {
        return "DCPR_ConfigVersionsPacket [versions="
               + Arrays.toString(versions)
               + ", getRspCode()="
               + rspCode
               + "]";
    }


    /**
     * API used to create buffer for get config versions ( GET_CONFIG_VERSIONS ) request
     */
    public static byte[] getConfigVersionsRequest()
    {
        // The request is the op code alone, with no payload.
        return new byte[] {
                            DcprOpCode.GET_CONFIG_VERSIONS.value,
                          };
    }
}
