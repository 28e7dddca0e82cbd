package unnamed;

/**
 * Holds the view of the configurator model step (its ModelView) and adds no behaviour of its own.
 */
public final class ProtocolWrapper {

    private ModelView source;

    public ProtocolWrapper(ModelView source) {
        this.source = source;
    }
}
