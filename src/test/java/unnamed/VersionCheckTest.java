/*
 * Checks how the version check classifies the app's version of 1.0 against the forced and
 * recommended versions the server names, after first authenticating the shared client.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.jalrilia.api.helper.JalriliaApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** The app is 1.0 (manifest versionName); the server names the forced and recommended ones. */
    @Test
    public void reportsUpToDateRecommendedAndForcedUpdates() throws Exception {
        JalriliaApplication app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        ApiClient client = recorder.client(app);
        client.authenticate();
        assertEquals("ready", recorder.next());
        assertEquals("1.0", app.getAppVersion());

        // Each row gives forced, recommended and expected event. At least the recommended 1.0
        // means up to date, a recommended 1.0.1 means an update is recommended, and a forced 1.0.1
        // gives error 4.
        String[][] cases = {{"0.9", "1.0", "upToDate"}, {"0.9", "1.0.1", "recommended"}, {"1.0.1", "1.10", "error 4"}};
        for (String[] each : cases) {
            BackendServer.setVersions(each[0], each[1]);
            // A new thread per case; recorder.next waits for its one event, so the cases never
            // overlap.
            new VersionCheckThread(client, app.getAppVersion()).start();
            assertEquals(each[2], recorder.next());
        }
    }
}
