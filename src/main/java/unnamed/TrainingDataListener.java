/*
 * Receives a training video's parsed coordinates, sections and steps with three distance lookup
 * maps, or failure.
 */
package unnamed;

import java.util.HashMap;

public interface TrainingDataListener {
    void onTrainingDataLoaded(DistanceData[] coordinates, DataPoint[] sections, ProgressSample[] steps,
            HashMap<Integer, Long> distanceByIndex, HashMap<Long, Integer> coordinateIndexByDistance,
            HashMap<Long, Integer> sectionIndexByDistance);

    void onTrainingDataFailed();
}
