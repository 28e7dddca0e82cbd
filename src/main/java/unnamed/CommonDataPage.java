/*
 * Maps an ANT+ common page number to one of three known pages, with a catch-all for every other
 * number.
 */
package unnamed;

/**
 * The ANT+ common pages this app decodes, by page number.
 */
public enum CommonDataPage {
    MANUFACTURER_IDENTIFICATION(0x50),
    PRODUCT_INFORMATION(0x51),
    BATTERY_STATUS(0x52),
    UNRECOGNIZED(-1);

    private final int pageNumber;

    CommonDataPage(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Scans the constants in order and never returns null: 0x52 gives BATTERY_STATUS, while 0x53
     * falls through to UNRECOGNIZED.
     */
    public static CommonDataPage getValueFromInt(int pageNumber) {
        for (CommonDataPage page : values()) {
            if (page.pageNumber == pageNumber) return page;
        }
        return UNRECOGNIZED;
    }
}
