/*
 * Receives cadence and effort readings, such as those pushed by the camera host fragment.
 */
package unnamed;

public interface ReadingSink {
    void onCadence(float c);
    void onEffort(float e);
}
