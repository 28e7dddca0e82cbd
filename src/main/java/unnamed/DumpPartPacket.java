/*
 * Decodes one numbered chunk of a storage dump event: a one-byte sequence number, then all
 * remaining bytes. Unlike the other part packets, it reads the payload without first checking for
 * remaining bytes.
 */
package unnamed;

import java.util.Arrays;

public final class DumpPartPacket extends TxcpePacket {
	private final int sequenceNumber;
	private final byte[] data;

	public DumpPartPacket(ByteReader in) {
		super(PacketType.TXCPE_DumpPartPacket);
		sequenceNumber = in.readUint8();
		data = in.readRemaining();
	}

	@Override public final String toString() {
		return "TXCPE_DumpPartPacket [sequenceNumber=" + sequenceNumber + ", data=" + Arrays.toString(data) + "]";
	}
}
