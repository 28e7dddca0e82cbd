package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileScreensTest {

    @Before
    public void setUp() throws Exception {
        TestBackend recorder = new TestBackend();
        recorder.client(TestBackend.start()).authenticate();
        assertEquals("ready", recorder.next());
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** The brand step of the configurator: bike models of the flavour, asked of the backend. */
    @Test
    public void configuratorListsTheBrandsAndModelsTheBackendSendsForTheType() throws Exception {
        final List<Workout> shown = new ArrayList<>();
        final List<Boolean> scanning = new ArrayList<>();
        new SensorListPresenter(new SensorListView() {
            @Override public void showSensors(List<Workout> sensors) { shown.addAll(sensors); }
            @Override public void setScanning(boolean status) { scanning.add(status); }
        }, TrainerBridge.TrainerType.HOME_TRAINER);
        for (int i = 0; i < 200 && shown.isEmpty(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("[true]", scanning.toString());
        assertEquals(2, shown.size());
        Workout elite = shown.get(0);
        assertEquals("Elite", elite.name);
        assertEquals(2, elite.steps.size());
        Protocol fec = elite.steps.get(1).getMetrics().get(0);
        assertEquals("fecBike", fec.key);
        assertEquals(2, fec.type);
        // The speed and cadence sensor is skipped for every flavour, so no sensor list is left.
        assertEquals(null, elite.cooldownSteps);
        assertEquals("Bike", shown.get(1).steps.get(0).label);
        assertEquals(1, shown.get(1).steps.size());
    }
}
