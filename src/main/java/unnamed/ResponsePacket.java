/*
 * Decodes the body of a response frame after its type byte. It reads an opcode byte, then a
 * response code byte, and dispatches on the opcode to the matching subclass, which reads any
 * further fields from the same reader. An unknown opcode or response code is logged and yields
 * null, and the response code byte is not read when the opcode is unknown. Some subclass decoders
 * can also return null, so a null result does not always mean the codes were unknown.
 */
package unnamed;

import android.util.SparseArray;

public abstract class ResponsePacket extends TypedPacket {
	
	private static final Logger LOG = new Logger("TXCPR_Packet");
	
	public enum ResponseCode {
		Success(0x01),
		OpCodeNotSupported(0x02),
		InvalidParameter(0x03),
		OperationFailed(0x04),
		BusyPerformingOperation(0x05),
		;
		
		private final byte code;
		/**
		 * Maps each byte code to its constant. It is filled by the static block after all
		 * constants exist, and lookups for unknown codes return null.
		 */
		private static final SparseArray<ResponseCode> BY_CODE = new SparseArray<ResponseCode>();
		static {
			for (ResponseCode e : values()) {
				BY_CODE.put(e.code, e);
			}
		}
		
		private ResponseCode(int code) {
			this.code = (byte)code;
		}
		
		/**
		 * SparseArray.get returns null for a code that is not in the map, for example 0x06.
		 */
		public static ResponseCode fromCode(byte code) {
			return BY_CODE.get(code);
		}

		public final boolean isSuccess() {
			return this == Success;
		}
	}
	
	public final ResponseCode rspCode;

	protected ResponsePacket(PacketType packetType, ResponseCode responseCode) {
		super(packetType);
		this.rspCode = responseCode;
	}
	
	/**
	 * @return <code>null</code> if it wasn't possible to create a response
	 */
	public static ResponsePacket decode3(ByteReader br) {
		ResponsePacket pkt = null;
		
		final int opCodeCode = br.readUint8();
		// The cast to byte makes codes above 0x7F match their stored keys. AbortOperation is 0xFC:
		// readUint8 gives 252, while the key stored in the map is -4.
		final OpCode opCode = OpCode.fromCode((byte) opCodeCode);
		if (opCode == null) {
			LOG.error("create invalid op code", (byte)opCodeCode);
		}
		else {
			final int rspCodeCode = br.readUint8();
			final ResponseCode rspCode = ResponseCode.fromCode((byte) rspCodeCode);
			if (rspCode == null) {
				LOG.error("create invalid rsp code", (byte)rspCodeCode);
			}
			else {
				// Every current OpCode constant has a case, so the default throws only if a
				// constant is added without a matching branch.
				switch (opCode) {
				case AbortOperation:
					pkt = new AbortOperationPacket(rspCode);
					break;
				case GetDump:
					pkt = new GetDumpPacket(rspCode, br);
					break;
				case EraseActivities:
					pkt = new EraseActivitiesPacket(rspCode);
					break;
				case GetActivity:
					pkt = new GetActivityPacket(rspCode, br);
					break;
				case GetSummaries:
					pkt = new GetSummariesPacket(rspCode, br);
					break;
				case StopActivity:
					pkt = new StopActivityPacket(rspCode, br);
					break;
				case GetActivityCalibration:
					pkt = GetActivityCalibrationPacket.decodeResponse(rspCode, br);
					break;
				case GetActivityType:
					pkt = GetActivityTypePacket.decodeResponse(rspCode, br);
					break;
				case GetAppConfig:
					pkt = new GetAppConfigPacket(rspCode, br);
					break;
				case GetCurrentSummary:
					pkt = new GetCurrentSummaryPacket(rspCode, br);
					break;
				case GetDeviceTime:
					pkt = new GetDeviceTimePacket(rspCode, br);
					break;
				case Vibrate:
					pkt = new VibratePacket(rspCode);
					break;
				case ResetActivityCalibration:
					pkt = ResetActivityCalibrationPacket.decode(rspCode, br);
					break;
				case ResetAppConfig:
					pkt = new ResetAppConfigPacket(rspCode);
					break;
				case SetActivityCalibration:
					pkt = SetActivityCalibrationPacket.decode(rspCode, br);
					break;
				case SetActivityType:
					pkt = SetActivityTypePacket.decode(rspCode, br);
					break;
				case SetAppConfig:
					pkt = new SetAppConfigPacket(rspCode, br);
					break;
				case SetDeviceTime:
					pkt = new SetDeviceTimePacket(rspCode);
					break;
				default:
					throw new AssertionError("Unexpected op code " + opCode);
				}
			}
		}
		
		return pkt;
	}
}
