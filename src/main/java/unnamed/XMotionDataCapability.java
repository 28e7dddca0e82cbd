package unnamed;

/**
 * Motion totals of a device counting exercise repetitions.
 */
public interface XMotionDataCapability {
}
