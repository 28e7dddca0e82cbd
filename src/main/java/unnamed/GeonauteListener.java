/*
 * Two sign-in outcomes: a token on success, nothing on failure.
 */
package unnamed;

/**
 * Told on GeonauteSession's thread whether the partner sign-in gave an app access token.
 */
public interface GeonauteListener {
    void onAuthCodeReceived(String accessToken);

    void onAuthFailed();
}
