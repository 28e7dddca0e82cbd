/*
 * Element of a display page that encodes its updates and its configuration entry as bytes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * One element of a display page, addressed on the device by its id within the page. The version
 * counts its changes.
 */
public class PageElement {
    public final int id;
    private final String key;
    boolean hidden;
    int version;

    public PageElement(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public final String getKey() {
        return key;
    }

    public final boolean isHidden() {
        return hidden;
    }

    /** Element id, update type, then the update: the hidden flag, or the value's length and bytes. */
    public ByteArrayOutputStream encode(UpdateType updateType) throws IOException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(id);
        // The update type's ordinal is the code written, so reordering UpdateType changes the
        // bytes sent.
        stream.write(updateType.ordinal());
        // Only the hidden update appends a value byte here; for any other type the returned stream
        // holds just the two header bytes.
        if (updateType == UpdateType.HIDDEN) {
            stream.write(hidden ? 1 : 0);
        }
        return stream;
    }

    /** The element as it is stored in the configuration: id, key length and key. */
    void writeConfig(ByteArrayOutputStream stream) throws IOException {
        // write(int) keeps only the low eight bits, so the id and the key's byte length take one
        // byte each; a 300-byte key records 44.
        final byte[] keyBytes = key.getBytes("UTF-8");
        stream.write(id);
        stream.write(keyBytes.length);
        stream.write(keyBytes);
    }
}
