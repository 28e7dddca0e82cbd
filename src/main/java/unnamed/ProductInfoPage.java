/*
 * Decodes a product information page: the supplemental revision in byte 2, the main revision in
 * byte 3 and a four-byte serial number in bytes 4 to 7.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

public final class ProductInfoPage extends AntDataPage {

    public int supplementalRevision;
    public int mainRevision;
    /**
     * Held as a long so that the full unsigned 32-bit range, up to 4294967295, fits.
     */
    public long serialNumber;

    public ProductInfoPage(byte[] payload) {
        super(payload);
        supplementalRevision = (int) MessageUtils.numberFromBytes(payload, 2, 1);
        mainRevision = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        serialNumber = MessageUtils.numberFromBytes(payload, 4, 4);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ANT+ Product Info Page:");

        sb.append(" Software Revision=");
        StringBuilder ver = new StringBuilder(String.valueOf(mainRevision));
        // 0xFF means there is no supplemental revision, so main 2 with supplemental 5 prints 2.5,
        // and with 0xFF it prints 2.
        if (supplementalRevision != 0xFF) {
            ver.append(".").append(supplementalRevision);
        }
        sb.append(ver.toString());

        // 0xFFFFFFFF means no serial number
        if (serialNumber != 4294967295L) {
            sb.append(" Serial Number=").append(serialNumber);
        }

        return sb.toString();
    }
}
