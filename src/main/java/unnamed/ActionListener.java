package unnamed;

/**
 * Listener with no callbacks; TrainingLogFragment keeps one instance.
 */
public interface ActionListener {
}
