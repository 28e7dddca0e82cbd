/*
 * Packet carrying only the response code a trainer returned for the assign-device-info command,
 * with a printable form.
 */
package unnamed;

public final class AssignDeviceInfoPacket extends TrainerResponsePacket {
  public AssignDeviceInfoPacket(ResponseCode2 responseCode) {
    super(PacketType.CPMCPWR_AssignDeviceInfoPacket, responseCode);
  }

  @Override
  public final String toString() {
    return "CPMCPWR_AssignDeviceInfoPacket [" + responseCode + "]";
  }
}
