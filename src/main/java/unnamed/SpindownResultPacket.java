/*
 * Decodes a spindown result from the bytes after the opcode: three unsigned 16-bit fields for
 * time, temperature and offset; a payload under six bytes throws ArrayIndexOutOfBoundsException.
 */
package unnamed;

public final class SpindownResultPacket extends TrainerPacket {

	public SpindownResultPacket(byte[] payload) {
		super(PacketType.CPMCPW_SpindownResultPacket);
		int timeMsec = BitUtils.bytesToUint16(payload[0], payload[1]);
		int tempCenti = BitUtils.bytesToUint16(payload[2], payload[3]); 
		int offset = BitUtils.bytesToUint16(payload[4], payload[5]);
		
		// Milliseconds to seconds: 2500 gives 2.5.
		this.time = (float)((double)timeMsec / 1000.0);
		// Hundredths minus 300: 32000 gives 20.0.
		this.temperature = (float)((float)((double)tempCenti / 100.0) - 300.0);
		this.offset = offset;
	}

	@Override
	public final String toString() {
		return "CPMCPW_SpindownResultPacket [offset=" + offset + ", temp=" + temperature + ", time=" + time + "]";
	}

	public final float time;
	public final float temperature;
	public final int offset;

}
