/*
 * Stores a geographic position, wrapping raw degree and meter inputs as Angle and Distance values
 * once at construction; the final fields cannot change afterward.
 */
package unnamed;

/**
 * Geographic location including altitude.
 */
public final class GeoLocation {
    
    private final Angle latitude;
    
    private final Angle longitude;
    
    /**
     * Altitude above the reference ellipsoid.
     */
    private final Distance altitude;
    
    /**
     * Both angles are taken in degrees and the altitude in meters.
     */
    public GeoLocation(double latitudeDegrees, double longitudeDegrees, double altitudeMeters) {
        this.latitude = Angle.ofDegrees(latitudeDegrees);
        this.longitude = Angle.ofDegrees(longitudeDegrees);
        this.altitude = Distance.ofMeters(altitudeMeters);
    }

    @Override
    public String toString() {
        // Each value's text comes from the Angle or Distance toString.
        return "GeoLocation [lat=" + latitude + ", lon=" + longitude + ", alt_RefEllipsoid=" + altitude + "]";
    }
}
