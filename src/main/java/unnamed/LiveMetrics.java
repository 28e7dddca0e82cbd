/*
 * Holds one process-wide set of live workout values behind a lazily created singleton, with -1
 * marking a value that is not yet known. Callers set the three lock flags to decide which fields
 * primary samples may overwrite.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current values of the workout session data.
 */
public final class LiveMetrics {

    short speedKmh = -1;
    public int cadence = -1;
    float distance = -1;
    public int power = -1;
    public int heartRate = -1;
    public float slope = -1;
    public short gear = -1;
    boolean speedLocked = false;
    boolean cadenceLocked = false;
    boolean powerLocked = false;
    public List<Float> history = new ArrayList<>();
    private final int historySize = 5;

    private static LiveMetrics instance = null;

    public static LiveMetrics getInstance() {
        if (instance == null) {
            instance = new LiveMetrics();
        }
        return instance;
    }

    private LiveMetrics() {
        speedKmh = -1;
        cadence = -1;
        distance = -1;
        power = -1;
        heartRate = -1;
        slope = -1;
        gear = -1;
        if (history.size() > historySize) {
            history.remove(0);
        }
        history.add((float)-1);
    }

    /**
     * Also stores the value as slope. The removal runs only when the size is above five, so the
     * list settles at six entries: at six, one entry is dropped and one is added.
     */
    public final void addHistorySample(float value) {
        slope = value;
        if (history.size() > historySize) {
            history.remove(0);
        }
        history.add(value);
    }
}
