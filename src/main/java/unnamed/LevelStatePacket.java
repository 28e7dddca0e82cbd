/*
 * Reads a battery level byte and, when one is present, a power-state byte.
 */
package unnamed;

public final class LevelStatePacket extends Packet {
  private final BtleBatteryPowerState batteryPowerState;
  public final int batteryLevel;

  public LevelStatePacket(ByteReader p) {
    super(PacketType.LevelStatePacket);
    this.batteryLevel = p.readUint8();
    // The power-state byte is optional: with no bytes left, a default power state is built instead
    // of reading past the end.
    if (p.remaining() > 0) {
      int powerStateByte = p.readUint8();
      this.batteryPowerState = new BtleBatteryPowerState((byte) powerStateByte);
    } else {
      this.batteryPowerState = new BtleBatteryPowerState();
    }
  }

  @Override
  public final String toString() {
    return "LevelStatePacket [batteryPowerState=" + batteryPowerState + ", batteryLevel=" + batteryLevel + "]";
  }
}
