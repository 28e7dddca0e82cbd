/*
 * Holds exactly eight payload bytes with value semantics: equality and hashing follow the byte
 * contents alone, so payloads of two different subclasses with the same bytes compare equal.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

import java.util.Arrays;

/**
 * An eight-byte ANT data message payload.
 */
public class AntDataPayload {

    protected final byte[] payload;

    public AntDataPayload(byte[] payloadBytes) {
        // Any other length is rejected, so subclasses may read offsets 0 to 7.
        if (payloadBytes.length != 8) {
            throw new IllegalArgumentException("Invalid length data message payload");
        }
        // The caller's array is kept, not copied, and getPayload returns that same array, so
        // changing it later changes equals and hashCode.
        payload = payloadBytes;
    }

    public final int getFirstByte() {
        return MessageUtils.numberFromByte(payload, 0);
    }

    public final byte[] getPayload() {
        return payload;
    }


    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof AntDataPayload)) {
            return false;
        }
        AntDataPayload wrappedDataPayload = (AntDataPayload) o;
        return Arrays.equals(payload, wrappedDataPayload.payload);
    }

    @Override
    public final int hashCode() {
        int result = 7;
        result = 31 * result + Arrays.hashCode(payload);
        return result;
    }

    @Override
    public String toString() {
        return MessageUtils.getHexString(payload);
    }

    protected final String hexString() {
        return MessageUtils.getHexString(payload);
    }
}
