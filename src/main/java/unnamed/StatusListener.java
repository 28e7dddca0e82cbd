/*
 * Declares two callbacks; nothing in the interface itself enforces their order.
 */
package unnamed;

/**
 * Progress messages of a long task, then its end.
 */
public interface StatusListener {
    void onMessage(String message);

    void onDone();
}
