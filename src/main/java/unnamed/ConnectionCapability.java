package unnamed;

/**
 * A device that reports the state of its link (ConnectionHelper).
 */
public interface ConnectionCapability extends Capability {
}
