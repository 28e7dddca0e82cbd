/*
 * Builds the ShiftingPage subclass for a payload's first byte, and returns null when the page
 * number is not recognised.
 */
package unnamed;

/**
 * Factory class for creating ShiftingPage objects.
 */
public final class ShiftingPageFactory {
    private static final Logger logger = new Logger("ANTPlusShiftingDataPageFactory");
    public static ShiftingPage create(byte[] payloadBytes){
        ShiftingPage page = null;
        // Read as a signed byte, so a page number of 0x80 or more is passed on and logged as a
        // negative value.
        byte pageNumber = payloadBytes[0];
        ShiftingPage.ShiftingPageType pageType = ShiftingPage.ShiftingPageType.fromCode(pageNumber);
        switch(pageType){
            case SHIFT_SYSTEM_STATUS:
                page = new ShiftSystemStatusPage(payloadBytes);
                break;
            case UNKNOWN:
                logger.warn("Received unknown data page: " + pageNumber);
                break;
            default:
                break;
        }
        return page;
    }
}
