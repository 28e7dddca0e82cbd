package unnamed;

/**
 * Holds the view of a protocol session (its SessionListener) and adds no behaviour of its own.
 */
public final class ProtocolWrapper {

    private SessionListener source;

    public ProtocolWrapper(SessionListener source) {
        this.source = source;
    }
}
