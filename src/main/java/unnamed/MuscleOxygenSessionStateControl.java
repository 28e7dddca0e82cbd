/*
 * Holds the latest MuscleOxygenDevice session that callers supply and marks the
 * SessionStateControlPoint capability each time one is set. It handles no packets and keeps no
 * listeners.
 */
package unnamed;

public final class MuscleOxygenSessionStateControl extends SessionStateControl {
    private static final Logger logger = new Logger("ANTPlusMuscleOxygenSessionStateControlHelper");
    private final SessionStateHolder holder = new SessionStateHolder();

    public MuscleOxygenSessionStateControl(BaseHelper.Host host) {
        super(host);
    }

    @Override
    protected final void clearListeners() {
    }

    @Override
    public final void processPacket(Packet packet) {
    }

    /**
     * The value is stored under the holder's lock, and the capability is registered after the lock
     * is released, on every call.
     */
    public final void setSessionState(MuscleOxygenDevice sessionState) {
        synchronized (holder) {
            holder.session = sessionState;
        }
        registerCapability(Capability.CapabilityType.SessionStateControlPoint);
    }

    static final class SessionStateHolder {
        MuscleOxygenDevice session;

        private SessionStateHolder() {
            // Null until setSessionState is first called.
            this.session = null;
        }
    }
}
