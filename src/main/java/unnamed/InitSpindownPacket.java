/*
 * Response packet for the spindown command; a static getter exposes the opcode byte that starts
 * its request.
 */
package unnamed;

public final class InitSpindownPacket extends TrainerResponsePacket {
  public InitSpindownPacket(ResponseCode2 responseCode) {
    super(PacketType.CPMCPWR_InitSpindownPacket, responseCode);
  }

  @Override
  public final String toString() {
    return "CPMCPWR_InitSpindownPacket [" + responseCode + "]";
  }

  public static byte getInitSpindownOpcode() {
    return OpCode.TRAINER_INIT_SPINDOWN.code;
  }
}
