package unnamed;

/**
 * Side that asks for a push registration; RegisterTask reports nothing back to it.
 */
public interface DeviceListener {
}
