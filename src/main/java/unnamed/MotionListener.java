/*
 * Source of running motion that hands each registered RunMotionListener one event per step, with
 * three axis averages and the step's timestamp.
 */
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

    /** Told of the motion of each new step. */
    interface RunMotionListener {
        void onRunMotion(RunMotionEvent event);
    }

    void addListener(RunMotionListener listener);
}
