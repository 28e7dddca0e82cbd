/*
 * Callback interface with three outcome methods, one of which reports whether the session expired.
 */
package unnamed;

/**
 * LoginDialog's outcome: the web session is over (onResult, expired when a sign-in must follow),
 * a refresh should be tried (onFailure), or the user must be signed out (onClose).
 */
public interface AuthDialogListener {
    void onFailure();

    void onClose();

    void onResult(boolean expired);
}
