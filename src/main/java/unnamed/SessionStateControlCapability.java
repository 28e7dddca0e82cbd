package unnamed;

/**
 * Control of a sensor's measuring session (set time, start, stop, lap).
 */
public interface SessionStateControlCapability extends Capability {
}
