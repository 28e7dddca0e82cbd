/*
 * Callbacks for connect results and OAuth code fetch results.
 */
package unnamed;

public interface UserListener {
    public void onConnected(boolean propose);
    public void onConnectFailed();

    void onOauthCodeFailed();

    void onOauthCodeReceived(String oauthCode);
}
