/*
 * Packet carrying only the response code a trainer returned for the enable-ANT-radio command, with
 * a printable form.
 */
package unnamed;

public final class EnableAntRadioPacket extends TrainerResponsePacket {
  public EnableAntRadioPacket(ResponseCode2 responseCode) {
    super(PacketType.CPMCPWR_EnableAntRadioPacket, responseCode);
  }

  @Override
  public final String toString() {
    return "CPMCPWR_EnableAntRadioPacket [getRspCode()=" + responseCode + "]";
  }
}
