/*
 * Packet with no fields beyond its WeightScaleControlPointPacket type.
 */
package unnamed;

public final class WeightScaleControlPointPacket extends Packet {

  public WeightScaleControlPointPacket() {
    super(PacketType.WeightScaleControlPointPacket);
  }

  
}
