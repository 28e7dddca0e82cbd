/*
 * Checked exception that carries only a message about the rejected bytes.
 */
package unnamed;

/**
 * Received bytes that do not make a valid packet.
 */
public class PacketException extends Exception {

	public PacketException(String message) {
		super(message);
	}
}
