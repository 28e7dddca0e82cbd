package unnamed;

/**
 * Body of an elliptical record: a flag byte, then an optional speed.
 */
public final class EllipticalInfo extends ActivityInfo {
	private final boolean hasSpeed;
	/**
	 * In m/s, -1 if there is no speed data (see {@link #hasSpeed}).
	 */
	private final double speedMps;

	public EllipticalInfo(DataMode activityType, ByteReader in) {
		super(activityType);

		int flags = in.readUint8();
		this.hasSpeed = (flags & 0x1) > 0;

		// Speed is in 1/256 m/s. For example, 512 gives 2.0 m/s.
		if (hasSpeed) speedMps = in.readUint16() / 256d;
		else speedMps = -1;
	}

	@Override public final String toString() {
		return "MAM_EllipticalInfo [speedMps=" + speedMps + "]";
	}
}
