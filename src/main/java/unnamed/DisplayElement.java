/*
 * Pairs each display element kind with a one-byte code; the codes skip some values, and the
 * constructor's cast stores INVALID's 0xFF as -1.
 */
package unnamed;

enum DisplayElement {
    WF_DISPLAY_ELEMENT_PAGE (0x01),
    WF_DISPLAY_ELEMENT_RECT (0x03),
    WF_DISPLAY_ELEMENT_STRING (0x04),
    WF_DISPLAY_ELEMENT_BITMAP (0x06),
    WF_DISPLAY_ELEMENT_GLOBAL_SOUND (0x08),
    WF_DISPLAY_ELEMENT_GLOBAL_STRING (0x09),
    WF_DISPLAY_ELEMENT_GLOBAL_BITMAP (0x0A),
    WF_DISPLAY_ELEMENT_INVALID (0xFF);

    final byte code;

    DisplayElement(int code) {
        this.code = (byte) code;
    }
}
