/*
 * Classifies the payload's first byte into a PageRange at construction; toString prints that range
 * before the payload's hex bytes.
 */
package unnamed;

/**
 * Encapsulate a message data page
 */
public abstract class AntDataPage extends AntDataPayload {

    protected final PageRange pageType;

    protected AntDataPage(byte[] payload) {
        super(payload);
        pageType = PageRange.rangeOf(getFirstByte());
    }

    @Override
    public String toString() {
        return pageType + ":" + hexString();
    }

}
