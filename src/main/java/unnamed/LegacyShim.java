package unnamed;

/**
 * Delegate below API 19, where no platform transition exists.
 */
class LegacyShim extends TransitionDelegate {
}
