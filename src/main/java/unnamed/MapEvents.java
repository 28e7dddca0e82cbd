/*
 * Groups the map's callback interfaces; a picked location arrives as a LatLng.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * What the video map tells its activity.
 */
public final class MapEvents {

    /**
     * Held by MapFragment2 for its activity; it makes no call.
     */
    public interface PlaceCallback {
    }

    /**
     * A tap on the map, at the given place.
     */
    public interface MapLocationListener {
        /**
         * Receives the tapped point's latitude and longitude.
         */
        void onMapLocationPicked(LatLng location);
    }
}
