/*
 * Parses an upload event whose payload layout depends on the op code passed in: an error byte, two
 * processed counts, or one progress byte. Fields that the op code does not carry keep -1, or null
 * for the error code.
 */
package unnamed;

public final class GcUdcpeItemUploadPacket extends GcUdcpePacket {

	public final UploadOpCode opCode;

	private final UploadError.UploadErrorCode errorCode;
	private final int processedItemCount;
	private final int processedIssueCount;

	public final int progress;

	/**
	 * Constructor
	 */
	public GcUdcpeItemUploadPacket(ByteReader in, UploadOpCode opCode)
			throws PacketException {
		super(PacketType.GCUDCPE_ItemUploadPacket);

		this.opCode = opCode;

		int _progress = -1;
		UploadError.UploadErrorCode _errorCode = null;
		int _processedItemCount = -1;
		int _processedIssueCount = -1;

		// Two kinds of input are rejected with PacketException: op codes that carry no item-upload
		// payload, and an error byte with no matching UploadErrorCode.
		switch (this.opCode) {
		case UPLOAD_ERROR:
			int errorCodeVal = in.readUint8();
			_errorCode = UploadError.UploadErrorCode.fromCode(errorCodeVal);
			if (_errorCode == null) {
				throw new PacketException(
						"GCUDCPE_ItemUploadPacket invalid GCUDCP_UploadErrorCode "
								+ errorCodeVal);
			}
			break;
		case UPLOAD_PROCESSING_FINISHED:
			_processedItemCount = in.readUint8();
			_processedIssueCount = in.readUint8();
			break;
		case UPLOAD_ITEM_PROCESSING_PROGRESS:
			_progress = in.readUint8();
			break;
		case USER_INFO_IN_EFFECT_EVENT:
		case NONE:
		case UPLOAD_ISSUE_FETCHED:
		case UPLOAD_ISSUE_FETCHING_COMPLETE:
			throw new PacketException(
					"GCUDCPE_ItemUploadPacket unexpected opCode " + this.opCode);
		default:
			break;
		}

		this.errorCode = _errorCode;
		this.processedItemCount = _processedItemCount;
		this.processedIssueCount = _processedIssueCount;
		this.progress = _progress;
	}

}
