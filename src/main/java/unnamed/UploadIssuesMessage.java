/*
 * Each request is a single op-code byte with no fields; the answers pass through
 * UserDataControlPoint.decode, which routes both op codes to UploadError with the issues packet
 * type.
 */
package unnamed;

/**
 * Requests that start and cancel the fetch of the issues fitness equipment found in uploaded
 * items; the issues come back as {@link IssuesPacket} events. The layout is in
 * {@link UserDataControlPoint}.
 */
public final class UploadIssuesMessage {

    private UploadIssuesMessage() {
    }

    public static byte[] allIssuesRequest() {
        return new byte[]{UserDataControlPoint.OpCode.BEGIN_UPLOAD_ISSUES_FETCH.code};
    }

    public static byte[] cancelAllIssuesRequest() {
        return new byte[]{UserDataControlPoint.OpCode.CANCEL_UPLOAD_ISSUES_FETCH.code};
    }
}
