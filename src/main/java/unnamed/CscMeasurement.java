/*
 * Parses one raw sensor notification into speed, cadence and an optional stride length and
 * distance; any field not present keeps -1.
 */
package unnamed;

public final class CscMeasurement {
	private boolean hasStrideLength = false;
	private boolean hasDistance = false;

	private double strideLength = -1;
	public long distance = -1;
	public double speed = -1;
	public int cadence = -1;

	public CscMeasurement(byte[] rawMeasurement) {
		
		// Byte 0 holds flags: bit 0 means a stride length follows, bit 1 means a distance follows.
		int flags = (int) rawMeasurement[0] & 0xFF;
		hasStrideLength = (flags & 0x01) > 0;
		hasDistance = (flags & 0x02) > 0;

		// For example, a combined value of 512 is 2 m/s, which gives 7.2 km/h.
		speed = (ByteUtils.combineBytes(rawMeasurement[1], rawMeasurement[2]) / 256d) *3.6d; // 1/256 m/s, converted to km/h
		cadence = rawMeasurement[3] & 0xFF;

		int offset = 4; // optional fields start at byte 4
		if (hasStrideLength) {
			strideLength = ByteUtils.combineBytes(rawMeasurement[offset], rawMeasurement[offset+1]);
			offset += 2;
		}
		if(hasDistance) {
			// Four bytes at offset 4, or 6 after a stride length, least significant first: 0x10,
			// 0x27, 0x00, 0x00 gives 10000. The array must be long enough for every flagged field,
			// or indexing throws.
			distance = ((rawMeasurement[offset] & 0xFF) << (8*0)) 
					| ((rawMeasurement[offset+1] & 0xFF) << (8*1)) 
					| ((rawMeasurement[offset+2] & 0xFF) << (8*2)) 
					| ((rawMeasurement[offset+3] & 0xFF) << (8*3));
		}

	}

	@Override
	public String toString() {
		return "\r\nCadence " + cadence + " \r\nSpeed " + speed + " \r\nDistance " + distance + " \r\nStride Length " + strideLength + " \r\nnew m/s " + (speed / 3.6d);
	}
}
