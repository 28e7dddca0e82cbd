/*
 * Checks ApiClient's authentication against the local BackendServer. A token is obtained and saved
 * in the default shared preferences, reused without asking the server on the next authenticate,
 * refused after the server expires its tokens, and replaced by a fresh authentication.
 * TestBackend.start brings up the server and the application before each test, and
 * BackendServer.stop shuts the server down after it. The client's callbacks are read one at a time
 * as strings through recorder.next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.jalrilia.api.helper.JalriliaApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    /**
     * The preferences key the client saves its token under. The tests read it directly to see when
     * a token was stored or replaced.
     */
    private static final String TOKEN_KEY = "com.jalrilia.api.helper.Constants.applicationToken";

    private final TestBackend recorder = new TestBackend();
    private JalriliaApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = TestBackend.start();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** The token is saved just after onReady, on the auth thread. */
    private String awaitSavedToken(String previous) throws InterruptedException {
        // Up to 100 polls 50 ms apart, about 5 s, then null. Passing the previous token makes it
        // wait for a replacement instead of returning the old one.
        for (int i = 0; i < 100; i++) {
            String token = prefs.getString(TOKEN_KEY, null);
            if (token != null && !token.equals(previous)) {
                return token;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void authenticatesKeepsTheTokenAndReauthenticatesWhenItIsRefused() throws Exception {
        ApiClient client = recorder.client(app);
        client.authenticate();
        assertEquals("ready", recorder.next());
        String token = awaitSavedToken(null);
        assertNotNull(token);
        assertNotNull(client.request("application/getVersion", null, null));

        // The server forgets its tokens. The next start still reuses the saved one without asking
        // it, so the first request is refused: error 2, and a new authentication.
        BackendServer.expireAppTokens();
        client.authenticate();
        assertEquals("ready", recorder.next());
        // A refused request gives null, and the reason is kept in lastError.
        assertNull(client.request("application/getVersion", null, null));
        assertEquals("error 2", recorder.next());
        assertEquals("INVALID_APP_TOKEN", client.lastError);
        client.authenticate();
        assertEquals("ready", recorder.next());
        assertNotEquals(token, awaitSavedToken(token));
        assertNotNull(client.request("application/getVersion", null, null));
    }

    @Test
    public void aWrongSignatureIsRefused() throws Exception {
        ApiClient client = recorder.client(app);
        // A wrong secret spoils the request's signature, so authentication fails with error 0 and
        // no token is ever saved.
        client.appSecret = "not-the-secret";
        client.authenticate();
        assertEquals("error 0", recorder.next());
        assertFalse(prefs.contains(TOKEN_KEY));
    }

    @Test
    public void reportsNoConnection() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the client reports noConnection without reaching the server.
        Shadows.shadowOf(manager).setActiveNetworkInfo(null);
        recorder.client(app).authenticate();
        assertEquals("noConnection", recorder.next());
    }
}
