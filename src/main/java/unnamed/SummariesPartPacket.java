/*
 * Decodes one numbered chunk of the summaries transfer: a one-byte sequence number, then every
 * remaining byte as the chunk payload.
 */
package unnamed;

import java.util.Arrays;

public final class SummariesPartPacket extends TxcpePacket {
	public final int sequenceNumber;
	public final byte[] data;

	public SummariesPartPacket(ByteReader in) {
		super(PacketType.TXCPE_SummariesPartPacket);
		// Ranges from 0 to 255 and comes before the payload.
		sequenceNumber = in.readUint8();
		// An empty part leaves data null.
		if (in.remaining() > 0) data = in.readRemaining();
		else data = null;
	}

	@Override public final String toString() {
		return "TXCPE_SummariesPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}
}
