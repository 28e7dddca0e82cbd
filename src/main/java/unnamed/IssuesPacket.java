/*
 * Reads one upload issue event: either an issue with its code and message, or the fetch's final
 * result.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * An event of the issue fetch: one issue, or the end of the fetch. The layout is in
 * {@link UserDataControlPoint}.
 */
public final class IssuesPacket extends GcUdcpePacket {

    public enum EventType {
        ISSUE, COMPLETE_SUCCESS, COMPLETE_FAIL
    }

    /**
     * ISSUE exactly when issue is non-null.
     */
    public final EventType eventType;
    /** The fetched issue; null for the end of the fetch. */
    public final UserDataControlPoint.Issue issue;

    IssuesPacket(UploadOpCode opCode, ByteReader in) {
        super(PacketType.GCUDCPE_UploadIssuesPacket);
        if (opCode == UploadOpCode.UPLOAD_ISSUE_FETCHED) {
            eventType = EventType.ISSUE;
            // A 16-bit code, then every remaining byte as UTF-8 message text, possibly empty.
            final int code = in.readUint16();
            issue = new UserDataControlPoint.Issue(code, new String(in.readRemaining(), StandardCharsets.UTF_8));
        } else {
            // Any op code but UPLOAD_ISSUE_FETCHED ends the fetch; only a byte of 1 counts as
            // success.
            eventType = in.readUint8() == 1 ? EventType.COMPLETE_SUCCESS : EventType.COMPLETE_FAIL;
            issue = null;
        }
    }

    @Override
    public String toString() {
        return "GCUDCPE_UploadIssuesPacket [eventType=" + eventType + "]";
    }
}
