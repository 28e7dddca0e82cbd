/*
 * Names the four remote switches whose two-bit fields RemoteSwitchInput decodes.
 */
package unnamed;

/** Switch selector. */
public enum SwitchPosition
{
	RIGHT_ONE, LEFT_ONE, RIGHT_TWO, LEFT_TWO;

	public static final SwitchPosition[] VALUES = SwitchPosition.values();
}
