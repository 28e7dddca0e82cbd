/*
 * Holds one motion reading, built either from values or by parsing bytes. The parsing constructor
 * reads a mask byte, then a uint16 time, a uint8 count and three uint24 axis values (13 fixed
 * bytes). After those come the optional fields, each present only when its mask bit is set: tap
 * count (0x01, 1 byte), GCT (0x02, 2 bytes) and vertical oscillation (0x04, 2 bytes). They must be
 * read in that order.
 */
package unnamed;

public final class MotionPacket extends Packet {
	
	public final int maX;
	public final int maY;
	public final int maZ;
	public final int motionCount;
	public final int motionCountTime1024;
	private final Integer gctMs;
	public final Integer tapCount;
	private final Integer verticalOsc;

	public MotionPacket(long atInMs, int maX, int maY, int maZ, int motionCount, int motionCountTime1024, Integer gct,Integer verticalOsc) {
		super(PacketType.TXMAC_Packet, atInMs);

		this.maX = maX;
		this.maY = maY;
		this.maZ = maZ;
		this.motionCount = motionCount;
		this.motionCountTime1024 = motionCountTime1024;
		this.gctMs = gct;
		// This constructor takes no tap count, so values built here always have a null tapCount.
		this.tapCount = null;
		this.verticalOsc = verticalOsc;
	}

	public MotionPacket(ByteReader br)
	{
		super(PacketType.TXMAC_Packet);
		
		final int mask = br.readUint8();
		
		motionCountTime1024 = br.readUint16();
		motionCount = br.readUint8();
		maX = br.readUint24();
		maY = br.readUint24();
		maZ = br.readUint24();
		if ((mask & 0x01) > 0) {
			tapCount = br.readUint8();
		}
		else {
			tapCount = null;
		}
		// For example, mask 0x05 reads a tap count and a vertical oscillation but no GCT, and the
		// packet is then 13+1+2 = 16 bytes after the mask.
		if ((mask & 0x02) > 0) {
			gctMs = br.readUint16();
		}
		else {
			gctMs = null;
		}
		if ((mask & 0x04) > 0) {
			verticalOsc = br.readUint16();
		}
		else {
			verticalOsc = null;
		}
	}
	
	/**
	 * Returns 0 when the field was absent, so use hasGctMs to tell a missing value from a real
	 * zero.
	 */
	public final int getGctMs() {
		return gctMs != null ? gctMs : 0;
	}

	public final int getVerticalOsc() {
		return verticalOsc != null ? verticalOsc : 0;
	}

	public final boolean hasGctMs() {
		return gctMs != null;
	}

	public final boolean hasVerticalOsc() {
		return verticalOsc != null;
	}

	@Override
	public final String toString() {
		return "TXMAC_Packet ["
				+ "ma_x=" + maX
				+ ", ma_y=" + maY
				+ ", ma_z=" + maZ
				+ ", motionCount=" + motionCount
				+ ", motionCountTime1024=" + motionCountTime1024
				+ ", gctMs=" + gctMs
				+ ", tapCount=" + tapCount
				+ ", verticalOsc=" + verticalOsc
				+ "]";
	}
}
