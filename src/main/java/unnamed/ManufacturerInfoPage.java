/*
 * Decodes a manufacturer information page into hardware revision (byte 3), manufacturer id (bytes
 * 4 and 5) and model number (bytes 6 and 7); bytes 1 and 2 are not read.
 */
package unnamed;

import com.dsi.ant.message.MessageUtils;

public final class ManufacturerInfoPage extends AntDataPage {

    public int hardwareRevision;
    public int manufacturerId;
    public int modelNumber;

    public ManufacturerInfoPage(byte[] payload) {
        super(payload);
        hardwareRevision = (int) MessageUtils.numberFromBytes(payload, 3, 1);
        manufacturerId = (int) MessageUtils.numberFromBytes(payload, 4, 2);
        modelNumber = (int) MessageUtils.numberFromBytes(payload,6,2);
    }

    @Override
    public final String toString() {
        return "ANT+ Manufacturer Info Page: Hardware Revision=" + hardwareRevision
            + " Manufacturer ID=" + manufacturerId + " Model Number=" + modelNumber;
    }
}
