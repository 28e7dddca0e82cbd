/*
 * Holds one series' drawing settings as public mutable fields: line color and width, point and
 * label flags, and a list of fills, each a PointStyle whose only type is BELOW.
 */
package unnamed;

import java.util.ArrayList;

/**
 * How one series is drawn: its line and the fills under it.
 */
public final class SeriesRenderer {
	public int color = 0xFF0000FF;
	public float lineWidth = 1.0F;
	public boolean showPoints;
	public boolean showLabels;
	public final ArrayList<PointStyle> fillStyles = new ArrayList<PointStyle>();

	/** A fill between the series line and the bottom of the chart. */
	public static final class PointStyle {
		public enum FillType {
			BELOW
		}

		public final FillType type;
		public int color;

		public PointStyle(FillType type) {
			this.type = type;
		}
	}
}
