/*
 * One stored sample of a session, mapped from a row of activity_session_data by
 * ActivitySessionDataTable.findBySessionId.
 */
package unnamed;

public final class ActivitySessionData
{
    long  id;
    long  sessionId;
    public int   elapsedTime;
    public long  distance;
    float speed;
    long  cadence;
    long  power;
    long  heartRate;
    public int currentKinos;
    public int currentAvgPower;
    public int currentKinosBonus;
    public int step;
    public long accumulatedJoule;
    int currentEquipmentLevel;

}
