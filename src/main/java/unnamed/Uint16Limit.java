/*
 * Mutable holder whose value starts at 0xFFFF, the unsigned 16-bit maximum.
 */
package unnamed;

public final class Uint16Limit {
	public int value = 0xFFFF;
}
