/*
 * Pins the defaults of the static feature switches and the mapping from device names and sensor
 * kinds to product types. The feature and upgrade switches must read as off and the firmware
 * checks as on only for some products, all with no setup beforehand.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.FeatureSupport.Feature;

@RunWith(RobolectricTestRunner.class)
public class CoreFeaturesTest {

    @Test
    public void keyedFeaturesStayOffSoNoFirmwareUpgradeStarts() {
        assertFalse(FeatureSupport.isEnabled(Feature.ADMIN_CONFIRMED_CONNECTION));
        assertFalse(FeatureSupport.isEnabled(Feature.CAPABILITY_ACTIVITY_CONTROL));
        // The upgrade stays off even for a product whose firmware check is on.
        assertFalse(FeatureSupport.isUpgradeEnabled(ProductType.WAHOO_KICKR));
    }

    @Test
    public void productTypesComeFromDeviceNamesOrSensorKinds() {
        assertEquals(ProductType.WAHOO_KICKR, ProductType.fromDeviceName("Wahoo KICKR 1A2B"));
        assertEquals(ProductType.STAGES_POWER, ProductType.fromDeviceName("Stages 123"));
        // A matching brand word alone is not enough, because "Stages power" gives null where
        // "Stages 123" matches.
        assertNull(ProductType.fromDeviceName("Stages power"));
        // A null name yields null instead of throwing.
        assertNull(ProductType.fromDeviceName(null));
        assertEquals(ProductType.GENERIC_HEARTRATE, ProductType.fromSensorType(AntSensors.BleDeviceKind.HEARTRATE));
        assertEquals(ProductType.WAHOO_RFLKT, ProductType.fromSensorType(AntSensors.BleDeviceKind.DISPLAY));
        // A sensor kind with no product mapping fails with an AssertionError, not a null result.
        assertThrows(AssertionError.class, () -> ProductType.fromSensorType(AntSensors.BleDeviceKind.BIKE_CADENCE));
    }

    @Test
    public void firmwareChecksAreOnByDefaultForListedProducts() {
        assertTrue(FeatureSupport.isCheckEnabled(ProductType.WAHOO_KICKR));
        assertTrue(FeatureSupport.isCheckEnabled(ProductType.MAGELLAN_ECHO));
        // STAGES_POWER is a known product type but still has its check off.
        assertFalse(FeatureSupport.isCheckEnabled(ProductType.STAGES_POWER));
        assertFalse(FeatureSupport.isCheckEnabled(ProductType.GENERIC_HEARTRATE));
    }
}
