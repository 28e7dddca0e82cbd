/*
 * Declares how an app learns whether the device confirmed its connection: listeners get the state,
 * and an error when it failed. requestReconfirmation asks again and reports, as a boolean, whether
 * the request was made.
 */
package unnamed;

/**
 * Confirmation of an app's connection by the device (Wahoo connection control point).
 */
public interface ConnectionConfirmation {

    void addListener(ConfirmationListener listener);

    boolean requestReconfirmation();

    interface ConfirmationListener {
        void onConfirmationStateChanged(ConfirmationState state, ConfirmationFailure error);
    }

    enum ConfirmationState {
        READY, WAITING_SETUP, WAITING_USER_CONFIRMATION, ACCEPTED, REJECTED, FAILED
    }

    enum ConfirmationFailure {
        TIMEOUT, DEVICE_ERROR, CONNECTION_ID_MISMATCH
    }

    enum ConfirmationMode {
        ADMIN(1);

        final byte code;

        ConfirmationMode(int code) {
            // Narrowed to a byte for sending, so ADMIN goes out as 1.
            this.code = (byte) code;
        }
    }
}
