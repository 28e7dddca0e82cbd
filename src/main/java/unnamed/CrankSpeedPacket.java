/*
 * Timestamped packet holding crank speed in revolutions per minute, printed with an rpm suffix.
 */
package unnamed;

public final class CrankSpeedPacket extends Packet {
  public final double crankSpeed;

  public CrankSpeedPacket(long timestamp, double rpm) {
    super(PacketType.CrankSpeedPacket, timestamp);
    this.crankSpeed = rpm;
  }

  @Override
  public final String toString() {
    return "CrankSpeedPacket [" + crankSpeed + "rpm]";
  }
}
