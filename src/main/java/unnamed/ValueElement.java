/*
 * Holds a text value; each change bumps the element's version. For value updates, encode appends
 * that text to the base encoding.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A page element that shows a text value.
 */
public class ValueElement extends PageElement {
    private String value = "";

    public ValueElement(int id, String key) {
        super(id, key);
    }

    public final void setValue(String value) {
        this.value = value;
        version++;
    }

    @Override
    public ByteArrayOutputStream encode(UpdateType updateType) throws IOException {
        final ByteArrayOutputStream stream = super.encode(updateType);
        if (updateType == UpdateType.VALUE) {
            final byte[] bytes = value.getBytes("UTF-8");
            // The length goes first as a single byte, then the UTF-8 bytes, e.g. "Hi" writes 2,
            // 'H', 'i'.
            stream.write(bytes.length);
            stream.write(bytes);
        }
        return stream;
    }
}
