/*
 * A single lazily made instance holding one growing string.
 */
package unnamed;

/**
 * Process-wide text of the sync log; its text goes with an error report and is then emptied.
 */
public final class LogBuffer {
    private static LogBuffer instance;

    public String buffer = "";

    private LogBuffer() {
    }

    public static synchronized LogBuffer getInstance() {
        // Created on first use under the class lock, so only one instance exists.
        if (instance == null) {
            instance = new LogBuffer();
        }
        return instance;
    }

    public final synchronized void append(String text) {
        buffer += text;
    }
}
