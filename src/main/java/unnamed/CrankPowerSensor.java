package unnamed;

/**
 * A crank power meter whose crank length can be read and set.
 */
public interface CrankPowerSensor extends Capability {
}
