/*
 * Holds one activity_export row as ActivityExportDao.readExport builds it.
 */
package unnamed;

public final class ActivityExport {
    long id;
    long activityId;
    public Brands.DeviceBrand platform;
    public String platformActivityId;
    public String platformUserId;
    boolean needUpdate;
}
