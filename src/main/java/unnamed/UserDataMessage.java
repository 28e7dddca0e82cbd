/*
 * Splits the user record into numbered request parts, and reads the equipment's one-byte status
 * answer. createPackets builds the whole record first and appends a checksum over it. It then
 * slices the record into 17-byte parts, each headed by the op code, the part's index and the part
 * count.
 */
package unnamed;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The user record sent to fitness equipment, and the equipment's answer to it. The layout is in
 * {@link UserDataControlPoint}.
 */
public final class UserDataMessage extends Packet {

    /** How the equipment took the user record; unknown codes read as NONE. */
    public enum Status {
        NONE, SUCCESS, REJECTED, BAD_CHECKSUM
    }

    private static final int PART_BYTES = 17;

    public final Status status;

    UserDataMessage(ByteReader in) {
        super(PacketType.GCUDCPR_UserDataInputPacket);
        final int code = in.remaining() > 0 ? in.readUint8() : 0;
        // The status byte indexes Status by position: 2 gives REJECTED and 9 falls back to NONE; a
        // missing byte reads as 0, which is NONE too.
        status = code < Status.values().length ? Status.values()[code] : Status.NONE;
    }

    /** The request parts that carry the user record, in order. */
    public static EntryDeque<byte[]> createPackets(UserDataControlPoint.UserData user, Integer id,
            GenderTypes.Gender gender, String deviceName) {
        final ByteWriter record = new ByteWriter();
        record.writeUint16(id);
        record.writeUint8(gender.code);
        record.writeUint8(user.ageYears);
        record.writeUint16(Math.round(user.weightKg * 100));
        record.writeUint8(user.heightCm);
        record.writeBytes(deviceName.getBytes(StandardCharsets.UTF_8));
        // Sums every byte before the checksum as unsigned, keeping only the low 8 bits, e.g. a sum
        // of 300 is sent as 44.
        int sum = 0;
        for (byte b : record.toByteArray()) {
            sum += b & 0xFF;
        }
        record.writeUint8(sum & 0xFF);

        final byte[] bytes = record.toByteArray();
        // Ceiling division: a 20-byte record gives 2 parts, one of 17 bytes and one of 3.
        final int count = (bytes.length + PART_BYTES - 1) / PART_BYTES;
        final EntryDeque<byte[]> packets = new EntryDeque<byte[]>();
        for (int i = 0; i < count; i++) {
            final ByteWriter part = new ByteWriter();
            part.writeUint8(UserDataControlPoint.OpCode.UPDATE_USER_INFO.code);
            part.writeUint8(i);
            part.writeUint8(count);
            // The last part is cut at the record's end, so it may be shorter than 17 bytes.
            part.writeBytes(Arrays.copyOfRange(bytes, i * PART_BYTES, Math.min(bytes.length, (i + 1) * PART_BYTES)));
            packets.add(part.toByteArray());
        }
        return packets;
    }

    @Override
    public String toString() {
        return "GCUDCPR_UserDataInputPacket [status=" + status + "]";
    }
}
