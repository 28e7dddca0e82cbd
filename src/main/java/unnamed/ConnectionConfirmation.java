package unnamed;

/**
 * Confirmation of an app's connection by the device (Wahoo connection control point).
 */
public interface ConnectionConfirmation {

    enum ConfirmationMode {
        ADMIN(1);

        final byte code;

        ConfirmationMode(int code) {
            this.code = (byte) code;
        }
    }
}
