package unnamed;

public final class BatteryLevelPacket extends Packet {
  public final int batteryLevelPercent;

  public BatteryLevelPacket(int percent) {
    super(PacketType.BatteryLevelPacket);
    this.batteryLevelPercent = percent;
  }

  public BatteryLevelPacket(ByteReader reader) {
    this(percentOrNegative(reader.readUint8()));
  }

  /**
   * Keeps 0 to 100 as they are; any other value, such as 255, becomes -1.
   */
  private static int percentOrNegative(int percent) {
    return percent >= 0 && percent <= 100 ? percent : -1;
  }

  @Override
  public final String toString() {
    return "BatteryLevelPacket [batteryLevelPercent=" + batteryLevelPercent + "]";
  }
}
