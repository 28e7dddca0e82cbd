/*
 * Declares the control point's operations, each returning a Result, with Listener methods that
 * carry results and progress. It also provides the static decode that turns raw bytes from the
 * control point into packets. decode branches on the first byte: the response marker leads to an
 * op code and then to UserDataMessage, SupportedWorkoutsMessage or UploadError. Any other first
 * byte is read as an event code and yields a GcUdcpePacket, an IssuesPacket or a
 * GcUdcpeItemUploadPacket. Unknown codes and payloads that throw PacketException give null, not an
 * exception.
 */
package unnamed;

import java.util.Collection;

/**
 * The user data control point of fitness equipment (GymConnect, characteristic 0xE024): the app
 * hands the equipment its user, asks which workout formats it takes, uploads items and fetches
 * the issues the equipment found in them.
 * <p>
 * Byte layout. The code names these messages but holds no op code or field order, so the numbers
 * below are ours (a real device may use others). Multi-byte fields are little-endian.
 * <ul>
 * <li>Request: its {@link OpCode}, then
 *   UPDATE_USER_INFO: part index, part count, then up to 17 bytes of the user record: user id
 *   uint16, gender uint8 ({@link GenderTypes.Gender} code), age uint8, weight uint16 (1/100 kg),
 *   height uint8 (cm), the device name (UTF-8), and a checksum uint8 (the sum of the record's
 *   bytes before it);
 *   BEGIN_UPLOAD: item type uint8, data length uint32; SEND_UPLOAD_CHUNK: chunk index uint8, up
 *   to 18 data bytes; FINISH_UPLOAD: item type uint8; the other requests carry no field.</li>
 * <li>Response: 0x80, the request's op code, the status ({@link ResponsePacket.ResponseCode}; for
 *   UPDATE_USER_INFO 0 none, 1 success, 2 rejected, 3 bad checksum), then
 *   REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS: formats uint8 (bit n set: {@link ItemType} code n
 *   taken); upload requests: upload error uint8 ({@link UploadError.UploadErrorCode}), then item
 *   type uint8 (BEGIN_UPLOAD, FINISH_UPLOAD), chunk index uint8 (SEND_UPLOAD_CHUNK) or progress
 *   uint8 in % (REQUEST_UPLOAD_PROCESSING_STATUS).</li>
 * <li>Event: its {@link GcUdcpePacket.UploadOpCode}, then UPLOAD_ERROR: upload error uint8;
 *   UPLOAD_PROCESSING_FINISHED: items uint8, issues uint8; UPLOAD_ITEM_PROCESSING_PROGRESS:
 *   progress uint8; UPLOAD_ISSUE_FETCHED: issue code uint16, issue text (UTF-8);
 *   UPLOAD_ISSUE_FETCHING_COMPLETE: status uint8 (1 success).</li>
 * </ul>
 */
public interface UserDataControlPoint extends Capability {

    /**
     * First byte that marks a response; any other first byte is taken as an event code.
     */
    int RESPONSE = 0x80;

    enum OpCode {
        NONE(0),
        UPDATE_USER_INFO(1),
        REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS(2),
        BEGIN_UPLOAD(11),
        SEND_UPLOAD_CHUNK(12),
        FINISH_UPLOAD(13),
        CANCEL_UPLOAD(14),
        REQUEST_UPLOAD_PROCESSING_STATUS(15),
        BEGIN_UPLOAD_ISSUES_FETCH(41),
        CANCEL_UPLOAD_ISSUES_FETCH(42);

        public final byte code;

        /**
         * Stored as a byte so it can go straight into request arrays; codes above 127 are held as
         * negative values.
         */
        OpCode(int code) {
            this.code = (byte) code;
        }

        /** Unknown codes give NONE. */
        public static OpCode fromCode(int code) {
            for (OpCode op : values()) {
                // The argument gets the same byte cast, so an unsigned read of 200 matches a
                // constant stored as -56.
                if (op.code == (byte) code) {
                    return op;
                }
            }
            // NONE doubles as the unknown marker, and decode turns it into null.
            return NONE;
        }
    }

    enum Result {
        SUCCESS, FAILED, BUSY, UNABLE_TO_SEND, TIMEOUT, REJECTED, DEVICE_CONNECTION_LOST, USER_CANCELED
    }

    enum ItemType {
        WORKOUT(1);

        public final int code;

        ItemType(int code) {
            this.code = code;
        }

        /** Returns null for unlisted codes. */
        public static ItemType fromCode(int code) {
            for (ItemType type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /** The user the equipment trains. */
    final class UserData {
        public final int ageYears;
        /**
         * Sent as hundredths of a kilogram, rounded, e.g. 72.5 kg becomes 7250.
         */
        public final float weightKg;
        /**
         * Written into a single byte of the record.
         */
        public final int heightCm;

        public UserData(int ageYears, float weightKg, int heightCm) {
            this.ageYears = ageYears;
            this.weightKg = weightKg;
            this.heightCm = heightCm;
        }
    }

    /** An item to upload, such as a workout program. */
    final class UploadItem {
        private final ItemType itemType;
        /**
         * The array is held as given, not copied; its length is what the BEGIN_UPLOAD request
         * announces.
         */
        private final byte[] data;

        public UploadItem(ItemType itemType, byte[] data) {
            this.itemType = itemType;
            this.data = data;
        }

        public ItemType getItemType() {
            return itemType;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "UploadItem [" + itemType + ", " + data.length + " bytes]";
        }
    }

    /** An issue the equipment found in the uploaded items. */
    final class Issue {
        public final int code;
        public final String text;

        public Issue(int code, String text) {
            this.code = code;
            this.text = text;
        }
    }

    interface Listener {
        void onUserDataInEffect();

        void onSendUserDataResult(Result result);

        void onGetSupportedWorkouts(Result result, Integer formats);

        void onGetIssuesProgress(int count);

        void onGetIssuesResult(Result result, Collection<Issue> issues);

        void onSendUploadItemProgress(int percent);

        void onSendUploadItemResult(Result result, UploadItem item);
    }

    void addListener(Listener listener);

    Result sendUserData(UserData user, int userId, GenderTypes.Gender gender, String deviceName);

    Result cancelSendUserData();

    Result getSupportedWorkouts();

    Result getIssues();

    Result cancelGetIssues();

    Result sendUploadItem(UploadItem item);

    Result cancelUploadItem();

    /** The packet that the control point's bytes carry, or null. */
    static Packet decode(byte[] data) {
        final ByteReader in = new ByteReader(data);
        final int first = in.readUint8();
        try {
            // Events carry their code in the first byte, while responses carry the marker first
            // and the op code second.
            if (first != RESPONSE) {
                final GcUdcpePacket.UploadOpCode event = GcUdcpePacket.UploadOpCode.fromCode(first);
                // A null from fromCode ends decoding with null.
                if (event == null) {
                    return null;
                }
                switch (event) {
                    case USER_INFO_IN_EFFECT_EVENT:
                        return new GcUdcpePacket(Packet.PacketType.GCUDCPE_UserInfoInEffectPacket);
                    case UPLOAD_ISSUE_FETCHED:
                    case UPLOAD_ISSUE_FETCHING_COMPLETE:
                        return new IssuesPacket(event, in);
                    default:
                        // All remaining event codes share the item upload event packet, which
                        // reads its own fields from the reader.
                        return new GcUdcpeItemUploadPacket(in, event);
                }
            }
            final OpCode op = OpCode.fromCode(in.readUint8());
            switch (op) {
                case UPDATE_USER_INFO:
                    return new UserDataMessage(in);
                case REQUEST_SUPPORTED_WORKOUT_PROGRAM_FORMATS:
                    return new SupportedWorkoutsMessage(in);
                case NONE:
                    // An unknown op code maps to NONE and gives null instead of an UploadError.
                    return null;
                default:
                    // All upload and issue-fetch op codes share UploadError, which picks its
                    // packet type from the op code.
                    return new UploadError(op, in);
            }
        } catch (PacketException e) {
            return null;
        }
    }
}
