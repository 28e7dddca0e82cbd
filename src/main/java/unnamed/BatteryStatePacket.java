/*
 * Packet pairing an overall battery level with a map of states keyed by battery.
 */
package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.BatteryStates.BatteryState;

public final class BatteryStatePacket extends Packet {
  public final int batteryLevel;
  public final Map<BatteryId, BatteryState> batteryStates;

  public BatteryStatePacket(int batteryLevel, Map<BatteryId, BatteryState> batteryStates) {
    super(PacketType.BatteryStatePacket);
    this.batteryLevel = batteryLevel;
    // Copies the map before wrapping it, so later changes to the caller's map do not show here; a
    // null map throws.
    this.batteryStates = Collections.unmodifiableMap(new HashMap<>(batteryStates));
  }

  @Override
  public final String toString() {
    return "BatteryStatePacket [" + batteryStates + "]";
  }
}
