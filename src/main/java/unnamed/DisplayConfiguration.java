/*
 * Collects the pages in the order they are added, and builds the byte image that is sent to the
 * device. Every page goes into the image, including hidden ones. Hidden pages are left out only of
 * the lookup by id.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The pages a display shows. visiblePages holds the pages that are not hidden, in order.
 */
public class DisplayConfiguration {
    public final List<Page> pages = new ArrayList<>();
    public final List<Page> visiblePages = new ArrayList<>();

    /**
     * The hidden flag is read once, here. Changing it on a page that is already added does not
     * move the page into or out of visiblePages.
     */
    public final void addPage(Page page) {
        pages.add(page);
        if (!page.hidden) {
            visiblePages.add(page);
        }
    }

    /** The visible page with the given id, or null. */
    public final Page visiblePageAt(int id) {
        // Only visible pages are searched, so a hidden page's id gives null. When two visible
        // pages share an id, the first one added wins.
        for (Page page : visiblePages) {
            if (page.id == id) {
                return page;
            }
        }
        return null;
    }

    /** The configuration as the device stores it: version, page count, then each page's id, element count and elements. */
    public final byte[] getConfigBytes(int version) throws IOException {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits of each count and id. So 256
        // pages would be written as 0. Example: version 3 with one page, id 5, holding two
        // elements gives 03 01 05 02, followed by the elements' bytes.
        stream.write(version);
        stream.write(pages.size());
        for (Page page : pages) {
            stream.write(page.id);
            stream.write(page.getElements().size());
            for (PageElement element : page.getElements()) {
                element.writeConfig(stream);
            }
        }
        return stream.toByteArray();
    }
}
