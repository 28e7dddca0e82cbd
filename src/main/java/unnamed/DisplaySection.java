/*
 * Pairs each display section with a one-byte code, numbered 0 to 4 in declaration order.
 */
package unnamed;

enum DisplaySection {
    WF_DISPLAY_SECTION_PAGES (0x00),
    WF_DISPLAY_SECTION_SOUNDS (0x01),
    WF_DISPLAY_SECTION_STRINGS (0x02),
    WF_DISPLAY_SECTION_BUTTONS (0x03),
    WF_DISPLAY_SECTION_BITMAPS (0x04);

    final byte code;

    private DisplaySection(int code) {
        this.code = (byte) code;
    }
}
