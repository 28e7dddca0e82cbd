package unnamed;

/**
 * Callback interface that receives the messages decoded by KettlerProtocol.
 */
public interface ProtocolListener {
    /**
     * This is called whenever a message with a known parameter and action is received.
     *
     * @param parameter Parameter the message is meant for
     * @param action    Action the message contains
     * @param value     Byte-Array of the message value
     */
    void onMessage(KettlerProtocol.Parameter parameter, KettlerProtocol.Action action, byte[] value);
}
