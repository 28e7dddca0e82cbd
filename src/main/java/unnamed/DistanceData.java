/*
 * A read-only point on a route. Every value is fixed in the constructor, and the map position
 * converts to a Maps LatLng when it is needed.
 */
package unnamed;

import com.google.android.gms.maps.model.LatLng;

/**
 * One coordinate of a video's route from training/getData: distance in metres, elevation, position
 * on the map, position in the video (seconds) and speed.
 */
public final class DistanceData {
	public final int distance;
	public final float elevation;
	public final float lat;
	public final float lng;
	public final float position;
	public final int speed;
	/** The chart's x value in SHOWCASE mode: the same distance along the route. */
	public final float showcaseDistance;

	public DistanceData(int distance, float elevation, float lat, float lng, float position, int speed) {
		this.distance = distance;
		this.elevation = elevation;
		this.lat = lat;
		this.lng = lng;
		this.position = position;
		this.speed = speed;
		// The int distance is widened to float, so the two x values always match.
		this.showcaseDistance = distance;
	}

	/**
	 * The float coordinates are widened to double, so they keep only float precision. A new LatLng
	 * is made on each call.
	 */
	public final LatLng toLatLng() {
		return new LatLng(lat, lng);
	}
}
