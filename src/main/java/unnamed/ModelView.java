package unnamed;

/**
 * The model step of the profile configurator, as its presenter (ProtocolWrapper) holds it.
 */
public interface ModelView {
}
