/*
 * Computes a 16-bit checksum over each byte, most significant bit first; an empty array returns
 * the initial 0xFFFF.
 */
package unnamed;

/**
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF), as the Kettler frames carry it.
 */
public final class Crc16 {
    public static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        // Bits above 16 pile up in the int as crc shifts left but never feed back into the low 16,
        // so one final mask is enough.
        return crc & 0xFFFF;
    }
}
