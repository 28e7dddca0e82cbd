/*
 * Static helpers over a byte array: an MD5 digest, and a CRC-16 computed by Crc16.
 */
package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash and checksum of a display configuration.
 */
public final class HashUtil {

    private HashUtil() {
    }

    /** The 16-byte MD5 digest of the data. */
    public static byte[] hash(byte[] data) throws NoSuchAlgorithmException {
        // A new digest object per call, so callers never share digest state.
        return MessageDigest.getInstance("MD5").digest(data);
    }

    /** The 16-bit CRC of the data. */
    public static int checksum(byte[] data) {
        return Crc16.crc16(data);
    }
}
