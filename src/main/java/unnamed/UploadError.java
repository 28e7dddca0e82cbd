/*
 * Decodes the equipment's answer to an upload or issue-fetch request, and builds the upload
 * requests themselves. UserDataControlPoint.decode consumes the response marker and the op code,
 * then hands the reader to the constructor. The constructor reads the status, the error code and
 * one trailing byte whose meaning depends on the op code. Each static encoder builds one complete
 * request array.
 */
package unnamed;

/**
 * Outcome of a user data upload on GymConnect equipment: the equipment's answer to an upload or
 * issue-fetch request, and the encoders of the upload requests. The layout is in
 * {@link UserDataControlPoint}.
 */
public final class UploadError extends Packet {

	public static enum UploadErrorCode {
		NONE(0);

		private final int code;

		UploadErrorCode(int code) {
			this.code = code;
		}

		/**
		 * Returns null for unlisted codes.
		 */
		public static UploadErrorCode fromCode(int code) {
			for (UploadErrorCode errorCode : values()) {
				if (errorCode.code == code) {
					return errorCode;
				}
			}
			return null;
		}
	}

	public final UserDataControlPoint.OpCode opcode;
	public final ResponsePacket.ResponseCode status;
	/** Null for an unlisted error code. */
	public final UploadErrorCode errorCode;
	/** The item type of a begin or finish answer; null otherwise. */
	public final UserDataControlPoint.ItemType itemType;
	/** The chunk index a chunk answer acknowledges; -1 otherwise. */
	public final int sequenceNumber;
	/** The processing progress in % of a status answer; -1 otherwise. */
	public final int progress;

	UploadError(UserDataControlPoint.OpCode opcode, ByteReader in) {
		// Issue-fetch op codes get the issues packet type; every other op code routed here is
		// typed as an item upload answer.
		super(opcode == UserDataControlPoint.OpCode.BEGIN_UPLOAD_ISSUES_FETCH
				|| opcode == UserDataControlPoint.OpCode.CANCEL_UPLOAD_ISSUES_FETCH
				? PacketType.GCUDCPR_UploadIssuesPacket : PacketType.GCUDCPR_ItemUploadPacket);
		this.opcode = opcode;
		final ResponsePacket.ResponseCode code = ResponsePacket.ResponseCode.fromCode((byte) in.readUint8());
		// A status byte that ResponseCode does not know is reported as OperationFailed rather than
		// null.
		status = code != null ? code : ResponsePacket.ResponseCode.OperationFailed;
		// A response that ends after the status reads as NONE; since only code 0 is listed, any
		// other error byte gives null.
		errorCode = in.remaining() > 0 ? UploadErrorCode.fromCode(in.readUint8()) : UploadErrorCode.NONE;
		// One shared byte fills at most one of three fields, chosen by op code; if the response
		// ends early it is -1, which makes itemType null.
		final int value = in.remaining() > 0 ? in.readUint8() : -1;
		itemType = opcode == UserDataControlPoint.OpCode.BEGIN_UPLOAD || opcode == UserDataControlPoint.OpCode.FINISH_UPLOAD
				? UserDataControlPoint.ItemType.fromCode(value) : null;
		sequenceNumber = opcode == UserDataControlPoint.OpCode.SEND_UPLOAD_CHUNK ? value : -1;
		progress = opcode == UserDataControlPoint.OpCode.REQUEST_UPLOAD_PROCESSING_STATUS ? value : -1;
	}

	public static byte[] beginUploadRequest(UserDataControlPoint.UploadItem item) {
		final ByteWriter out = new ByteWriter();
		out.writeUint8(UserDataControlPoint.OpCode.BEGIN_UPLOAD.code);
		out.writeUint8(item.getItemType().code);
		// Writes the full data length, not a chunk count.
		out.writeUint32(item.getData().length);
		return out.toByteArray();
	}

	public static byte[] uploadChunkRequest(int sequenceNumber, byte[] chunk) {
		final ByteWriter out = new ByteWriter();
		out.writeUint8(UserDataControlPoint.OpCode.SEND_UPLOAD_CHUNK.code);
		// Only the low 8 bits are sent, so chunk 256 goes out as index 0 and chunk 257 as 1.
		out.writeUint8(sequenceNumber & 0xFF);
		out.writeBytes(chunk);
		return out.toByteArray();
	}

	public static byte[] finishUploadRequest(UserDataControlPoint.UploadItem item) {
		return new byte[]{UserDataControlPoint.OpCode.FINISH_UPLOAD.code, (byte) item.getItemType().code};
	}

	public static byte[] cancelUploadRequest() {
		return new byte[]{UserDataControlPoint.OpCode.CANCEL_UPLOAD.code};
	}

	public static byte[] processingStatusRequest() {
		return new byte[]{UserDataControlPoint.OpCode.REQUEST_UPLOAD_PROCESSING_STATUS.code};
	}

	@Override
	public String toString() {
		return type + " [opcode=" + opcode + ", status=" + status + ", errorCode=" + errorCode + "]";
	}
}
