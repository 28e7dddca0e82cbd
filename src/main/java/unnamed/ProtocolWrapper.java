package unnamed;

/**
 * Holds a ModelView source and adds no behaviour of its own.
 */
public final class ProtocolWrapper {

    private ModelView source;

    public ProtocolWrapper(ModelView source) {
        this.source = source;
    }
}
