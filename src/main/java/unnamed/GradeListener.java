/*
 * Capability that pushes each timestamped GradeData reading to every GradeDataListener registered
 * through addListener.
 */
package unnamed;

/**
 * Grade from a fitness machine's measurements.
 */
public interface GradeListener extends Capability {

    /** One grade reading. */
    interface GradeData {
        Timestamp2 getTimestamp();
    }

    /** Told of each new grade reading. */
    interface GradeDataListener {
        void onGradeData(GradeData data);
    }

    void addListener(GradeDataListener listener);
}
