/*
 * Runs the account flows end to end under Robolectric against BackendServer: sign-in through the
 * login web page, the partner session's token refresh, voucher redeem and subscription, preference
 * upload, activity removal, the sharing page and a full session sync. Listener calls from worker
 * threads go into the events queue, and the test thread waits on it with next(). Work posted to
 * the main looper is driven by idleUntil. setUp clears the manager singletons and starts the
 * backend, and tearDown stops it, so each test begins with no earlier manager state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.jalrilia.api.helper.JalriliaApplication;
import com.jalrilia.api.helper.util.preference.HeightPreference;
import com.jalrilia.api.helper.util.preference.WeightPreference;
import com.jalrilia.trainingapps.helper.LoginActivity;
import com.jalrilia.trainingapps.helper.StravaWebviewActivity;
import com.jalrilia.trainingapps.helper.SubscribeActivity;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncTest {

    /**
     * Returned by TestBackend.start(), and used as the context for intents, preferences and the
     * managers.
     */
    private JalriliaApplication app;
    /**
     * A blocking queue, so listener calls on worker threads can hand events to the test thread
     * waiting in next(). It is unbounded, so add never blocks.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Shared by every sign-in, and opensTheSharingPage... checks that this same instance is put
     * back as UserManager's listener.
     */
    private final UserListener userListener = new UserListener() {
        @Override public void onConnected(boolean propose) { events.add("connected"); }
        @Override public void onConnectFailed() { events.add("connectFailed"); }
        @Override public void onOauthCodeFailed() { events.add("oauthFailed"); }
        @Override public void onOauthCodeReceived(String oauthCode) { events.add("oauth"); }
    };

    @Before
    public void setUp() throws Exception {
        // Each manager keeps its singleton in a static field named instance. Nulling it keeps
        // state from an earlier test, such as a signed-in user or a listener, from carrying over.
        // The field is looked up by name, so renaming it breaks every test here.
        for (Class<?> singleton : new Class<?>[]{UserManager.class, GeonauteSession.class, SubscriptionManager.class, SessionManager.class}) {
            java.lang.reflect.Field instance = singleton.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        recorder.client(app).authenticate();
        // The recorder's first event must be ready, which means the app authenticated with the
        // backend before any test starts.
        assertEquals("ready", recorder.next());
    }

    @After
    public void tearDown() {
        // AppConfig is not in the reset loop above, so the value the sync test writes to
        // retryCount is put back to 0 here for later tests.
        AppConfig.getInstance().retryCount = 0;
        BackendServer.stop();
    }

    /**
     * Waits up to 10 s. On timeout it returns "timeout" rather than null, so the assertion fails
     * as a visible value mismatch.
     */
    private String next() throws InterruptedException {
        String event = events.poll(10, TimeUnit.SECONDS);
        return event == null ? "timeout" : event;
    }

    /** What the browser does on the stand-in sign-in page: posts the form, gets the redirect. */
    private static String submitLogin(String userName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.baseUrl() + "/login").openConnection();
        // Redirects are not followed, so the 302 can be checked and its Location, which carries
        // the login code, handed on as a browser would.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        // In the form body the password equals the user name, and redirectUri is the app's own
        // scheme URL, URL-encoded.
        connection.getOutputStream().write(("userName=" + userName + "&password=" + userName + "&redirectUri="
                + URLEncoder.encode("com.jalrilia.trainingapps.helper://", "UTF-8")).getBytes("UTF-8"));
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** Signs userName in through the login screen and the code exchange, as MainActivity does. */
    private UserManager signIn(String userName) throws Exception {
        Intent intent = new Intent(app, LoginActivity.class).putExtra("param_login_url", BackendServer.baseUrl() + "/login");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // The WebView is taken as the first child of the content view, so a layout that wrapped it
        // in another view would break this lookup.
        WebView webView = (WebView) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(BackendServer.baseUrl() + "/login", shadowOf(webView).getLastLoadedUrl());
        // The WebView client must intercept the redirect and return true. LoginActivity then
        // finishes with result code 1 and puts the code in its result intent under login_code.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, submitLogin(userName)));
        assertEquals(1, shadowOf(login).getResultCode());

        UserManager user = UserManager.getInstance();
        // The singleton was reset in setUp, so its context, client and listener are set by hand
        // before UserConnectThread uses them. The thread reports through userListener, which is
        // why the next line waits for connected.
        user.context = app;
        user.apiClient = ApiClient.getInstance();
        user.listener = userListener;
        new UserConnectThread(user, shadowOf(login).getResultIntent().getStringExtra("login_code")).start();
        assertEquals("connected", next());
        return user;
    }

    private void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Runs at most 100 rounds of queued main-looper work, each followed by a 50 ms sleep,
        // which is about 5 s. It returns silently when time runs out, so the assertion after it is
        // what reports the failure.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void signsInThroughTheLoginPageAndSignsOut() throws Exception {
        UserManager user = signIn("alice");
        assertEquals("alice", user.userName);
        assertEquals("u1a2b3", user.hashId);
        // Signing in stores the user info under this preference key, and logout must remove it as
        // well as clearing the in-memory login.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).contains("com.jalrilia.api.helper.Constants.userInfo"));

        user.logout();
        assertFalse(user.isLoggedIn());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("com.jalrilia.api.helper.Constants.userInfo"));
    }

    @Test
    public void partnerSessionIsRefreshedOnceWithItsRefreshToken() throws Exception {
        GeonauteSession session = GeonauteSession.getInstance();
        session.context = app;
        session.listener = new GeonauteListener() {
            @Override public void onAuthCodeReceived(String accessToken) { events.add("token " + accessToken); }
            @Override public void onAuthFailed() { events.add("failure"); }
        };
        String redirect = submitLogin("bob");
        // indexOf finds the start of "code=", and +5 skips its five characters, so a Location
        // ending in ?code=abc passes abc to the session.
        session.connectWithAuthCode(redirect.substring(redirect.indexOf("code=") + 5));
        String event = next();
        // The event carries storageAccessToken. accessToken is a separate field, which the refresh
        // checks below use.
        assertEquals("token " + session.storageAccessToken, event);
        assertEquals("ldu4d5e6", session.ldid);

        String token = session.accessToken;
        String used = session.refreshToken;
        // The first refresh with the stored refresh token succeeds and replaces accessToken. Using
        // the same token a second time is refused, so it can be used only once.
        assertTrue(session.refreshAccessToken(used));
        assertNotEquals(token, session.accessToken);
        assertFalse(session.refreshAccessToken(used));
    }

    @Test
    public void subscriptionStaysUnpaidUntilAVoucherIsRedeemed() throws Exception {
        UserManager user = signIn("alice");
        SubscriptionManager subscription = SubscriptionManager.getInstance();
        subscription.context = app;
        subscription.apiClient = ApiClient.getInstance();
        subscription.accessToken = user.accessToken;
        // The feature name comes from AppConfig's tilesUrl, and the redeem threads below get the
        // same value through subscription.featureName.
        subscription.setFeatureName(AppConfig.getInstance().tilesUrl);
        subscription.listener = new SubscriptionListener() {
            @Override public void onSubscriptionChecked(boolean changed) { events.add("checked"); }
            @Override public void onSubscriptionListChecked(boolean hasItems) { events.add("list " + hasItems); }
        };
        subscription.loadSubscription();
        assertEquals("checked", next());
        // A freshly signed-in account has no subscription end date.
        assertFalse(subscription.hasEndDate());

        VoucherManager vouchers = new VoucherManager();
        vouchers.callback = new VoucherCallback() {
            @Override public void onVoucherRedeemed() { events.add("redeemed"); }
            @Override public void onVoucherInvalid() { events.add("invalid"); }
        };
        // Before the backend knows the code, the request yields null and the thread reports
        // invalid.
        new VoucherRedeemThread(vouchers, "ABCD1234", subscription.featureName, user.accessToken).start();
        assertEquals("invalid", next());
        // Registers the code with the backend, so the same redeem now gets a reply and reports
        // redeemed.
        BackendServer.addVoucher("ABCD1234", 30);
        new VoucherRedeemThread(vouchers, "ABCD1234", subscription.featureName, user.accessToken).start();
        assertEquals("redeemed", next());
        // The subscription is loaded again after the redeem, before hasEndDate is checked.
        subscription.loadSubscription();
        assertEquals("checked", next());
        assertTrue(subscription.hasEndDate());

        // The checkout page opens signed in; its return to the app ends the screen with 1.
        Intent intent = new Intent(app, SubscribeActivity.class).putExtra("subscribe_oauth_code", "c0de");
        SubscribeActivity checkout = Robolectric.buildActivity(SubscribeActivity.class, intent).setup().get();
        WebView webView = (WebView) checkout.findViewById(R.id.wvSubscribe);
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("/oauth/?code=c0de&redirectUri="));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, app.getPackageName() + "://subscribed"));
        assertEquals(1, shadowOf(checkout).getResultCode());
    }

    @Test
    public void editedPreferencesArePushedToTheAccountInItsUnits() throws Exception {
        UserManager user = signIn("bob");
        ActivityController<FragmentPreferences> screen = Robolectric.buildActivity(FragmentPreferences.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.flFragment);
        ((ListPreference) fragment.findPreference("unit")).setValue("english");
        ((HeightPreference) fragment.findPreference("height")).setText("70");
        ((WeightPreference) fragment.findPreference("weight")).setText("143");
        screen.pause();

        // Stored in centimetres and kilograms; sent to the account when the screen pauses.
        assertEquals(178, FragmentPreferences.getHeight(PreferenceManager.getDefaultSharedPreferences(app)));
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("accessToken", user.accessToken));
        final JSONObject[] settings = new JSONObject[1];
        // The upload runs asynchronously, so the settings are fetched every round until the weight
        // reads 65. The one-element array lets the lambda keep the last reply for the checks that
        // follow.
        idleUntil(() -> (settings[0] = (JSONObject) ApiClient.getInstance().request("user/getSettings", params, null)).getInt("weight") == 65);
        assertEquals(65, settings[0].getInt("weight"));
        assertEquals(178, settings[0].getInt("height"));
        assertEquals("english", settings[0].getString("unit"));
    }

    /** After switching to english units, the weight and height dialogs open on the stored values in pounds and inches. */
    @Test
    public void weightAndHeightDialogsOpenInTheChosenUnit() throws Exception {
        // The stored values are metric, 84 kg and 188 cm. commit() writes them synchronously, so
        // the screen built next reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("weight", 84).putInt("height", 188).commit();
        ActivityController<FragmentPreferences> screen = Robolectric.buildActivity(FragmentPreferences.class).setup();
        PreferenceFragment fragment = (PreferenceFragment) screen.get().getFragmentManager().findFragmentById(R.id.flFragment);
        ((ListPreference) fragment.findPreference("unit")).setValue("english");
        android.preference.PreferenceScreen root = fragment.getPreferenceScreen();
        Object weight = fragment.findPreference("weight");
        String[] shown = new String[2];
        // Each preference is clicked by its index in the root adapter, which opens its dialog and
        // fills its EditText from the stored value in the chosen unit.
        for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
            Object item = root.getRootAdapter().getItem(i);
            if (item == weight || item == fragment.findPreference("height")) {
                root.onItemClick(null, null, i, 0);
                // Slot 0 takes the weight text and slot 1 the height text, whatever order the
                // adapter lists them in.
                shown[item == weight ? 0 : 1] = ((android.preference.EditTextPreference) item).getEditText().getText().toString();
            }
        }
        // 84 kg ÷ 0.4536 ≈ 185.2 lb, shown as 185, and 188 cm ÷ 2.54 ≈ 74.0 in, shown as 74.
        assertEquals("185", shown[0]);
        assertEquals("74", shown[1]);
    }

    @Test
    public void removesTheUsersActivityOnTheBackendOnce() throws Exception {
        UserManager user = signIn("alice");
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userId", user.hashId));
        params.add(new BasicNameValuePair("trainingMode", "1"));
        // Creates an activity for the user directly on the backend and keeps the id from the JSON
        // reply.
        String activityId = ((JSONObject) ApiClient.getInstance().request("activity/create", params, null)).getString("id");
        ActivityRemoveListener listener = new ActivityRemoveListener() {
            @Override public void onRemoveSucceeded() { events.add("removed"); }
            @Override public void onRemoveFailed() { events.add("failed"); }
        };

        // Idling the main looper lets the task's result reach the listener before next() reads it.
        new ActivityRemoveTask(listener, ApiClient.getInstance(), activityId).execute();
        idleUntil(() -> !events.isEmpty());
        assertEquals("removed", next());
        // Removing the same id a second time must report failure, because the activity is already
        // gone.
        new ActivityRemoveTask(listener, ApiClient.getInstance(), activityId).execute();
        idleUntil(() -> !events.isEmpty());
        assertEquals("failed", next());
    }

    @Test
    public void opensTheSharingPageSignedInAndAStravaSegment() throws Exception {
        signIn("alice");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SharingFragment sharing = new SharingFragment();
        // commitNow attaches the fragment synchronously, so its WebView exists before the wait
        // below.
        host.getFragmentManager().beginTransaction().add(android.R.id.content, sharing).commitNow();
        // The sharing URL is loaded after the fragment attaches, so the looper is idled until a
        // URL has been loaded.
        idleUntil(() -> shadowOf(sharing.webView).getLastLoadedUrl() != null);
        // Expects an https host's /oauth/ path with a code made of word characters, redirecting to
        // an https /sharing/embed page.
        assertTrue(shadowOf(sharing.webView).getLastLoadedUrl().matches("https://[^/]+/oauth/\\?code=\\w+&redirectUri=https://[^/]+/sharing/embed"));
        // Leaving the page hands the session back to the listener that signed in.
        host.getFragmentManager().beginTransaction().remove(sharing).commitNow();
        assertSame(userListener, UserManager.getInstance().listener);

        Bundle extras = new Bundle();
        // The segment id 4242 becomes /segments/4242/embed in the loaded URL.
        extras.putInt("param_strava_segment_id", 4242);
        StravaWebviewActivity strava = Robolectric.buildActivity(StravaWebviewActivity.class,
                new Intent(app, StravaWebviewActivity.class).putExtras(extras)).setup().get();
        WebView segment = (WebView) strava.findViewById(R.id.stravaSegmentWebView);
        assertEquals("https://www.strava.com/segments/4242/embed", shadowOf(segment).getLastLoadedUrl());
    }

    @Test
    public void syncCreatesSavesAndImportsActivities() throws Exception {
        UserManager user = signIn("alice");
        DatabaseManager db = new DatabaseManager(app);
        db.open();
        // The local side of the sync is a video, a training activity on it, one session and one
        // data row, all written before the sync starts.
        Video video = new VideoDao(db.database).insert("v00001", "Route", 5000, 800, 10.0);
        unnamed.Activity ridden = new ActivityDao(db.database).createTraining(video.id, user.hashId, TrainingController.TrainingMode.DEFAULT);
        ActivitySession session = new ActivitySessionTable(db.database).create(ridden.id, 0, 1, null, -1, -1, null, 2.1f,
                Trainer.BikeType.ROAD_BIKE, false, 10, 60);
        new ActivitySessionDataTable(db.database).insert(session.id, 10, 100, 20f, 80, (short) 200, 120, 5, 1, 190, 1, 2000, -1);
        // The helper is closed before the sync runs and is reopened only for the checks
        // afterwards.
        db.dbHelper.close();
        // An activity recorded on another device.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("userId", user.hashId));
        params.add(new BasicNameValuePair("trainingMode", "1"));
        params.add(new BasicNameValuePair("videoId", "v00002"));
        params.add(new BasicNameValuePair("jalriliaPrimaryEquipment", "bike"));
        // This activity exists only on the backend, so after the sync the user has two: the local
        // one and this one.
        ApiClient.getInstance().request("activity/create", params, null);

        // The partner is signed in and the app is set to export new activities to it.
        GeonauteSession partner = GeonauteSession.getInstance();
        partner.context = app;
        partner.listener = new GeonauteListener() {
            @Override public void onAuthCodeReceived(String accessToken) { events.add("partner"); }
            @Override public void onAuthFailed() { events.add("failure"); }
        };
        String redirect = submitLogin("bob");
        partner.connectWithAuthCode(redirect.substring(redirect.indexOf("code=") + 5));
        assertEquals("partner", next());
        AppConfig.getInstance().retryCount = LoginDialog.Mode.FIRST;

        SessionManager sync = SessionManager.getInstance();
        sync.start(app);
        // The listener is set before connect(), which starts the work that reports to it.
        sync.listener = new WaveListener() {
            @Override public void onRefreshRequested() { events.add("refresh"); }
            @Override public void onRefreshCancelled() { events.add("cancelled"); }
            @Override public void onReloadRequested() { events.add("reload"); }
        };
        sync.connect();
        // Both reload and cancelled must arrive, in either order. The queue is only inspected
        // here, not drained.
        idleUntil(() -> events.contains("reload") && events.contains("cancelled"));
        db.open();
        // A synced session gets an end date, and the export row records the partner's ldid as its
        // platform user.
        assertTrue(new ActivitySessionTable(db.database).findById(session.id).endDate > 0);
        assertEquals(2, new ActivityDao(db.database).getByUser(user.hashId).size());
        assertEquals(partner.ldid, new ActivityExportDao(db.database).getByActivity(ridden.id).get(0).platformUserId);
        db.dbHelper.close();
    }
}
