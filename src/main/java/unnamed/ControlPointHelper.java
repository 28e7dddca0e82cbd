/*
 * Sends reads and writes of BLE characteristics through the gatt object of the host's command
 * queue. The many overloads all lead to one of two methods: executeRead for reads and writeBytesAt
 * for writes. Each of these checks isEnabled and returns QUEUE_DISABLED without queueing when the
 * helper is off. The "Default" variants target the characteristic fixed at construction. All
 * variants return the queue's result without changing it.
 */
package unnamed;

/**
 * Base for helpers that read and write a control point characteristic through the host's command queue. Commands are refused while the
 * helper is disabled.
 */
public abstract class ControlPointHelper extends BaseHelper
{
    private static final Logger log = new Logger("ControlPointHelper");

    /**
     * Host type that these helpers require. The command queue and the base capability are reached
     * through it.
     */
    public interface ControlPointHost extends BaseHelper.Host {
        BleDevice getCommandQueue();
        Capability.CapabilityType getBaseCapability();
    }

    /**
     * The control-point characteristic that every Default, sendPacket and one-argument
     * executeWriteCommand call targets.
     */
    final BleCharacteristic.CharacteristicType characteristic;

    /** Create a new Control Point Helper for the given characteristic */
    public ControlPointHelper(final ControlPointHost host, final BleCharacteristic.CharacteristicType type)
    {
        super(host);
        characteristic = type;
    }

    /**
     * @return the result of queueing a read of the default characteristic; {@link QueueResult#QUEUE_DISABLED} if the helper is disabled
     */
    protected final QueueResult readDefault()
    {
        return executeRead(characteristic);
    } /* readDefault() */

    protected final QueueResult executeRead(final BleCharacteristic.CharacteristicType type)
    {
        if (isEnabled()) {
            // The cast holds because the constructor accepts only a ControlPointHost and passes it
            // to the base class as the stored host.
            return ((ControlPointHost) getHost()).getCommandQueue().gatt.queueRead(type);
        }
        else {
            log.debug("executeReadCommand cannot send, helper is disabled");
            return QueueResult.QUEUE_DISABLED;
        }
    } /* executeRead() */

    /** Reads a characteristic beside the control point, whose packets this helper also takes. */
    protected final QueueResult registerCharacteristic(final BleCharacteristic.CharacteristicType type)
    {
        // The same as executeRead. It adds no registration state of its own.
        return executeRead(type);
    } /* registerCharacteristic() */

    protected final QueueResult writeByte(
            final BleCharacteristic.CharacteristicType type, final byte value, final Packet.PacketType responseType) {
        // A plain write always starts at offset 0.
        return writeByteAt(type, value, responseType, 0);
    } /* writeByte() */

    private QueueResult writeByteAt(
            final BleCharacteristic.CharacteristicType type, final byte value, final Packet.PacketType responseType,
            final int offset) {
        // Wraps the single byte in a one-element array so it follows the same path as a multi-byte
        // write.
        return writeBytesAt(type, new byte[]{value}, responseType, offset);
    } /* writeByteAt() */

    protected final QueueResult writeBytes(final BleCharacteristic.CharacteristicType type, final byte[] value, final Packet.PacketType responseType)
    {
        return writeBytesAt(type, value, responseType, 0);
    } /* writeBytes() */

    protected final QueueResult writeBytesAt(
            final BleCharacteristic.CharacteristicType type, final byte[] value, final Packet.PacketType responseType,
            final int offset)
    {
        if (isEnabled()) {
            // The offset and the response packet type go to queueWrite unchanged.
            return ((ControlPointHost) getHost()).getCommandQueue().gatt.queueWrite(type, value, responseType, offset);
        }
        else {
            log.debug("executeWriteCommand cannot send, helper is disabled");
            return QueueResult.QUEUE_DISABLED;
        } // else()
    } /* writeBytesAt() */

    protected final QueueResult writeDefaultByte(final byte value, final Packet.PacketType responseType)
    {
        // Offset 0, the same as writeDefaultByteAt(value, responseType, 0).
        return writeByteAt(characteristic, value, responseType, 0);
    } /* writeDefaultByte() */

    protected final QueueResult writeDefaultByteAt(final byte value, final Packet.PacketType responseType, final int offset)
    {
        return writeByteAt(characteristic, value, responseType, offset);
    }

    protected final QueueResult writeDefaultBytes(final byte[] value, final Packet.PacketType responseType)
    {
        return writeBytes(characteristic, value, responseType);
    } /* writeDefaultBytes() */

    protected final QueueResult writeDefaultBytesAt(
            final byte[] value, final Packet.PacketType responseType, final int offset)
    {
        return writeBytesAt(characteristic, value, responseType, offset);
    } /* writeDefaultBytesAt() */

    /**
     * The same as writeDefaultBytes, so it writes to the default characteristic at offset 0.
     */
    protected final QueueResult sendPacket(final byte[] value, final Packet.PacketType responseType)
    {
        return writeDefaultBytes(value, responseType);
    }

    /**
     * The same as sendPacket. The other two overloads only add a target characteristic, and then
     * an offset.
     */
    protected final QueueResult executeWriteCommand(final byte[] value, final Packet.PacketType responseType)
    {
        return writeDefaultBytes(value, responseType);
    }

    protected final QueueResult executeWriteCommand(final BleCharacteristic.CharacteristicType type, final byte[] value,
            final Packet.PacketType responseType)
    {
        return writeBytes(type, value, responseType);
    }

    protected final QueueResult executeWriteCommand(final BleCharacteristic.CharacteristicType type, final byte[] value,
            final Packet.PacketType responseType, final int offset)
    {
        return writeBytesAt(type, value, responseType, offset);
    }

    /**
     * The same as getControlPointHost.
     */
    protected final ControlPointHost getHost2()
    {
        return getControlPointHost();
    }

    protected final ControlPointHost getControlPointHost()
    {
        return (ControlPointHost) getHost();
    }
}
