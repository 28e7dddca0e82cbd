/*
 * Packet holding a battery percentage as passed in, stored without any range check or reading from
 * bytes.
 */
package unnamed;

public final class BatteryPercentPacket extends Packet {
  public final int batteryPercent;

  public BatteryPercentPacket(int percent) {
    super(PacketType.BatteryPercentPacket);
    this.batteryPercent = percent;
  }

  @Override
  public final String toString() {
    return "BatteryPercentPacket [batteryPercent=" + batteryPercent + "]";
  }
}
