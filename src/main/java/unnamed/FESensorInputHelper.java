/*
 * Advertises the FESensorInput capability as soon as the device connects, after the base class has
 * handled the connection; it consumes no packets and keeps no listeners, so processPacket and
 * clearListeners do nothing.
 */
package unnamed;

public class FESensorInputHelper extends ControlPointHelper implements StatusCapability {
    private static final Logger log = new Logger("FESensorInputHelper");

    public FESensorInputHelper(ControlPointHost host, BleCharacteristic.CharacteristicType characteristicType) {
        super(host, characteristicType);
    }

    @Override
    protected final void onDeviceConnected() {
        super.onDeviceConnected();
        registerCapability(Capability.CapabilityType.FESensorInput);
    }

    @Override
    public final void processPacket(Packet packet) {
    }

    @Override
    protected final void clearListeners() {
    }
}
