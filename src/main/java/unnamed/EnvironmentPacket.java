/*
 * An immutable reading. A null in temperature or pressure means that value was not reported, so
 * readers must check both before unboxing.
 */
package unnamed;

/**
 * Environment reading (DWE): temperature in degrees Celsius and pressure in pascals, either of
 * which may be missing, stamped with the device's time.
 */
public final class EnvironmentPacket extends Packet {
    public final Double temperature;
    public final Double pressure;
    public final Timestamp2 deviceTime;

    public EnvironmentPacket(Double temperature, Double pressure, Timestamp2 deviceTime) {
        super(PacketType.DWE_Packet);
        this.temperature = temperature;
        this.pressure = pressure;
        this.deviceTime = deviceTime;
    }
}
