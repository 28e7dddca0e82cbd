/*
 * Downloads coordinate, section and step data for one video from training/getData and parses it
 * into arrays. It then builds lookup maps between snapped distances and array indices.
 * loadTrainingData fills the fields on the worker thread and calls buildIndexes only after all
 * three arrays have parsed. onPostExecute then passes the fields to the listener, or signals
 * failure when the response was null or a field was missing.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TrainingDataTask extends AsyncTask
{

    private TrainingDataListener listener = null;

    private ApiClient apiClient = null;

    private String videoId = null;

    /**
     * Exclusive upper bound of the distance grid that the gap-filling pass walks in steps of
     * precision.
     */
    private int distance = 0;

    /**
     * Highest index, inclusive, up to which distanceByIndex is filled.
     */
    private int lastIndex = 0;

    private DistanceData[] coordinates = null;

    private DataPoint[] sections = null;

    private ProgressSample[] steps;

    private HashMap<Long, Integer> coordinateIndexByDistance = new HashMap<>();

    private HashMap<Integer, Long> distanceByIndex = new HashMap<>();

    private HashMap<Long, Integer> sectionIndexByDistance = new HashMap<>();

    /**
     * Grid spacing used for snapping; the gap-filling loop advances by it, so it must be positive
     * for that loop to end when distance is above 0.
     */
    private int precision;

    public TrainingDataTask (TrainingDataListener listener, ApiClient apiClient, String videoId, int distance,
            int lastIndex, int precision)
    {
        this.listener = listener;
        this.apiClient = apiClient;
        this.videoId = videoId;
        this.distance = distance;
        this.lastIndex = lastIndex;
        this.precision = precision;
    }

    @Override
    protected final Object doInBackground(final Object... unused)
    {
        return loadTrainingData();
    }

    @Override
    protected final void onPostExecute(final Object oResult) {

        // loadTrainingData returns a non-null Boolean on every path, so this cast and unboxing do
        // not fail.
        boolean success = (Boolean) oResult;
        if (success) {
            listener.onTrainingDataLoaded(coordinates, sections, steps, distanceByIndex, coordinateIndexByDistance,
                    sectionIndexByDistance);
        }
        else {
            listener.onTrainingDataFailed();
        }

    }

    private Boolean loadTrainingData()
    {
        boolean success = true;

        final List nvps = new ArrayList(2);
        nvps.add(new BasicNameValuePair("category", "coordinate|section|step"));
        nvps.add(new BasicNameValuePair("returnObjectIsResponse", "1"));
        nvps.add(new BasicNameValuePair("videoId", videoId));

        final JSONObject oResponse = (JSONObject) apiClient.request("training/getData", nvps, null);

        if (oResponse != null) {
            try {

                final JSONArray oCoordinates = oResponse.getJSONArray("coordinates");
                // Each array is sized from the JSON length and filled by index; a missing key
                // throws and leaves the later arrays unset.
                coordinates = new DistanceData[oCoordinates.length()];
                for (int i = 0; i < oCoordinates.length(); i++) {

                    final JSONObject oCoordinate = oCoordinates.getJSONObject(i);
                    // position is the value buildIndexes scales by 1000, and distance becomes the
                    // key of distanceByIndex.
                    final DistanceData coordinate = new DistanceData(oCoordinate.getInt("distance"),
                            (float) oCoordinate.getDouble("elevationGoogle"), (float) oCoordinate.getDouble("lat"),
                            (float) oCoordinate.getDouble("lng"), (float) oCoordinate.getDouble("position"),
                            oCoordinate.getInt("speed"));

                    coordinates[i] = coordinate;
                }

                final JSONArray oSections = oResponse.getJSONArray("sections");
                sections = new DataPoint[oSections.length()];
                for (int i = 0; i < oSections.length(); i++) {

                    final JSONObject oSection = oSections.getJSONObject(i);
                    final DataPoint section = new DataPoint(oSection.getInt("distance"),
                            (float) oSection.getDouble("elevation"), (float) oSection.getDouble("position"),
                            (float) oSection.getDouble("slope"));

                    sections[i] = section;
                }

                final JSONArray oSteps = oResponse.getJSONArray("steps");
                new StringBuilder("steps ").append(oSteps.toString());
                steps = new ProgressSample[oSteps.length()];
                for (int i = 0; i < oSteps.length(); i++) {

                    final JSONObject oStep = oSteps.getJSONObject(i);
                    final ProgressSample step = new ProgressSample(oStep.getInt("index"),
                            (float) oStep.getDouble("bonus"), (float) oStep.getDouble("position"),
                            (float) oStep.getDouble("avgPower"), oStep.getInt("workoutLoad"));

                    steps[i] = step;
                }

                new StringBuilder("steps: ").append(steps.length);
                buildIndexes();

            }
            catch (final JSONException e) {

                e.printStackTrace();
                // Arrays parsed before the failure stay assigned, but the listener never sees them
                // because only the failure callback follows.
                success = false;

            }

        }
        else {
            success = false;
        }

        return success;
    }

    /**
     * Maps snapped distances to coordinate and section indices, and coordinate distance values to
     * snapped distances. It then carries the last known entry forward over the gaps.
     */
    private void buildIndexes()
    {
        Integer currentCoordinateIndex = null;
        Integer currentSectionIndex = null;
        Long currentDistance = null;

        float position;
        long distanceMs;
        int indexAsDistance;
        for (int i = 0; i < coordinates.length; i++) {

            DistanceData data = coordinates[i];

            // snap the position to a multiple of precision
            position = data.position * 1000.0f;
            distanceMs = (long) position;
            // Example with precision 100: a position of 1.5 gives 1500, an exact multiple, which
            // is kept; about 1.53 gives about 1530, and round(15.3) times 100 yields 1500.
            if (position % precision != 0.0f) {
                distanceMs = Math.round(position / precision) * precision;
            }
            // A later coordinate snapping to the same distance replaces the earlier index, so the
            // last one wins.
            coordinateIndexByDistance.put(distanceMs, i);

            indexAsDistance = data.distance;
            // Here the first coordinate with a given distance value wins, the opposite of the map
            // above.
            if (! distanceByIndex.containsKey(indexAsDistance)) {
                distanceByIndex.put(new Integer(indexAsDistance), distanceMs);
            }
        }
        for (int i = 0; i < sections.length; i++) {

            DataPoint data = sections[i];

            // compute distance
            position = data.position * 1000.0f;
            distanceMs = (long) position;
            if (position % precision != 0.0f) {
                distanceMs = Math.round(position / precision) * precision;
            }
            sectionIndexByDistance.put(distanceMs, i);
        }

        // fill the gaps with the last known index
        for (long d = 0; d < distance; d += precision) {

            // d is a long, so it boxes to Long and matches the map keys; an int counter would box
            // to Integer and never match.
            if (coordinateIndexByDistance.containsKey(d)) {
                currentCoordinateIndex = coordinateIndexByDistance.get(d);
            }
            else {
                // Grid steps before the first known index stay absent. Example with precision 10,
                // distance 50, and indices 0 at 0 and 1 at 30: steps 10 and 20 get 0, and step 40
                // gets 1.
                if (currentCoordinateIndex != null) {
                    coordinateIndexByDistance.put(d, currentCoordinateIndex);
                }
            }

            if (sectionIndexByDistance.containsKey(d)) {
                currentSectionIndex = sectionIndexByDistance.get(d);
            }
            else {
                if (currentSectionIndex != null) {
                    sectionIndexByDistance.put(d, currentSectionIndex);
                }
            }
        }

        // Same carry-forward over indices 0 through lastIndex, filling each gap with the last
        // snapped distance present.
        for (int index = 0; index <= lastIndex; index++) {

            if (distanceByIndex.containsKey(index)) {
                currentDistance = distanceByIndex.get(index);
            }
            else {
                if (currentDistance != null) {
                    distanceByIndex.put(index, currentDistance);
                }
            }
        }
    }

}
