/*
 * Response packet for the brake-on spindown command, plus a static encoder that builds that
 * command's request bytes.
 */
package unnamed;

public final class InitSpindownBrakeOnPacket extends TrainerResponsePacket {
  private static final Logger logger = new Logger("CPMCPWR_InitSpindownBrakeOnPacket");

  protected InitSpindownBrakeOnPacket(ResponseCode2 responseCode) {
    super(PacketType.CPMCPWR_InitSpindownBrakeOnPacket, responseCode);
  }

  @Override
  public final String toString() {
    return "CPMCPWR_InitSpindownBrakeOnPacket [" + responseCode + "]";
  }

  /**
   * Writes the opcode byte, then a fixed 16-bit value; nothing is computed from the logged scale.
   */
  public static byte[] encodeRequest() {
    logger.error("encodeRequest: scale= 0.30000001192092896");
    ByteWriter data = new ByteWriter();
    data.writeUint8(OpCode.TRAINER_INIT_BRAKE_ON_SPINDOWN.code);
    data.writeUint16(0x2ccc);
    return data.toByteArray();
  }
}
