/*
 * Marker interface: extends Capability and adds no members.
 */
package unnamed;

public interface StatusCapability extends Capability
{
}
