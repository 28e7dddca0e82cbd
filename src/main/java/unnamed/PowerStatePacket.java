/*
 * Packet holding a battery power state built from one byte.
 */
package unnamed;

public final class PowerStatePacket extends Packet {
  private final BtleBatteryPowerState batteryPowerState;

  public PowerStatePacket(ByteReader p) {
    super(PacketType.PowerStatePacket);
    // Indexes the reader's array at zero rather than reading from it; an empty array throws.
    this.batteryPowerState = new BtleBatteryPowerState(p.data[0]);
  }

  @Override
  public final String toString() {
    return "PowerStatePacket [batteryPowerState=" + batteryPowerState + "]";
  }
}
