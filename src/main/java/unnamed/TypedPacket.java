/*
 * First-level dispatch for typed frames: it reads a type byte, then passes 0xFD to the event
 * parser and 0xFE to the response decoder. It also defines the shared OpCode table that request
 * encoders write and the response decoder looks up. Unknown type bytes are logged and yield null.
 */
package unnamed;

import android.util.SparseArray;

public abstract class TypedPacket extends Packet {
	
	private static final Logger LOG = new Logger("TXCP_Packet");
	
	public enum TypeCode {
		EventPacket (0xFD),
		ResponsePacket (0xFE),
		;
		
		private final byte code;
		/**
		 * The codes are stored as signed bytes, so 0xFD and 0xFE become the keys -3 and -2.
		 */
		private static final SparseArray<TypeCode> BY_CODE = new SparseArray<TypeCode>();
		static {
			for (TypeCode e : values()) {
				BY_CODE.put(e.code, e);
			}
		}
		
		private TypeCode(int code) {
			this.code = (byte)code;
		}

		public static TypeCode fromCode(byte code) {
			return BY_CODE.get(code);
		}
	}
	
	public enum OpCode  {
		// Device time
		GetDeviceTime (0x01),
		SetDeviceTime (0x02),
		
		// Activity type
		GetActivityType (0x0B),
		SetActivityType (0x0C),
		
		// Activity calibration
		GetActivityCalibration (0x15),
		SetActivityCalibration (0x16),
		ResetActivityCalibration (0x17),
		
		GetCurrentSummary (0x1F),
		StopActivity (0x20),
		EraseActivities (0x21),
		
		GetSummaries (0x29),
		GetActivity (0x2A),
		
		// App config
		GetAppConfig (0x33),
		SetAppConfig (0x34),
		ResetAppConfig (0x35),
		
		// Misc
		Vibrate (0x3D),
		
		// Dump
		GetDump (0x47),
		
		// Abort
		AbortOperation (0xFC),
		;

		/**
		 * Package-visible, so the request encoders in this package can write the opcode byte
		 * directly.
		 */
		final byte code;
		private static final SparseArray<OpCode> BY_CODE = new SparseArray<OpCode>();
		static {
			for (OpCode e : values()) {
				BY_CODE.put(e.code, e);
			}
		}
		private OpCode(int code) {
			this.code = (byte)code;
		}
		
		public static OpCode fromCode(byte code) {
			return BY_CODE.get(code);
		}
	}
	
	protected TypedPacket(PacketType packetType)
	{
		super(packetType);
	}

	public static TypedPacket decode(ByteReader br) {
		TypedPacket pkt = null;
		
		final int typeCodeCode = br.readUint8();
		// Without the cast to byte, readUint8's 254 would not match the stored key -2, and every
		// response frame would be rejected.
		final TypeCode typeCode = TypeCode.fromCode((byte) typeCodeCode);
		if (typeCode == null) {
			LOG.error("create invalid type code", (byte)typeCodeCode);
		}
		else {
			switch (typeCode) {
			case EventPacket:
				pkt = TxcpePacket.parse(br);
				break;
			case ResponsePacket:
				pkt = ResponsePacket.decode3(br);
				break;
			default:
				throw new AssertionError("create unexpected type code " + typeCode);
			}
		}
		
		return pkt;
	}
}
