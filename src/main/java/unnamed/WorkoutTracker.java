/*
 * Tracks progress along a route from live samples. Each update stores the sample and advances
 * distance, either through SpeedModel or by copying it from the sample. It then uses three lookup
 * maps, keyed by rounded time and rounded distance, to pick the current marker, the reference
 * speeds and the progress percentage. The markers and samples arrays and the maps must be filled
 * before update is called. formatSpeed turns the latest sample into display text, as seconds per
 * 500 m for rowing machines.
 */
package unnamed;

import java.util.HashMap;

public class WorkoutTracker
{
    private static final String TAG = WorkoutTracker.class.getSimpleName();
    /**
     * Maps a time in milliseconds, rounded to roundingStep, to an index in markers.
     */
    HashMap<Long, Integer> indexByTime;
    private long timestamp;
    /**
     * Maps a rounded distance to the time in milliseconds that keys the other two maps.
     */
    HashMap<Integer, Long> timeByIndex;
    /**
     * Maps a time to an index in samples, whose slope gives a reference speed.
     */
    HashMap<Long, Integer> sampleIndexByTime;
    private long roundedTime;
    private long lastRoundedTime;
    public ProgressSample laps[];
    DataPoint samples[];
    DistanceData markers[];
    SpeedModel speedModel;
    int totalLength;
    public DistanceData currentMarker;
    public float showcaseSpeed;
    public float normalSpeed;
    /**
     * Starts at -1. With a speed model each update adds to it; otherwise it is copied from the
     * sample.
     */
    public float distance;
    float speed;
    int rawValue;
    public int progressPercent;
    DistanceData distanceMarker;
    DistanceData timeMarker;
    int distanceDelta;
    public LiveMetrics currentSample;
    private int elapsedMs;
    private long roundedElapsed;
    /**
     * The step used to round times, taken from the default engine type's period.
     */
    int roundingStep;
    private TrainingSession2 settings;

    public WorkoutTracker()
    {
        indexByTime = new HashMap<Long, Integer>();
        timestamp = 0L;
        timeByIndex = new HashMap<Integer, Long>();
        sampleIndexByTime = new HashMap<Long, Integer>();
        roundedTime = 0L;
        lastRoundedTime = 0L;
        speedModel = null;
        totalLength = 0;
        currentMarker = null;
        showcaseSpeed = 0.0F;
        normalSpeed = 0.0F;
        distance = -1F;
        speed = -1F;
        rawValue = -1;
        progressPercent = 0;
        distanceMarker = null;
        timeMarker = null;
        distanceDelta = 0;
        currentSample = null;
        elapsedMs = 0;
        roundedElapsed = 0L;
        roundingStep = TrainingController.EngineType.DEFAULT.periodMillis;
        settings = TrainingSession2.getInstance();
    }

    public final void update(LiveMetrics metrics, long ts, int elapsed, TrainingController.TrainingMode mode)
    {
        // A null sample leaves distance, speed and rawValue unchanged but still runs the lookups.
        currentSample = metrics;
        timestamp = ts;
        elapsedMs = elapsed;
        if(currentSample != null)
        {
            if(speedModel != null)
            {
                float base;
                // Showcase mode uses the speed looked up by time; other modes use the one looked
                // up by distance.
                if(mode == TrainingController.TrainingMode.SHOWCASE)
                    base = showcaseSpeed;
                else
                    base = normalSpeed;
                // The model runs when the slope is non-zero, or when both heartRate and gear are
                // at least 0. Its result is scaled by 3.6 and added to the sample's history.
                if(currentSample.slope != 0.0F || currentSample.heartRate >= 0 && currentSample.gear >= 0)
                {
                    short cadence = currentSample.gear;
                    double computedSpeed = speedModel.computeSpeed(base, cadence);
                    double kmh = computedSpeed * 3.6D;
                    currentSample.addHistorySample((float)kmh);
                }
                // Each call adds slope × 1000 / 3600, so a slope of 36 adds 10. The step is per
                // call, not per unit of elapsed time.
                distance += (1000F * currentSample.slope) / 3600F;
                (new StringBuilder("speed is ")).append(currentSample.slope).append(" new distance is ").append(distance);
            } else
            {
                distance = currentSample.cadence;
            }
            speed = currentSample.slope;
            rawValue = currentSample.gear;
        }
        roundedTime = timestamp;
        if(timestamp % (long)roundingStep != 0L)
            roundedTime = (long)(Math.round(timestamp / (long)roundingStep) * roundingStep);
        // The marker and showcase speed are looked up only when the rounded time changes.
        if(lastRoundedTime != roundedTime)
        {
            lastRoundedTime = roundedTime;
            if(indexByTime.containsKey(Long.valueOf(roundedTime)))
            {
                Integer objSampleIdx = (Integer)indexByTime.get(Long.valueOf(roundedTime));
                if(objSampleIdx != null)
                    currentMarker = markers[objSampleIdx.intValue()];
            }
            if(sampleIndexByTime.containsKey(Long.valueOf(roundedTime)))
            {
                Integer objMissionMarkerIdx = (Integer)sampleIndexByTime.get(Long.valueOf(roundedTime));
                if(objMissionMarkerIdx != null)
                    showcaseSpeed = samples[objMissionMarkerIdx.intValue()].slope;
            }
        }
        // Distance is rounded to the nearest whole number for the lookup. A hit sets normalSpeed,
        // distanceMarker and progressPercent.
        if(timeByIndex.containsKey(Integer.valueOf(Math.round(distance))))
        {
            long ms = ((Long)timeByIndex.get(Integer.valueOf(Math.round(distance)))).longValue();
            if(sampleIndexByTime.containsKey(Long.valueOf(ms)))
                normalSpeed = samples[((Integer)sampleIndexByTime.get(Long.valueOf(ms))).intValue()].slope;
            if(indexByTime.containsKey(Long.valueOf(ms)))
                distanceMarker = markers[((Integer)indexByTime.get(Long.valueOf(ms))).intValue()];
            // Uses integer arithmetic: 250 of a totalLength of 1000 gives 25. A totalLength of 0
            // throws ArithmeticException.
            progressPercent = Math.round(distance) * 100 / totalLength;
        }
        // The result is positive when the rounded distance exceeds the marker's distance.
        if(currentMarker != null)
            distanceDelta = Math.round(distance) - currentMarker.distance;
        roundedElapsed = elapsedMs;
        // Elapsed time is rounded down in the same way to find the time marker.
        if(elapsedMs % roundingStep != 0)
            roundedElapsed = (long)(Math.round(elapsedMs / roundingStep) * roundingStep);
        if(indexByTime.containsKey(Long.valueOf(roundedElapsed)))
            timeMarker = markers[((Integer)indexByTime.get(Long.valueOf(roundedElapsed))).intValue()];
    }

    /**
     * Needs currentSample to be set. The equipment type comes from the session's primary status.
     */
    public final String formatSpeed()
    {
        Trainer.EquipmentType equipmentType;
        equipmentType = null;
        equipmentType = settings.getPrimaryStatus();

        String formattedSpeed;

        if(equipmentType != null)
            switch(equipmentType)
            {
            case TYPE_ROWING_MACHINE:
                LiveMetrics samplesPerMinute = currentSample;
                float speedKmh = 0.0F;
                // Averages the history, multiplies by 5/18, and divides 500 by the result.
                // Example: an average of 18 gives 5 and then 100 seconds. An empty history yields
                // NaN, which the long cast turns into 0.
                for(int i = 0; i < samplesPerMinute.history.size(); i++)
                    speedKmh += ((Float)samplesPerMinute.history.get(i)).floatValue();

                speedKmh /= samplesPerMinute.history.size();
                float speedMps = (float)((speedKmh * 5.0D) / 18.0D);
                float secondsPer500m = (float)((double)(float)((double)500F / (double)speedMps) * 1.0D);
                formattedSpeed = AppUtils.formatMinutesSeconds((long)secondsPer500m, ":");
                break;

            default:
                formattedSpeed = AppUtils.formatDecimal(currentSample.slope);
                break;
            }
        else
            formattedSpeed = AppUtils.formatDecimal(currentSample.slope);
        return formattedSpeed;
    }

    public final long getElapsedSeconds()
    {
        // Integer division truncates, so 1999 ms gives 1.
        return elapsedMs / 1000;
    }

    public final boolean hasSpeedModel()
    {
        return speedModel != null;
    }

    public final ProgressSample getSample(int idx)
    {
        // Out-of-range indices return null instead of throwing.
        if(idx >= 0 && idx < laps.length)
            return laps[idx];
        else
            return null;
    }
}
