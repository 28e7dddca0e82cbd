/*
 * Pairs each display data source with a one-byte code; the cast stores INVALID's 0xFF as -1.
 */
package unnamed;

enum DisplayDataSource {
    WF_DISPLAY_DATA_SOURCE_DEFAULT (0x00),
    WF_DISPLAY_DATA_SOURCE_SYSTEM (0x01),
    WF_DISPLAY_DATA_SOURCE_GLOBAL (0x02),
    WF_DISPLAY_DATA_SOURCE_INVALID (0xFF);
    byte code;
    DisplayDataSource(int code) {
        this.code = (byte) code;
    }
}
