package unnamed;

/**
 * A trainer whose braking the app controls: the mode (resistance, standard, ERG or simulation)
 * and the targets of each mode.
 */
public interface PowerControl extends Capability {
}
