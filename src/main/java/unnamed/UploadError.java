package unnamed;

/**
 * Outcome of a user data upload on GymConnect equipment.
 */
public final class UploadError {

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
}
