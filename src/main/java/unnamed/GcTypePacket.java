/*
 * Wraps an equipment type that the caller has already decoded, so unlike the other packets it
 * reads no bytes itself.
 */
package unnamed;

/**
 * Equipment type Packet
 *
 */
public final class GcTypePacket extends Packet {

    public final EquipmentCapability.EquipmentType type;


    /**
     * Constructor
     */
    public GcTypePacket(EquipmentCapability.EquipmentType type) {
        super(PacketType.GCTypePacket);

        this.type = type;
    }

    @Override
	public final String toString() {
        return "GCTypePacket [typeCode=" + type.toString() + "]";
    }

}
