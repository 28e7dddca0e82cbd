/*
 * Maps an ANT page number to the named block of page numbers that contains it.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

public enum PageRange {

    DEVICE_TYPE_SPECIFIC(0, 0x3F),
    COMMON(0x40, 0x5D),
    BROADCAST_FIT(0x5E, 0x7F),
    MANUFACTURER_SPECIFIC(0xF0, 0xFF),
    UNKNOWN(0xFFFF, 0xFFFF),
    ;

    private static final PageRange[] ranges = values();

    private final int firstPage;
    private final int lastPage;

    PageRange(int firstPage, int lastPage) {
        this.firstPage = firstPage;
        this.lastPage = lastPage;
    }

    public static PageRange rangeOf(int page) {

        // The first range in declaration order that contains the page wins: 0x50 gives COMMON,
        // while 0x80 to 0xEF match no range and give UNKNOWN.
        for (PageRange range : ranges) {
            if (MessageUtils.inRange(page, range.firstPage, range.lastPage)) {
                return range;
            }
        }

        return UNKNOWN;

    }

}
