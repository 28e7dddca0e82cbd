/*
 * Holds a user's video search filter, saves it to shared preferences and turns it into HTTP
 * name/value parameters. Each filter is a centre value where 0 means off, with duration kept in
 * seconds and distance in metres. toParams sends a range around each active centre, taken from the
 * getMin/getMax pairs, which clamp at 0 below and at a per-filter limit above. toParams calls save
 * first, so building a request also persists the current values, and countFilters decides whether
 * the range block runs at all.
 */
package unnamed;

import android.app.Activity;
import android.content.SharedPreferences;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class VideoFilter {

    /**
     * Sort flags; save stores them but toParams never reads them.
     */
    public boolean mostRecent;
    public boolean mostPopular;
    public boolean mostViewed;
    /**
     * hdQuality and approved start on; turning hdQuality off counts as a filter in countFilters.
     */
    boolean hdQuality = true;
    boolean camera;
    boolean smartphone;
    boolean approved = true;
    boolean stravaSegments;
    /**
     * Filled only by the setMin/setMax methods and read only by toString; toParams derives its
     * ranges from duration and distance through the getters instead.
     */
    private int minDuration = 0;
    private int maxDuration = 300;
    private int minDistance = 0;
    private int maxDistance = 300;
    int minSpeed = 0;
    int maxSpeed = 300;
    int minSlope = 0;
    int maxSlope = 8;
    int minKinos = 0;
    int maxKinos = 5000;
    private int minAvgPowerSetting = 0;
    private int maxAvgPowerSetting = 5000;
    private int minWorkoutLoadSetting = 0;
    private int maxWorkoutLoadSetting = 800;
    private int minClimbCategorySetting = 0;
    private int maxClimbCategorySetting = 5;

    /**
     * Centre values for each filter, where 0 leaves that filter off. climbCategoryHigh starts at 5
     * so that the default range 0 to 5 counts as no climb filter.
     */
    int duration = 00;
    int distance = 000;
    int speed = 000;
    int slope = 000;
    int slopeMeters = 000;
    int workoutLoad = 000;
    int avgPower = 000;
    int climbCategoryLow = 000;
    int climbCategoryHigh = 5;
    int sectionEdited = 000;

    /**
     * Unit factors: the setters take minutes and kilometres and store seconds and metres.
     */
    int secondsPerMinute = 60;
    int metersPerKm = 1000;

    /**
     * Upper clamps for the getMax methods; the duration and distance limits are in minutes and
     * kilometres and are multiplied back to seconds and metres when used.
     */
    int maxDurationLimit = 300;
    int maxDistanceLimit = 300;
    int maxSpeedLimit = 300;
    int maxSlopeLimit = 8;
    int maxSlopeMetersLimit = 5000;
    int maxWorkoutLoadLimit = 5000;
    int maxAvgPowerLimit = 800;
    int climbCategoryLimit = 5;

    /**
     * Name of the shared-preferences file that save writes to, opened through activity.
     */
    String prefsName = "";
    /**
     * The list page the filters apply to, 1 for the first.
     */
    int page = 1;
    android.app.Activity activity;

    public VideoFilter(android.app.Activity a_activity, String prefs) {
        prefsName = prefs;
        activity = a_activity;
    }

    /**
     * Writes the flags and centre values but not the min/max fields; commit writes synchronously
     * and blocks until the write is done.
     */
    public final void save() {
        SharedPreferences pref = activity.getSharedPreferences(prefsName, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("MostRecent", mostRecent);
        editor.putBoolean("MostPopular", mostPopular);
        editor.putBoolean("MostViewed", mostViewed);

        editor.putBoolean("hdQuality", hdQuality);
        editor.putBoolean("Camera", camera);
        editor.putBoolean("Smartphone", smartphone);
        editor.putBoolean("approved", approved);
        editor.putBoolean("includStravaSegments", stravaSegments);

        editor.putInt("Duration", duration);
        editor.putInt("Distance", distance);
        editor.putInt("Speed", speed);
        editor.putInt("Slope", slope);
        editor.putInt("SlopeMeters", slopeMeters);
        editor.putInt("Kinos", workoutLoad);
        editor.putInt("AvgWatts", avgPower);
        editor.putInt("climbCategoryLow", climbCategoryLow);
        editor.putInt("climbCategoryHigh", climbCategoryHigh);

        editor.commit();
    }

    /**
     * Appends to the caller's list and returns that same list, so calling twice on one list
     * duplicates its entries.
     */
    public final List<NameValuePair> toParams(List<NameValuePair> params) {
        save();

        // These three parameters are sent whatever countFilters returns.
        if (approved) {
            params.add(new BasicNameValuePair("sectionEdited", "1"));
        }

        if (stravaSegments) {
            params.add(new BasicNameValuePair("includeStrava", "1"));
        }

        if (hdQuality) {
            params.add(new BasicNameValuePair("hd", "1"));
        }

        // Example: with hdQuality off and nothing else set, the count is 1, so this block runs but
        // adds nothing.
        if (countFilters() > 0) {

            // converting values
            if (smartphone != camera) {
                if (camera) {
                    params.add(new BasicNameValuePair("source", "camera"));
                }
                if (smartphone) {
                    params.add(new BasicNameValuePair("source", "smartphone"));
                }
            }
            if (duration != 0) {
                params.add(new BasicNameValuePair("minDuration", Integer.toString(getMinDuration())));
                params.add(new BasicNameValuePair("maxDuration", Integer.toString(getMaxDuration())));
            }
            if (distance != 0) {
                params.add(new BasicNameValuePair("minLength", Integer.toString(getMinDistance())));
                params.add(new BasicNameValuePair("maxLength", Integer.toString(getMaxDistance())));
            }
            if (speed != 0) {
                params.add(new BasicNameValuePair("minAvgSpeed", Integer.toString(getMinSpeed())));
                params.add(new BasicNameValuePair("maxAvgSpeed", Integer.toString(getMaxSpeed())));
            }
            if (slope != 0) {
                params.add(new BasicNameValuePair("minAvgPositiveSlope", Integer.toString(getMinSlope())));
                params.add(new BasicNameValuePair("maxAvgPositiveSlope", Integer.toString(getMaxSlope())));
            }
            if (slopeMeters != 0) {
                params.add(new BasicNameValuePair("minPositiveSlope", Integer.toString(getMinSlopeMeters())));
                params.add(new BasicNameValuePair("maxPositiveSlope", Integer.toString(getMaxSlopeMeters())));
                // Sends the field's value here; when approved is set, sectionEdited has already
                // been sent as "1" above.
                if (!approved) {
                    params.add(new BasicNameValuePair("sectionEdited", Integer.toString(sectionEdited)));
                }
            }
            if (workoutLoad != 0) {
                params.add(new BasicNameValuePair("minWorkoutLoad",
                        Integer.toString(getMinWorkoutLoad())));
                params.add(new BasicNameValuePair("maxWorkoutLoad",
                        Integer.toString(getMaxWorkoutLoad())));
            }
            if (avgPower != 0) {
                params.add(new BasicNameValuePair("minAvgPower", Integer.toString(getMinAvgPower())));
                params.add(new BasicNameValuePair("maxAvgPower", Integer.toString(getMaxAvgPower())));
            }
            // Example: low 1 and high 3 build "1|2|3|", then the trailing bar is dropped to give
            // "1|2|3". The trim needs at least one level, so climbCategoryLow must not exceed
            // climbCategoryHigh.
            if (climbCategoryLow > 0 || climbCategoryHigh < 5) {
                String climbLevels = "";
                for (int level = climbCategoryLow; level <= climbCategoryHigh; ++level) {
                    climbLevels += level + "|";
                }
                climbLevels = climbLevels.substring(0, climbLevels.length() - 1);
                params.add(new BasicNameValuePair("climbCategories", climbLevels));
            }
        }

        return params;
    }

    /**
     * Each active filter adds one. approved and stravaSegments are never counted, and hdQuality
     * counts only when it is off.
     */
    public final int countFilters() {
        int numFilters = 0;

        if (camera != smartphone) {
            numFilters++;
        }
        if (!hdQuality) {
            numFilters++;
        }
        if (distance != 0) {
            numFilters++;
        }
        if (duration != 0) {
            numFilters++;
        }
        if (speed != 0) {
            numFilters++;
        }
        if (slope != 0) {
            numFilters++;
        }
        if (slopeMeters != 0) {
            numFilters++;
        }
        if (workoutLoad != 0) {
            numFilters++;
        }
        if (avgPower != 0) {
            numFilters++;
        }
        if (climbCategoryLow > 0 || climbCategoryHigh < 5) {
            numFilters++;
        }
        return numFilters;
    }

    /**
     * Takes minutes and stores seconds, so 10 becomes 600.
     */
    public final void setMinDuration(int min) {
        minDuration = secondsPerMinute * min;
    }

    public final void setMaxDuration(int max) {
        maxDuration = secondsPerMinute * max;
    }

    /**
     * Takes kilometres and stores metres, so 5 becomes 5000.
     */
    public final void setMinDistance(int min) {
        minDistance = metersPerKm * min;
    }

    public final void setMaxDistance(int max) {
        maxDistance = metersPerKm * max;
    }

    /**
     * Prints the stored min/max fields, not the ranges that toParams sends.
     */
    @Override
    public final String toString() {
        String output =
                "mostrecent : " + mostRecent + "\n"
                        + "mostpopular : " + mostPopular + "\n"
                        + "mostviewed : " + mostViewed + "\n"
                        + "hdquality : " + hdQuality + "\n"
                        + "camera : " + camera + "\n"
                        + "smartphone : " + smartphone + "\n"
                        + "approved : " + approved + "\n"
                        + "minduration : " + minDuration + "\n"
                        + "maxduration : " + maxDuration + "\n"
                        + "mindistance : " + minDistance + "\n"
                        + "maxdistance : " + maxDistance + "\n"
                        + "minspeed : " + minSpeed + "\n"
                        + "maxspeed : " + maxSpeed + "\n"
                        + "minslope : " + minSlope + "\n"
                        + "maxslope : " + maxSlope;
        return output;
    }

    /**
     * Five minutes either side of duration, in seconds: 1200 gives 20 - 5 = 15 > 0, so 900. The
     * test uses whole minutes, so 330 gives 5 - 5 = 0 and the minimum is 0 rather than 30.
     */
    public final int getMinDuration() {
        return duration / secondsPerMinute - 5 > 0 ? duration - secondsPerMinute * 5 : 0;
    }

    /**
     * Example: 1200 gives 25 < 300, so 1500; 17880 (298 minutes) gives 303, so the cap of 300 * 60
     * = 18000 applies.
     */
    public final int getMaxDuration() {
        return duration / secondsPerMinute + 5 < maxDurationLimit
                ? duration + secondsPerMinute * 5
                : maxDurationLimit * secondsPerMinute;
    }

    /**
     * Takes minutes, so 20 becomes 1200 seconds.
     */
    public final void setDuration(int dur) {
        duration = secondsPerMinute * dur;
    }

    /**
     * Five kilometres either side, in metres: 12000 gives 7 > 0, so 7000, while 3000 gives 0.
     */
    public final int getMinDistance() {
        return distance / metersPerKm - 5 > 0 ? distance - metersPerKm * 5 : 0;
    }

    /**
     * Example: 12000 gives 17 < 300, so 17000; from 295 km upward the cap of 300000 metres
     * applies.
     */
    public final int getMaxDistance() {
        return distance / metersPerKm + 5 < maxDistanceLimit
                ? distance + metersPerKm * 5
                : maxDistanceLimit * metersPerKm;
    }

    /**
     * Takes kilometres and stores metres, so 12 becomes 12000.
     */
    public final void setDistance(int dist) {
        distance = metersPerKm * dist;
    }

    /**
     * Speed window is 5 either side: 20 gives 15 to 25, and 3 gives 0 to 8.
     */
    public final int getMinSpeed() {
        return speed - 5 > 0 ? speed - 5 : 0;
    }

    /**
     * Capped at maxSpeedLimit, so 298 gives 300.
     */
    public final int getMaxSpeed() {
        return speed + 5 < maxSpeedLimit ? speed + 5 : maxSpeedLimit;
    }

    /**
     * Slope window is 1 either side within 0 to 8, so 8 gives 7 to 8.
     */
    public final int getMinSlope() {
        return slope - 1 > 0 ? slope - 1 : 0;
    }

    public final int getMaxSlope() {
        return slope + 1 < maxSlopeLimit ? slope + 1 : maxSlopeLimit;
    }

    /**
     * Window is 50 either side capped at 5000, so 30 gives 0 to 80.
     */
    public final int getMinSlopeMeters() {
        return slopeMeters - 50 > 0 ? slopeMeters - 50 : 0;
    }

    public final int getMaxSlopeMeters() {
        return slopeMeters + 50 < maxSlopeMetersLimit ? slopeMeters + 50 : maxSlopeMetersLimit;
    }

    /**
     * Window is 100 either side capped at maxWorkoutLoadLimit of 5000, so 50 gives 0 to 150.
     */
    public final int getMinWorkoutLoad() {
        return workoutLoad - 100 > 0 ? workoutLoad - 100 : 0;
    }

    public final int getMaxWorkoutLoad() {
        return workoutLoad + 100 < maxWorkoutLoadLimit ? workoutLoad + 100 : maxWorkoutLoadLimit;
    }

    /**
     * Window is 50 either side capped at maxAvgPowerLimit of 800, so 780 gives 730 to 800.
     */
    public final int getMinAvgPower() {
        return avgPower - 50 > 0 ? avgPower - 50 : 0;
    }

    public final int getMaxAvgPower() {
        return avgPower + 50 < maxAvgPowerLimit ? avgPower + 50 : maxAvgPowerLimit;
    }

}
