/*
 * Callback held in AppConfig.errorListener that reports a failure as either an exception or a text
 * message.
 */
package unnamed;

public interface ErrorCallback {
	void onException(Exception exception);
	void onMessage(String message);
}
