/*
 * Runs the app's splash start through AppHost against the local test backend, checking that a
 * correct configuration reaches MainActivity with HomeFragment on screen, and that each refused
 * start returns null from AppHost.start and leaves an AlertDialog titled for its cause. The
 * backend is started before every test and stopped after it. The error test changes the AppConfig
 * singleton, the backend versions, the database file and the network in sequence, so each case
 * runs on the state the earlier cases left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.ConnectivityManager;

import com.jalrilia.trainingapps.helper.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SplashStartTest {

    @Before
    public void setUp() throws Exception {
        // Paired with BackendServer.stop in tearDown, so every test gets its own backend run.
        TestBackend.start();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** Authentication, version check and database lead into MainActivity and its home lists. */
    @Test
    public void opensTheHomeScreen() throws Exception {
        // AppHost.start returns the MainActivity once the splash has finished, and returns null
        // when the splash stops on a dialog (see assertDialog).
        MainActivity main = new AppHost().start();
        assertNotNull(main);
        assertTrue(main.currentFragment() instanceof HomeFragment);
        // visibleTexts gathers the text shown in the decor view, so the home list must already
        // show an entry named Col du Lac.
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Col du Lac"));
    }

    /** Refused authentication, a forced update and no network each stop the splash on its dialog. */
    @Test
    public void stopsOnItsErrorDialogs() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Any secret other than the app_secret resource makes authentication fail.
        AppConfig.getInstance().appSecret = "wrong";
        assertDialog(app.getString(R.string.error_launch_app_unable_start_jalrilia_api_title));

        // Restoring the real secret lets the next cases get past authentication to the later
        // checks.
        AppConfig.getInstance().appSecret = app.getString(R.string.app_secret);
        // With both versions at 2.0 the version check refuses the app, while 0.9 and 1.0 below let
        // the start move on to the database step.
        BackendServer.setVersions("2.0", "2.0");
        assertDialog(app.getString(R.string.error_launch_app_incompatible_version_title));

        BackendServer.setVersions("0.9", "1.0");
        // Deleting the database and putting a directory at its path means the database cannot be
        // opened there.
        app.deleteDatabase(app.getPackageName());
        app.getDatabasePath(app.getPackageName()).mkdirs();
        assertDialog(app.getString(R.string.error_launch_app_initialize_application_title));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the start reads as no internet connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertDialog(app.getString(R.string.error_launch_app_internet_disabled_title));
    }

    /** A retired flavour stops on its dialog; with no store app, its button opens the store's web page. */
    @Test
    public void retiredFlavourSendsItsUsersToTheStoreWebPage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Setting tilesUrl to trainer makes the start treat the app as the retired flavour.
        AppConfig.getInstance().tilesUrl = "trainer";
        assertDialog(app.getString(R.string.dialog_obsolete_jalrilia_training_title));
        // A browser activity is registered for this exact web intent, so only a click that opens
        // this URL can resolve.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.training"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that nothing resolves throws, so the test
        // fails unless the button falls back to the registered web URL.
        shadowOf((Application) app).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click on the main looper before the started intent is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(web.getData(), shadowOf((Application) app).getNextStartedActivity().getData());
    }

    /**
     * Starts a fresh AppHost, expects null from start, and compares the dialog it holds with the
     * expected title.
     */
    private static void assertDialog(String title) throws Exception {
        // Clears the dialogs recorded by earlier cases in the same test.
        ShadowAlertDialog.reset();
        AppHost host = new AppHost();
        assertNull(host.start());
        assertEquals(title, shadowOf(host.dialog).getTitle());
    }
}
