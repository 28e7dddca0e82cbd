/*
 * Declares registration of listeners that receive each running smoothness event; SmoothnessEvent
 * has no members here.
 */
package unnamed;

/**
 * Running smoothness, derived from the motion and the running speed.
 */
public interface SmoothnessListener {

    interface SmoothnessEvent {
    }

    /** Told of each new positive smoothness. */
    interface RunSmoothnessListener {
        void onRunSmoothness(SmoothnessEvent event);
    }

    void addListener(RunSmoothnessListener listener);
}
