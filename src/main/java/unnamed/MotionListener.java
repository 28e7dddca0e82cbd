package unnamed;

/**
 * Running motion reported per step: the averaged motion on each axis.
 */
public interface MotionListener {

    interface RunMotionEvent {
        double getXAxis();

        double getYAxis();

        double getZAxis();

        Timestamp2 getTimestamp();
    }
}
