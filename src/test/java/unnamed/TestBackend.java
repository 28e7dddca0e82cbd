package unnamed;

import com.jalrilia.api.helper.JalriliaApplication;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/**
 * Starts the backend stand-in on a free port, points the app's base URL setting at it the way the
 * app does at start, and records what ApiClient reports to its listener.
 */
final class TestBackend implements ApiListener {

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    static JalriliaApplication start() throws Exception {
        // A fresh client and config for each test, as in a new app process.
        for (Class<?> singleton : new Class<?>[]{ApiClient.class, AppConfig.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Port 0 lets the system pick a free port, and baseUrl afterwards reports the one actually
        // bound.
        BackendServer.start(0);
        JalriliaApplication app = (JalriliaApplication) RuntimeEnvironment.getApplication();
        app.initConfig();
        AppConfig.getInstance().baseUrl = BackendServer.baseUrl();
        app.initApiPaths();
        return app;
    }

    /** The shared client, bound to the app and to this recorder, as the splash screen binds it. */
    ApiClient client(JalriliaApplication app) {
        ApiClient client = ApiClient.getInstance();
        client.contextRef = new java.lang.ref.WeakReference<android.content.Context>(app);
        client.listener = this;
        client.appKey = AppConfig.getInstance().appKey;
        client.appSecret = AppConfig.getInstance().appSecret;
        return client;
    }

    String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        // A ten-second poll that returns null is turned into "timeout", so a callback that never
        // arrives fails as an unequal string rather than as a null.
        return event == null ? "timeout" : event;
    }

    @Override public void onReady() { events.add("ready"); }
    /**
     * Only the code is recorded, which is why the forced-update case in VersionCheckTest compares
     * against "error 4".
     */
    @Override public void onError(int code, String source) { events.add("error " + code); }
    @Override public void onUpToDate() { events.add("upToDate"); }
    @Override public void onRecommendedUpdate() { events.add("recommended"); }
    @Override public void onNoConnection() { events.add("noConnection"); }
}
