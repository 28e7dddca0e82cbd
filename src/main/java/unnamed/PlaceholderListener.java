package unnamed;

/**
 * Listener with no callbacks; MainActivity keeps one instance.
 */
public interface PlaceholderListener {
}
