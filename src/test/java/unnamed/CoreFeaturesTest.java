package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.FeatureSupport.Feature;

@RunWith(RobolectricTestRunner.class)
public class CoreFeaturesTest {

    @After
    public void turnFeaturesOff() throws Exception {
        final Field enabled = FeatureSupport.class.getDeclaredField("enabledFeatures");
        enabled.setAccessible(true);
        ((Set<?>) enabled.get(null)).clear();
    }

    @Test
    public void aFeatureTurnsOnOnlyWithItsOwnKey() {
        assertFalse(FeatureSupport.isEnabled(Feature.ADMIN_CONFIRMED_CONNECTION));
        assertFalse(FeatureSupport.enable(new UUID(-1103833908732997767L, 0)));
        assertFalse(FeatureSupport.isEnabled(Feature.ADMIN_CONFIRMED_CONNECTION));

        assertTrue(FeatureSupport.enable(new UUID(-1103833908732997767L, -8710451073919780998L)));
        assertTrue(FeatureSupport.isEnabled(Feature.ADMIN_CONFIRMED_CONNECTION));
        assertFalse(FeatureSupport.isEnabled(Feature.CAPABILITY_ACTIVITY_CONTROL));
    }

    @Test
    public void firmwareUpgradeNeedsTheSdkFeatureAndAListedProduct() {
        assertFalse(FeatureSupport.isUpgradeEnabled(ProductType.WAHOO_KICKR));
        FeatureSupport.enable(new UUID(2742998735735440036L, -7734123329851310238L));
        assertTrue(FeatureSupport.isUpgradeEnabled(ProductType.WAHOO_KICKR));
        assertFalse(FeatureSupport.isUpgradeEnabled(ProductType.MAGELLAN_ECHO));
        assertFalse(FeatureSupport.isUpgradeEnabled(ProductType.GENERIC_HEARTRATE));
    }

    @Test
    public void productTypesComeFromDeviceNamesOrSensorKinds() {
        assertEquals(ProductType.WAHOO_KICKR, ProductType.fromDeviceName("Wahoo KICKR 1A2B"));
        assertEquals(ProductType.STAGES_POWER, ProductType.fromDeviceName("Stages 123"));
        assertNull(ProductType.fromDeviceName("Stages power"));
        assertNull(ProductType.fromDeviceName(null));
        assertEquals(ProductType.GENERIC_HEARTRATE, ProductType.fromSensorType(AntSensors.BleDeviceKind.HEARTRATE));
        assertEquals(ProductType.WAHOO_RFLKT, ProductType.fromSensorType(AntSensors.BleDeviceKind.DISPLAY));
        assertThrows(AssertionError.class, () -> ProductType.fromSensorType(AntSensors.BleDeviceKind.BIKE_CADENCE));
    }

    @Test
    public void firmwareChecksAreOnByDefaultForListedProducts() {
        assertTrue(FeatureSupport.isCheckEnabled(ProductType.WAHOO_KICKR));
        assertTrue(FeatureSupport.isCheckEnabled(ProductType.MAGELLAN_ECHO));
        assertFalse(FeatureSupport.isCheckEnabled(ProductType.STAGES_POWER));
        assertFalse(FeatureSupport.isCheckEnabled(ProductType.GENERIC_HEARTRATE));
    }
}
