/*
 * Decodes one numbered chunk of activity data from an event: a one-byte sequence number followed
 * by every remaining byte as the chunk's payload.
 */
package unnamed;

import java.util.Arrays;

public final class ActivityPartPacket extends TxcpePacket {
	public final int sequenceNumber;
	public final byte[] data;

	public ActivityPartPacket(ByteReader in) {
		super(PacketType.TXCPE_ActivityPartPacket);
		// Read first so that the payload starts right after it; values range from 0 to 255.
		sequenceNumber = in.readUint8();
		// An empty part leaves data null.
		if (in.remaining() > 0) data = in.readRemaining();
		else data = null;
	}

	@Override public final String toString() {
		return "TXCPE_ActivityPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}
}
