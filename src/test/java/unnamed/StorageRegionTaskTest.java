/*
 * Checks that the storage region lookup reports the backend's region code to its listener, and
 * reports a failure once the backend is gone. The listener pushes into a blocking queue, so the
 * test can wait up to ten seconds for each asynchronous result.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.jalrilia.api.helper.JalriliaApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class StorageRegionTaskTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    private final StorageRegionListener listener = new StorageRegionListener() {
        @Override
        public void onRegionLoaded(String code) {
            results.add(code);
        }

        @Override
        public void onRegionFailed() {
            results.add("failed");
        }
    };

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void looksUpTheRegionAndReportsAFailedLookup() throws Exception {
        JalriliaApplication app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        // Authentication is awaited before the lookup so the task runs against a client that has
        // reported ready.
        recorder.client(app).authenticate();
        assertEquals("ready", recorder.next());

        new StorageRegionTask(listener).execute();
        assertEquals("France", results.poll(10, TimeUnit.SECONDS));

        // Stopping the server mid-test makes the second lookup unable to reach it, which produces
        // the failure callback.
        BackendServer.stop();
        new StorageRegionTask(listener).execute();
        assertEquals("failed", results.poll(10, TimeUnit.SECONDS));
    }
}
