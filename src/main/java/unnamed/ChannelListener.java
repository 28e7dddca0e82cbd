/*
 * Callbacks for a channel's open, text message, binary data and close events.
 */
package unnamed;

public interface ChannelListener {
    void onOpen();
    void onMessage(String message);
    void onData(byte[] data, int dataLength);
    void onClose();
}
