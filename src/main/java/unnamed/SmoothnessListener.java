package unnamed;

/**
 * Running smoothness, derived from the motion and the running speed.
 */
public interface SmoothnessListener {

    interface SmoothnessEvent {
    }
}
