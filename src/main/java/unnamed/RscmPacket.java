/*
 * Holds running speed and cadence values, each paired with a flag that says whether it is present.
 * Values come from nullable arguments, from a byte array, or from chained setters. Every getter
 * and setter is synchronized on the instance, so a reader in another thread sees a field together
 * with its flag.
 */
package unnamed;

public final class RscmPacket extends Packet {
	private boolean hasCadence;
	private boolean hasStrideLength;
	private boolean hasSpeed;
	private boolean hasTotalDistance;
	private boolean hasTime;
	private boolean hasRunningState;

	private int cadenceRpm;
	private double strideLengthMeters;
	private double speedMps;
	private boolean isRunning;
	private long totalDistance1_10m;
	private long time;

	public RscmPacket(long left32) {
		super(PacketType.RSCM_Packet, left32);
	}

	/**
	 * Each null argument clears its flag and sets the value to zero, so getters return 0 or false
	 * for absent fields. Callers should test the matching has method first.
	 */
	public RscmPacket(Integer cadenceRpm, Integer totalDistance1_10m, Float speedMps, Float strideLengthMeters, Boolean isRunning) {
		super(PacketType.RSCM_Packet);

		if (cadenceRpm != null) {
			hasCadence = true;
			this.cadenceRpm = cadenceRpm;
		} else {
			hasCadence = false;
			this.cadenceRpm = 0;
		}

		if (totalDistance1_10m != null) {
			hasTotalDistance = true;
			this.totalDistance1_10m = totalDistance1_10m * 10;
		} else {
			hasTotalDistance = false;
			this.totalDistance1_10m = 0;
		}

		if (speedMps != null) {
			hasSpeed = true;
			this.speedMps = speedMps;
		} else {
			hasSpeed = false;
			this.speedMps = 0;
		}

		if (strideLengthMeters != null) {
			hasStrideLength = true;
			this.strideLengthMeters = strideLengthMeters;
		} else {
			hasStrideLength = false;
			this.strideLengthMeters = 0;
		}

		if (isRunning != null) {
			hasRunningState = true;
			this.isRunning = isRunning;
		} else {
			hasRunningState = false;
			this.isRunning = false;
		}
	}

	public RscmPacket(byte[] data) {
		super(PacketType.RSCM_Packet);

		int offset = 0;
		// The layout is a flag byte, a two-byte speed and a one-byte cadence. Then come an
		// optional two-byte stride length and an optional four-byte distance, chosen by flag bits
		// 0x1 and 0x2. Speed and cadence are always present.
		int flags = data[offset] & 0xff;
		hasStrideLength = (flags & 0x1) > 0;
		hasTotalDistance = (flags & 0x2) > 0;
		isRunning = (flags & 0x4) > 0;
		hasRunningState = true;

		// Speed is in 1/256 m/s, so a raw 512 gives 2.0.
		speedMps = BitUtils.bytesToUint16(data[offset += 1], data[offset += 1]) / 256d;
		hasSpeed = true;
		cadenceRpm = data[offset += 1] & 0xff;
		hasCadence = true;

		if (hasStrideLength)
			strideLengthMeters = BitUtils.bytesToUint16(data[offset += 1], data[offset += 1]) / 100d;
		// Steps past the last byte read, so the distance starts at index 6 when a stride is
		// present and at index 4 when it is not.
		offset += 1;

		if (hasTotalDistance)
			totalDistance1_10m = BitUtils.bytesToUint32(data[offset++], data[offset++], data[offset++], data[offset++]);
	}

	public final synchronized int getCadenceRpm() {
		return cadenceRpm;
	}

	public final synchronized double getSpeedMps() {
		return speedMps;
	}

	public final synchronized double getStrideLengthMeters() {
		return strideLengthMeters;
	}

	public final synchronized long getTotalDistance1_10m() {
		return totalDistance1_10m;
	}

	public final synchronized long getTime() {
		return time;
	}

	public final synchronized boolean hasCadence() {
		return hasCadence;
	}

	public final synchronized boolean hasSpeed() {
		return hasSpeed;
	}

	public final synchronized boolean hasStrideLength() {
		return hasStrideLength;
	}

	public final synchronized boolean hasTotalDistance() {
		return hasTotalDistance;
	}

	public final synchronized boolean hasTime() {
		return hasTime;
	}

	public final synchronized RscmPacket setCadenceRpm(int cadenceRpm) {
		this.cadenceRpm = cadenceRpm;
		this.hasCadence = true;
		return this;
	}

	public final synchronized RscmPacket setSpeedMps(double speedMps) {
		this.speedMps = speedMps;
		this.hasSpeed = true;
		return this;
	}

	public final synchronized RscmPacket setTotalDistance1_10m(long totalDistance1_10m) {
		// Keeps only the low 32 bits to match the four-byte field: 4294967296 becomes 0 and -1
		// becomes 4294967295.
		this.totalDistance1_10m = totalDistance1_10m & 4294967295L;
		this.hasTotalDistance = true;
		return this;
	}

	/**
	 * Time gets the same 32-bit masking and is set only here, so hasTime stays false until this
	 * method is called.
	 */
	public final synchronized RscmPacket setTime(long time) {
		this.time = time & 4294967295L;
		this.hasTime = true;
		return this;
	}
	@Override public final String toString() {
		return "RSCM_Packet [hasStrideLength=" + hasStrideLength + ", hasTotalDistance=" + hasTotalDistance + ", cadenceRpm=" + cadenceRpm + ", speedMps=" + speedMps + ", strideLengthMeters=" + strideLengthMeters + ", isRunning=" + isRunning + ", totalDistance_1_10m=" + totalDistance1_10m + "]";
	}
}
