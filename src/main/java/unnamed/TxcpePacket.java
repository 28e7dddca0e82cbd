/*
 * Parses event packets. The first byte selects an event code, and parse hands the rest of the
 * reader to the matching subclass constructor. Unknown codes are logged and None is accepted; both
 * give null, so callers must check the result.
 */
package unnamed;

import android.util.SparseArray;

public class TxcpePacket extends TypedPacket {
	private static final Logger log = new Logger("TXCPE_Packet");

	public enum EventCode2 {
		None(0x00),
		ActivityStarted(0x02),
		ActivityEnded(0x03),
		SummariesPart(0x64),
		ActivityPart(0x65),
		DumpPart(0x66),
		;

		private final byte code;
		private EventCode2(int code) { this.code = (byte) code; }

		/**
		 * Keys are the sign-extended byte code, and fromCode looks them up with a byte too, so
		 * codes above 0x7F would still match. A code not in the list returns null.
		 */
		private static final SparseArray<EventCode2> byCode = new SparseArray<>();
		static {
			for (EventCode2 it : values()) byCode.put(it.code, it);
		}
		public static EventCode2 fromCode(byte b) { return byCode.get(b); }
	}

	protected TxcpePacket(PacketType type) {
		super(type);
	}

	public static TxcpePacket parse(ByteReader in) {
		TxcpePacket p = null;
		final byte codeByte = (byte) in.readUint8();
		EventCode2 code = EventCode2.fromCode(codeByte);
		if (code == null) log.error("create invalid event code", codeByte);
		else {
			switch (code) {
				case ActivityStarted:
					p = new ActivityStartedPacket(in);
					break;
				case ActivityEnded:
					p = new ActivityEndedPacket(in);
					break;
				case SummariesPart:
					p = new SummariesPartPacket(in);
					break;
				case ActivityPart:
					p = new ActivityPartPacket(in);
					break;
				case DumpPart:
					p = new DumpPartPacket(in);
					break;
				case None:
					break;
				default:
					throw new AssertionError("Unexpected event code " + code);
			}
		}
		return p;
	}
}
