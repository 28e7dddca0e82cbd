/*
 * Plain holder for one training session row, filled by ActivitySessionTable.readCursor, including
 * its ordered list of sample rows and a helper that picks the latest usable sample.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public final class ActivitySession
{
    public long     id;
    long     activityId;
    public long     startDate;
    long     endDate;
    public long      videoResumeTime;
    public long      realTrainingTime;
    public long      jalriliaEquipmentId;
    String jalriliaAdditionalIds;
    long      jalriliaManufacturerId;
    long      jalriliaModelId;
    String   jalriliaSyncId = null;
    LatLng   userLocation = null;
    float wheelCircumference;
    long      simulationEngineEnabled;
    long      equipmentWeight;
    Trainer.BikeType bikeType;
    List<ActivitySessionData> sessionDataList = null;
    long      reserved = 0;
    int timezoneOffset;
    boolean pushInProgress;

    /* returns the last non-null entry of the session data */
    public final ActivitySessionData getLastSessionData()
    {
        // Walks the whole list and keeps the latest non-null entry: a null entry is swapped for
        // the one kept so far, so [a, null] yields a, and an empty list yields null.
        ActivitySessionData sessionData = null;

        for(ActivitySessionData sessionData1 : sessionDataList)
        {
            if(sessionData1 == null)
                sessionData1 = sessionData;
            sessionData = sessionData1;
        }

        return sessionData;
    }
}
