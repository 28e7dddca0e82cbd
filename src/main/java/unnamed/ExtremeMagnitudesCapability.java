package unnamed;

/**
 * The largest and smallest force, torque and angle of the pedal stroke, from a power meter.
 */
public interface ExtremeMagnitudesCapability extends Capability {

    interface ExtremeMagnitudesValue {
    }
}
