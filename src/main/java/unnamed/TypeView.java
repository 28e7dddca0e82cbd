package unnamed;

/**
 * The equipment type screen of the profile configurator, as TrainerBridge holds it.
 */
public interface TypeView {
}
