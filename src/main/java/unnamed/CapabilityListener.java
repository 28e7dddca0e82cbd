package unnamed;

/**
 * Marks a listener of a device capability.
 */
public interface CapabilityListener {
}
