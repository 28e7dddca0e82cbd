/*
 * Abstract helper that ignores every packet and has no listeners of its own to clear.
 */
package unnamed;

public abstract class SessionStateControl extends BaseHelper implements SessionStateControlCapability {
	private static final Logger logger = new Logger("SessionStateControlHelper");

	public SessionStateControl(Host host) {
		super(host);
	}

	@Override
	public void processPacket(Packet packet) {
	}

	@Override
	protected void clearListeners() {
	}
}
