/*
 * Auto page scroll response, which carries only a status code. setDelay builds the request bytes:
 * the opcode, then the delay in two bytes.
 */
package unnamed;

/**
 * DCP auto page scroll packet
 */
public final class AutoPageScrollPacket extends DcprPacket
{

    public AutoPageScrollPacket(Status rspCode)
    {
        super(PacketType.DCPR_AutoPageScrollPacket,
              rspCode);
    }


    @Override
    public final String toString()
    {
        return "DCPR_AutoPageScrollPacket [getRspCode()="
               + rspCode
               + "]";
    }

    /**
     * API used to create buffer for auto page scroll ( SET_AUTO_PAGE_SCROLL ) request
     *
     * @param delayMs delay between pages in milliseconds, 0 to disable; sent as 2 bytes, low byte first
     */
    public static byte[] setDelay(int delayMs)
    {
        // Low byte first: 1000 ms gives 0xE8, 0x03. Delays above 65535 lose their upper bits.
        return new byte[] {
                            DcprOpCode.SET_AUTO_PAGE_SCROLL.value,
                            (byte)delayMs,
                            (byte)(delayMs >> 8),
                          };
    }
}
