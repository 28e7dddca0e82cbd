/*
 * Base class for upload-related packets. It holds the op code table that subclasses, such as the
 * item upload packet, use to choose how to parse.
 */
package unnamed;

import android.util.SparseArray;

public class GcUdcpePacket extends Packet {

	protected GcUdcpePacket(PacketType type) {
		super(type);
	}


	/**
	 * Op codes of upload related messages.
	 */
	public static enum UploadOpCode {
		NONE(0),
		USER_INFO_IN_EFFECT_EVENT(1),
		UPLOAD_ERROR(11),
		UPLOAD_PROCESSING_FINISHED(12),
		UPLOAD_ITEM_PROCESSING_PROGRESS(13),
		UPLOAD_ISSUE_FETCHED(41),
		UPLOAD_ISSUE_FETCHING_COMPLETE(42);

		private static final SparseArray<UploadOpCode> BY_CODE = new SparseArray<UploadOpCode>();

		private final int code;

		UploadOpCode(int code) {
			this.code = code;
		}

		/**
		 * Returns null for codes not listed, e.g. 2. The map is filled by the static block below,
		 * which relies on BY_CODE being declared first.
		 */
		public static UploadOpCode fromCode(int code) {
			return BY_CODE.get(code);
		}

		static {
			for (UploadOpCode type : values()) {
				BY_CODE.put(type.code, type);
			}
		}

	}

}
