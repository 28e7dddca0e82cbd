/*
 * Declares the GPS capability's callback: listeners receive each accepted sample, and a separate
 * notice when accuracy is lost.
 */
package unnamed;

/**
 * The GPS capability: accepted fixes and the loss of accuracy, reported to its listeners.
 */
public interface DataListener {

    /**
     * One accepted GPS sample.
     */
    interface DataCallback {
    }

    interface Listener {
        void onGpsData(DataCallback data);

        void onGpsAccuracyLost();
    }

    void addListener(Listener listener);
}
