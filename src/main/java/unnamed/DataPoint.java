/*
 * Holds one immutable sample of a video's elevation profile. The showcase x value copies the
 * distance at construction.
 */
package unnamed;

/**
 * One section of a video's elevation profile from training/getData: distance in metres, elevation,
 * position in the video (seconds) and slope in percent.
 */
public final class DataPoint {
	public final int distance;
	public final float elevation;
	public final float position;
	public final float slope;
	/** The chart's x value in SHOWCASE mode: the same distance along the route. */
	public final float showcaseDistance;

	public DataPoint(int distance, float elevation, float position, float slope) {
		this.distance = distance;
		this.elevation = elevation;
		this.position = position;
		this.slope = slope;
		// The integer distance is widened to float, so 1250 becomes 1250.0.
		this.showcaseDistance = distance;
	}
}
