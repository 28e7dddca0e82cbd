/*
 * Capability that registers crank listeners and gives the latest power reading on demand.
 */
package unnamed;

/**
 * The power a power meter or trainer measures.
 */
public interface PowerCapability extends Capability {

    void addCrankListener(PowerListener listener);

    PowerData2 getLatestPowerData();
}
