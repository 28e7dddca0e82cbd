/*
 * Drives the main screen, and the screens it opens, under Robolectric against the local backend.
 * It covers home counts, drawer and menu entries, search, filters, map search, segments, user
 * pages, subscribe, vouchers, sign-in and sign-out, and the training log with its sync, upload,
 * export, delete and resume. It also covers the equipment icon, the Bluetooth hint and auto play.
 * Each test gets reset process state and a started MainActivity from AppHost, with the
 * started-activity queue cleared so the first getNextStartedActivity call sees what the test
 * itself caused. Helpers seed the database directly, sign in by posting to the backend's login
 * page and feeding the code back as LoginActivity's result, and pick a profile as the profile list
 * would return it. Asynchronous work is awaited through AppHost.runUntil.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.jalrilia.trainingapps.helper.LoginActivity;
import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.SubscribeActivity;
import com.jalrilia.trainingapps.helper.activity.play.PlayActivity;
import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;
import com.jalrilia.trainingapps.helper.profile.ProfileListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * The main screen started in setUp; a few tests start a second one to read changed settings at
     * start-up.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // The backend comes first, then the reset, then the activity, so the new main screen loads
        // its content from a running backend against reset state.
        TestBackend.start();
        AppHost.freshProcess();
        main = new AppHost().start();
        // Activities started while the main screen loads are dropped, so each test's first
        // getNextStartedActivity is one the test caused.
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** The home counts are each list's own total: one featured and two public playlists. */
    @Test
    public void homeShowsEachListsCount() {
        // playlists_count is a format string that takes the count as a string, so the expected
        // text is built the same way.
        String count = main.getString(R.string.playlists_count);
        assertEquals(String.format(count, "1"), ((android.widget.TextView) main.findViewById(R.id.tvFeaturedCount)).getText().toString());
        assertEquals(String.format(count, "2"), ((android.widget.TextView) main.findViewById(R.id.tvPublicPlaylistsCount)).getText().toString());
    }

    /** Subscribe while signed in fetches an oauth code and opens the checkout screen with it. */
    @Test
    public void subscribeOpensTheCheckoutScreen() throws Exception {
        signIn("alice");
        // Activities started by signing in are dropped, so the next one is the checkout screen.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.userSubscribe).performClick();
        // The one-element array lets the lambda keep the intent it found; polling again would
        // consume the next one.
        Intent[] next = new Intent[1];
        AppHost.runUntil(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(SubscribeActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(next[0].getStringExtra("subscribe_oauth_code").length() > 0);
        // No dialog remains open once the checkout screen has been started.
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
    }

    /** A 600 s ride saved on another device shows 10:00 in the log once synced down at sign-in, and ends 600 s after its start. */
    @Test
    public void trainingLogShowsASyncedRidesDuration() throws Exception {
        java.util.List<org.apache.http.NameValuePair> params = new java.util.ArrayList<>();
        params.add(new org.apache.http.message.BasicNameValuePair("userName", "alice"));
        // The backend's user id for the account is looked up first, because activity/create takes
        // that id rather than the name.
        String hashId = ((org.json.JSONObject) ApiClient.getInstance().request("user/getInfo", params, null)).getString("userId");
        params.clear();
        params.add(new org.apache.http.message.BasicNameValuePair("userId", hashId));
        params.add(new org.apache.http.message.BasicNameValuePair("trainingMode", "1"));
        params.add(new org.apache.http.message.BasicNameValuePair("videoId", "v00002"));
        org.json.JSONObject created = (org.json.JSONObject) ApiClient.getInstance().request("activity/create", params, null);
        params.clear();
        params.add(new org.apache.http.message.BasicNameValuePair("activitySessionId", created.getJSONObject("session").getString("id")));
        // Both the session's real time and its single sample's elapsed time are 600000 ms, i.e.
        // 600 s.
        params.add(new org.apache.http.message.BasicNameValuePair("realActivityTime", "600000"));
        params.add(new org.apache.http.message.BasicNameValuePair("data", "[{\"elapsedTime\":600000,\"distance\":4000}]"));
        ApiClient.getInstance().request("activity/saveSession", params, null);
        // Signing in starts the sync that brings this ride down into the local database.
        signIn("alice");
        open(R.id.training_log, TrainingLogFragment.class, 0);
        android.widget.ListView list = main.findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.visibleTexts(list).contains("10:00"));
        assertTrue(AppHost.visibleTexts(list).contains("10:00"));
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        // Dates are stored in milliseconds: 600000 ms is 600 s, which the log shows as 10:00.
        android.database.Cursor ride = db.database.rawQuery("SELECT acs_end_date - acs_start_date FROM activity_session", null);
        assertTrue(ride.moveToFirst());
        assertEquals(600000, ride.getLong(0));
        ride.close();
        db.dbHelper.close();
    }

    /** Each drawer entry opens its screen, filled from the backend. */
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        // Each call clicks one entry and waits for its fragment, and for its list to have rows
        // when a list id is given; 0 skips the row check, as for the home screen.
        open(R.id.video_list_load_all, VideoListFragment.class, R.id.videoGrid);
        open(R.id.video_playlist_list, PlaylistsFragment.class, R.id.grid_view_list);
        open(R.id.tvProfileTrainingMenu, TrainingModeListFragment.class, R.id.videoGrid);
        open(R.id.training_log, TrainingLogFragment.class, android.R.id.list);
        open(R.id.tvHomepage, HomeFragment.class, 0);
        // With nobody signed in, the drawer's user name opens the login screen.
        main.findViewById(R.id.userName).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The options menu opens equipment, preferences, sign-in and help; a search lists videos. */
    @Test
    public void menuItemsAndSearchOpenTheirScreens() throws Exception {
        // Pairs of menu item id and the activity class name that item must start.
        Object[][] items = {{R.id.manageProfile, ProfileListActivity.class.getName()},
                {R.id.preference, FragmentPreferences.class.getName()}, {R.id.signIn, LoginActivity.class.getName()}};
        for (Object[] item : items) {
            shadowOf(main).clickMenuItem((Integer) item[0]);
            assertEquals(item[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.help);
        // Help opens no screen of the app; it starts an intent whose data is the configured trace
        // URL.
        assertEquals(AppConfig.getInstance().traceUrl, shadowOf(main).getNextStartedActivity().getDataString());

        // The query is submitted straight to the activity's listener. Only the matching segment
        // title may show, and other videos such as "Forest Run" must not.
        main.onQueryTextSubmit("Col du");
        AppHost.runUntil(() -> AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Col du Lac: final ramp"));
        assertTrue(main.currentFragment() instanceof VideoListFragment);
        assertFalse(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Forest Run"));
    }

    /** A home card's start button opens the player screen with its video. */
    @Test
    public void startTrainingFromACardOpensThePlayer() {
        // The first card of the recommended list; the player's intent must carry the same video as
        // a parcel, matched by its summary against the card's title.
        android.view.View card = ((RecyclerView) main.findViewById(R.id.rvRecommendedVideos)).getChildAt(0);
        card.findViewById(R.id.videoUserMenuStartTrainingButton).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), intent.getComponent().getClassName());
        MediaItem video = intent.getParcelableExtra("com.jalrilia.trainingapps.api.Video");
        assertEquals(((android.widget.TextView) card.findViewById(R.id.videoTitleField)).getText(), video.summary);
    }

    /** A free interval program opens the workout screen; the others ask to subscribe. */
    @Test
    public void intervalProgramOpensWorkoutOrSubscribePrompt() throws Exception {
        open(R.id.tvProfileTrainingMenu, TrainingModeListFragment.class, 0);
        GridView grid = main.findViewById(R.id.videoGrid);
        // position() maps a program index to its grid position because headers come first; index 1
        // being present means the list has loaded.
        AppHost.runUntil(() -> position(grid, 1) >= 0);
        // Index 0 opens the workout screen directly, while index 1 brings up the subscribe prompt.
        grid.performItemClick(null, position(grid, 0), 0);
        assertEquals(ProfileTrainingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, position(grid, 1), 0);
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(main.getString(R.string.dialog_profile_training_please_subscribe),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /** The log lists a recorded workout; one the server never had is deleted here on request. */
    @Test
    public void trainingLogListsAndDeletesAnActivity() throws Exception {
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        // A training in interval mode, plus one session with no sync id, so it exists only on this
        // device.
        long id = new ActivityDao(db.database).createTrainingForMode(1, TrainingController.TrainingMode.INTERVAL_TRAINING).id;
        new ActivitySessionTable(db.database).create(id, 0, 3, "", 0, 0, null, 2.1f, null, false, 10, 60);
        db.dbHelper.close();
        open(R.id.training_log, TrainingLogFragment.class, 0);
        android.widget.ListView list = main.findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.visibleTexts(list).contains(main.getString(R.string.mode_interval_training)));
        // The log's text for one session is "1 sessions".
        assertTrue(AppHost.visibleTexts(list).contains("1 sessions"));

        // The long-click listener is called directly with list position 1, and the delete option
        // and the confirm button are then clicked in the dialogs it opens.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deleteActivityOptionField).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = main.getString(R.string.info_delete_training_success);
        AppHost.runUntil(() -> ShadowToast.showedToast(deleted));
        assertTrue(ShadowToast.showedToast(deleted));
        // The helper was closed earlier and is reopened to check that the training row is gone.
        db.open();
        assertEquals(null, new ActivityDao(db.database).getTraining(id));
        db.dbHelper.close();
    }

    /** A voucher code can be sent from 8 characters on; an unknown one is refused. */
    @Test
    public void voucherCodeNeedsEightCharacters() throws Exception {
        signIn("alice");
        main.findViewById(R.id.redeem).performClick();
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText code = dialog.findViewById(R.id.code);
        Button submit = dialog.findViewById(R.id.redeemSubmit);
        code.setText("ABCDEFG");
        // Seven characters keep the submit button disabled, and eight enable it.
        assertFalse(submit.isEnabled());
        code.setText("ABCDEFGH");
        assertTrue(submit.isEnabled());
        // The code is unknown to the backend, so the answer is the refusal toast.
        submit.performClick();
        String refused = main.getString(R.string.code_invalid_or_already_used);
        AppHost.runUntil(() -> ShadowToast.showedToast(refused));
        assertTrue(ShadowToast.showedToast(refused));
    }

    /** The HD switch of the filter panel lets the SD video into the list. */
    @Test
    public void filterPanelFiltersTheVideoList() throws Exception {
        open(R.id.video_list_load_all, VideoListFragment.class, R.id.videoGrid);
        // With the HD switch on by default, the SD video is missing from the list.
        assertFalse(titles().contains("Coastal Sprint"));
        android.widget.Switch hd = main.findViewById(R.id.filterHD);
        hd.setChecked(false);
        // setChecked only changes the switch; the list reloads when onFilterDrawerClick runs,
        // which the test calls with that switch.
        main.onFilterDrawerClick(hd);
        AppHost.runUntil(() -> titles().contains("Coastal Sprint"));
        assertTrue(titles().contains("Coastal Sprint"));
    }

    /** A place picked on the map lists the videos nearest to it first. */
    @Test
    public void mapSearchListsNearbyVideos() throws Exception {
        open(R.id.video_map, MapFragment2.class, 0);
        // The location is handed to the activity as if picked on the map, and Search then lists
        // videos by distance from it.
        main.onMapLocationPicked(new com.google.android.gms.maps.model.LatLng(51.455, -0.22));
        main.findViewById(R.id.searchButton).performClick();
        AppHost.runUntil(() -> !titles().isEmpty());
        assertEquals("River Row", titles().get(0));
    }

    /** A video's segments are listed on their own screen. */
    @Test
    public void videoSegmentsAreListed() throws Exception {
        open(R.id.video_list_load_all, VideoListFragment.class, R.id.videoGrid);
        AppHost.runUntil(() -> titles().contains("Col du Lac"));
        // The video is found by its title among the list fragment's loaded videos, and its
        // segments are opened from that object.
        for (MediaItem video : ((VideoListFragment) main.currentFragment()).videos) {
            if ("Col du Lac".equals(video.summary)) {
                main.onShowSegments(video);
            }
        }
        AppHost.runUntil(() -> main.currentFragment() instanceof VideoListFragment2 && !titles().isEmpty());
        assertEquals(java.util.Arrays.asList("Col du Lac: final ramp"), titles());
        // in the segments screen's own grid, below its header
        GridView grid = main.currentFragment().getView().findViewById(R.id.videoGrid);
        // Selecting the last position scrolls the grid so that the entry below the header is laid
        // out before its text is searched.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        AppHost.runUntil(() -> AppHost.visibleTexts(grid).contains("Col du Lac: final ramp"));
        assertTrue(AppHost.visibleTexts(grid).contains("Col du Lac: final ramp"));
    }

    /** A user's page shows the name and the videos the user uploaded. */
    @Test
    public void userPageShowsTheUsersVideos() throws Exception {
        main.openUserProfile("bob");
        AppHost.runUntil(() -> main.currentFragment() instanceof UserDetailsFragment
                && AppHost.visibleTexts(main.currentFragment().getView()).contains("Forest Run"));
        java.util.List<String> texts = AppHost.visibleTexts(main.currentFragment().getView());
        assertTrue(texts.contains("bob") && texts.contains("Forest Run"));
        // A video uploaded by another account must not appear on this user's page.
        assertFalse(texts.contains("River Row"));
    }

    /** The log's refresh uploads a ride; opened, it exports as TCX and GPX built from the upload, into Downloads. */
    @Test
    public void trainingLogUploadsOpensAndExportsARide() throws Exception {
        signIn("alice");
        // The ride is stored with the signed-in user's id and no sync id, so Refresh has something
        // to upload.
        long id = recordRide();
        open(R.id.training_log, TrainingLogFragment.class, 0);
        shadowOf(main).clickMenuItem(R.id.refreshActivities);
        DatabaseManager db = new DatabaseManager(main);
        // The database is opened and closed within each poll, so the test holds no handle while
        // the app writes the upload's result.
        AppHost.runUntil(() -> {
            db.open();
            boolean uploaded = new ActivityDao(db.database).getTraining(id).hasProgress();
            db.dbHelper.close();
            return uploaded;
        });
        openRide();
        android.webkit.WebView web = main.findViewById(R.id.webview);
        // The sync id the backend gave the ride names both the export URL and the downloaded file.
        String syncId = ((TrainingWebFragment) main.currentFragment()).activityLoader.workout.jalriliaSyncId;
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        // Fragments each export must contain: the TCX one built from the sample recordRide stored,
        // and the GPX one from a track point in the upload.
        String[] expected = {"<DistanceMeters>100</DistanceMeters><HeartRateBpm><Value>120</Value></HeartRateBpm><Cadence>80</Cadence>",
                "<trkpt lat=\"45.1\" lon=\"6.0\"><ele>700.0</ele></trkpt>"};
        // TCX goes first because the first export asks for storage permission; GPX then runs with
        // it already granted.
        for (String type : new String[]{"tcx", "gpx"}) {
            shadowOf(main).clickMenuItem(type.equals("tcx") ? R.id.exportTrainingTCX : R.id.exportTrainingGPX);
            if (type.equals("tcx")) {
                // The first export asks for storage and runs once it is granted.
                String storage = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                assertEquals(storage, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
                shadowOf(main.getApplication()).grantPermissions(storage);
                // Granting on the shadow does not call the activity back, so the result is
                // delivered by hand with request code 0, and the pending export then runs.
                main.onRequestPermissionsResult(0, new String[]{storage}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
            }
            // Each export loads its backend URL into the web view, ending in /external/activity
            // plus the type and the ride's sync id.
            String url = shadowOf(web).getLastLoadedUrl();
            assertTrue(url.endsWith("/external/activity" + type + "?activityId=" + syncId));
            // What the web view does with the site's page (the backend stand-in here): an attachment goes to its download listener.
            HttpURLConnection page = (HttpURLConnection) new URL(BackendServer.baseUrl() + new URL(url).getFile()).openConnection();
            assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains(expected[type.equals("tcx") ? 0 : 1]));
            // The response's Content-Disposition and content type are passed to the web view's
            // download listener, which must queue a DownloadManager request.
            shadowOf(web).getDownloadListener().onDownloadStart(url, "", page.getHeaderField("Content-Disposition"), page.getContentType(), 0);
            // The newest request is the one just queued, and it must save into Downloads as
            // activity-<syncId>.<type>.
            DownloadManager.Request request = shadowOf(downloads).getRequest(shadowOf(downloads).getRequestCount() - 1);
            assertTrue(((ShadowDownloadManager.ShadowRequest) Shadow.extract(request)).getDestination().getPath()
                    .endsWith("/Download/activity-" + syncId + "." + type));
        }
    }

    /** Resume asks for a profile; with the picked profile's bike it opens the play screen on the ride. */
    @Test
    public void resumeOpensThePlayScreenOnceAProfileIsPicked() throws Exception {
        signIn("alice");
        long id = recordRide();
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        // Every row is given a sync id and an end date, so the ride counts as synced and ended,
        // which resume requires.
        db.database.execSQL("UPDATE activity SET act_jalrilia_sync_id = 'a000000042'");
        db.database.execSQL("UPDATE activity_session SET acs_end_date = 1000");
        db.dbHelper.close();
        openRide();
        // With no profile picked, resume is disabled, and clicking it anyway only shows the
        // no-profile toast.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.resumeTraining).isEnabled());
        shadowOf(main).clickMenuItem(R.id.resumeTraining);
        assertEquals(main.getString(R.string.activity_resume_error_no_profile), ShadowToast.getTextOfLatestToast());
        // A listening socket on a free local port is the console the picked bike points at, and
        // try-with-resources closes it when the block ends.
        try (ServerSocket console = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            pickProfile(console.getLocalPort());
            // From the log's options dialog, then from the opened ride's menu.
            open(R.id.training_log, TrainingLogFragment.class, android.R.id.list);
            android.widget.ListView list = main.findViewById(android.R.id.list);
            // The long-click listener is called with the first row, and the resume option is
            // chosen in the options dialog.
            list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
            ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resumeActivityOptionField).performClick();
            assertResumes(id);
            openRide();
            // With a profile now picked, the menu's resume item is enabled.
            assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.resumeTraining).isEnabled());
            shadowOf(main).clickMenuItem(R.id.resumeTraining);
            assertResumes(id);
        }
    }

    /** The play screen opens on the ride's video, resuming the ride. */
    private void assertResumes(long id) throws Exception {
        // A one-element array keeps the intent the lambda found, since each call consumes one
        // started activity.
        Intent[] play = new Intent[1];
        AppHost.runUntil(() -> (play[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(PlayActivity.class.getName(), play[0].getComponent().getClassName());
        // The resume extra carries the local activity id; the -1 default would fail the check.
        assertEquals(id, play[0].getLongExtra("com.jalrilia.trainingapps.api.Video.ActivityResume", -1));
        assertEquals("Col du Lac", ((MediaItem) play[0].getParcelableExtra("com.jalrilia.trainingapps.api.Video")).summary);
    }

    /** The equipment icon shows the picked profile's bike disconnected, then connected once it answers. */
    @Test
    public void equipmentIconFollowsThePickedProfilesBike() throws Exception {
        try (ServerSocket console = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // accept waits at most 10 s, so a bike that never connects fails the test instead of
            // hanging it.
            console.setSoTimeout(10000);
            pickProfile(console.getLocalPort());
            // Right after the pick, before the console accepts the bike's connection, the icon
            // shows disconnected.
            assertEquals(R.drawable.ic_menu_primary_wave_disconnected, equipmentIcon());
            console.accept();
            AppHost.runUntil(() -> equipmentIcon() == R.drawable.ic_menu_primary_wave_connected);
            assertEquals(R.drawable.ic_menu_primary_wave_connected, equipmentIcon());
        }
    }

    /** Signing out forgets the account: the drawer and the menu offer sign-in again. */
    @Test
    public void signOutForgetsTheAccount() throws Exception {
        signIn("alice");
        android.widget.TextView userName = main.findViewById(R.id.userName);
        // The drawer shows the user name only once the sign-in has been applied to the UI, so the
        // test waits for it.
        AppHost.runUntil(() -> "alice".equals(userName.getText().toString()));
        assertEquals("alice", userName.getText().toString());
        shadowOf(main).clickMenuItem(R.id.signOut);
        AppHost.runUntil(() -> main.getString(R.string.menu_sign_in).equals(userName.getText().toString()));
        assertEquals(main.getString(R.string.menu_sign_in), userName.getText().toString());
        assertFalse(UserManager.getInstance().isLoggedIn());
        // Signing out removes the stored user info from the default preferences as well as from
        // UserManager.
        assertFalse(android.preference.PreferenceManager.getDefaultSharedPreferences(main).contains("com.jalrilia.api.helper.Constants.userInfo"));
        android.view.Menu menu = shadowOf(main).getOptionsMenu();
        // The menu swaps the items: sign-in becomes visible and sign-out hidden.
        assertTrue(menu.findItem(R.id.signIn).isVisible() && !menu.findItem(R.id.signOut).isVisible());
        assertEquals(android.view.View.GONE, main.findViewById(R.id.userSubscription).getVisibility());
    }

    /** With a classic-Bluetooth bike picked and Bluetooth off, the hint pops up under the equipment icon. */
    @Test
    public void bluetoothPopupShowsWhenBluetoothIsOff() throws Exception {
        // Bluetooth is turned off before the profile is stored and a new main screen is started.
        shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        Profile profile = new ProfileDao(db.database).addProfileWithEquipment(5, "BH", 7, "Bike", EquipmentLoader.SensorKind.values()[0]);
        EquipmentDao equipment = new EquipmentDao(db.database);
        // The bike's connection string is a Bluetooth device address, which makes it a
        // classic-Bluetooth bike.
        equipment.linkProfileEquipment(profile, equipment.addEquipment("Bike", "00:11:22:33:44:55", 7, "bike"), true);
        db.dbHelper.close();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("currentProfileId", profile.id).commit();
        MainActivity again = new AppHost().start();
        // The popup sits in the activity's private connectionDialogHelper field, read through
        // reflection, and is waited on until it shows.
        BluetoothPopup popup = org.robolectric.util.ReflectionHelpers.getField(again, "connectionDialogHelper");
        AppHost.runUntil(() -> popup.popup != null && popup.popup.isShowing());
        assertTrue(popup.popup != null && popup.popup.isShowing());
    }

    /** Auto play, picked on the settings screen with its video, plays that video when the app opens. */
    @Test
    public void autoPlayPickedInSettingsPlaysTheVideoAtStart() throws Exception {
        org.robolectric.android.controller.ActivityController<FragmentPreferences> screen =
                org.robolectric.Robolectric.buildActivity(FragmentPreferences.class).setup();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                screen.get().getFragmentManager().findFragmentById(R.id.flFragment);
        ((android.preference.ListPreference) fragment.findPreference("trainingMode")).setValue("autoplay");
        ((android.preference.EditTextPreference) fragment.findPreference("autoPlayValue")).setText("v00001");
        // The settings screen is paused before a new main screen starts and reads these values.
        screen.pause();
        MainActivity again = new AppHost().start();
        Intent[] play = new Intent[1];
        // The new main screen is expected to start the player on its own, marked with the AutoPlay
        // extra.
        AppHost.runUntil(() -> (play[0] = shadowOf(again).getNextStartedActivity()) != null);
        assertEquals(PlayActivity.class.getName(), play[0].getComponent().getClassName());
        assertTrue(play[0].getBooleanExtra("AutoPlay", false));
    }

    /** Signing in with the log open lists the rides the account holds, with no Refresh. */
    @Test
    public void signInListsTheAccountsRidesInTheOpenLog() throws Exception {
        java.util.List<org.apache.http.NameValuePair> params = new java.util.ArrayList<>();
        // The ride is created directly on the backend for the account's user id, before any
        // sign-in on this device.
        params.add(new org.apache.http.message.BasicNameValuePair("userId", "u1a2b3"));
        params.add(new org.apache.http.message.BasicNameValuePair("trainingMode", "1"));
        params.add(new org.apache.http.message.BasicNameValuePair("videoId", "v00002"));
        params.add(new org.apache.http.message.BasicNameValuePair("jalriliaPrimaryEquipment", "bike"));
        org.json.JSONObject created = (org.json.JSONObject) ApiClient.getInstance().request("activity/create", params, null);
        params = new java.util.ArrayList<>();
        params.add(new org.apache.http.message.BasicNameValuePair("activitySessionId", created.getJSONObject("session").getString("id")));
        params.add(new org.apache.http.message.BasicNameValuePair("data", "[{\"elapsedTime\":1000,\"distance\":100,\"power\":200}]"));
        ApiClient.getInstance().request("activity/saveSession", params, null);
        // The log is opened first, so the ride has to appear through the sign-in's sync without
        // any refresh.
        open(R.id.training_log, TrainingLogFragment.class, 0);
        signIn("alice");
        android.widget.ListView list = main.findViewById(android.R.id.list);
        // Header rows are subtracted, so exactly one ride row must appear.
        AppHost.runUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() == 1);
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount());
    }

    /** The drawer's own user name opens the signed-in user's page with that user's videos. */
    @Test
    public void ownUserNameOpensTheUsersPageWithItsVideos() throws Exception {
        signIn("alice");
        // Once signed in, the drawer's user name opens the user's own page rather than the login
        // screen.
        main.findViewById(R.id.userName).performClick();
        AppHost.runUntil(() -> main.currentFragment() instanceof UserDetailsFragment
                && AppHost.visibleTexts(main.currentFragment().getView()).containsAll(java.util.Arrays.asList("River Row", "Alpine climbs")));
        assertTrue(AppHost.visibleTexts(main.currentFragment().getView()).containsAll(java.util.Arrays.asList("River Row", "Alpine climbs")));
        // No load-failure toast may be the latest one shown.
        assertFalse(main.getString(R.string.unable_load_video_list).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A user's page lists the user's public playlists; one opens on tap. */
    @Test
    public void userPageListsThePublicPlaylists() throws Exception {
        main.openUserProfile("bob");
        AppHost.runUntil(() -> main.currentFragment() instanceof UserDetailsFragment
                && AppHost.visibleTexts(main.currentFragment().getView()).contains("Mixed training"));
        java.util.List<String> texts = AppHost.visibleTexts(main.currentFragment().getView());
        assertTrue(texts.contains("Playlists by bob") && texts.contains("Mixed training"));
        // A private playlist of that user must not be listed.
        assertFalse(texts.contains("Bob's private list"));
        ((RecyclerView) main.findViewById(R.id.userPublicPlaylistsList)).getChildAt(0).performClick();
        // Tapping the first public playlist opens a video list with that playlist's videos.
        AppHost.runUntil(() -> main.currentFragment() instanceof VideoListFragment && titles().contains("Forest Run"));
        assertTrue(titles().contains("Forest Run"));
    }

    /** Picks a new profile whose bike is a console at 127.0.0.1:port, as the profile list screen hands it back. */
    private void pickProfile(int port) {
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        // The bike's connection string is the loopback host with the given port, so the app
        // connects to the test's socket.
        Profile profile = new ProfileDao(db.database).addProfileWithEquipment(17, "Console", 5, "Bike", EquipmentLoader.SensorKind.values()[0]);
        EquipmentDao equipment = new EquipmentDao(db.database);
        equipment.linkProfileEquipment(profile, equipment.addEquipment("Bike", "127.0.0.1:" + port, 5, "bike"), true);
        db.dbHelper.close();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putLong("currentProfileId", profile.id).commit();
        // Opening profile management and returning RESULT_OK mimics the profile list handing back
        // the profile already made current in preferences.
        shadowOf(main).clickMenuItem(R.id.manageProfile);
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
    }

    private int equipmentIcon() {
        // Robolectric records the resource id each drawable was created from, so the manageProfile
        // item's icon can be compared with drawable ids.
        return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.manageProfile).getIcon()).getCreatedFromResId();
    }

    /** A ride on the catalogue's first video, 100 m in, paused at 5 s of video on a model 5 bike. */
    private long recordRide() {
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        // The video row is inserted first because the training refers to it by id, and the
        // training uses the signed-in user's hashId.
        Video video = new VideoDao(db.database).insert("v00001", "Col du Lac", 5000, 800, 10.0);
        long id = new ActivityDao(db.database).createTraining(video.id, UserManager.getInstance().hashId, TrainingController.TrainingMode.DEFAULT).id;
        ActivitySession session = new ActivitySessionTable(db.database).create(id, 5000, 5, null, -1, -1, null, 2.1f,
                Trainer.BikeType.ROAD_BIKE, false, 10, 60);
        // One sample for the session; its values feed the TCX export checked in the upload test.
        new ActivitySessionDataTable(db.database).insert(session.id, 1000, 100, 20f, 80, (short) 200, 120, 5, 1, 190, 1, 2000, -1);
        db.dbHelper.close();
        // Returns the activity id, which the resume intents must carry.
        return id;
    }

    /** Opens the first ride of the log, loaded afresh. */
    private void openRide() throws Exception {
        // Visiting home first means opening the log replaces its fragment, so the list is loaded
        // afresh.
        open(R.id.tvHomepage, HomeFragment.class, 0);
        open(R.id.training_log, TrainingLogFragment.class, android.R.id.list);
        android.widget.ListView list = main.findViewById(android.R.id.list);
        // The row just after the header views is the first ride.
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        AppHost.runUntil(() -> main.currentFragment() instanceof TrainingWebFragment);
        assertTrue(main.currentFragment() instanceof TrainingWebFragment);
    }

    /** The titles of the videos the current list screen holds. */
    private java.util.List<String> titles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        Fragment screen = main.currentFragment();
        // Only the two list fragments hold videos; any other screen yields an empty list, so
        // polling is safe while a screen is still changing.
        java.util.List<MediaItem> videos = screen instanceof VideoListFragment ? ((VideoListFragment) screen).videos
                : screen instanceof VideoListFragment2 ? ((VideoListFragment2) screen).videos : new java.util.ArrayList<>();
        for (MediaItem video : videos) {
            titles.add(video.summary);
        }
        return titles;
    }

    /** The grid cell of the program at index in the fragment's list (headers come first). */
    private static int position(GridView grid, int index) {
        // Program rows have their index as an Integer item, while headers have other items; -1
        // means not found, which also covers an adapter not yet set.
        for (int p = 0; grid.getAdapter() != null && p < grid.getAdapter().getCount(); p++) {
            if (Integer.valueOf(index).equals(grid.getAdapter().getItem(p))) {
                return p;
            }
        }
        return -1;
    }

    /** Clicks a drawer entry; its screen must show, and list what the backend sent (list, if any). */
    private void open(int drawerEntry, Class<? extends Fragment> screen, int list) throws InterruptedException {
        main.findViewById(drawerEntry).performClick();
        // list 0 means only the fragment is checked; otherwise the view with that id must also
        // have rows.
        AppHost.runUntil(() -> screen.isInstance(main.currentFragment()) && (list == 0 || filled(main.findViewById(list))));
        assertTrue(screen.isInstance(main.currentFragment()));
        assertTrue(list == 0 || filled(main.findViewById(list)));
    }

    private static boolean filled(android.widget.AbsListView list) {
        // Null view, null adapter and no rows all count as not filled.
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
    }

    /** Signs in on the stand-in page and hands the code back the way LoginActivity does. */
    private void signIn(String userName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.baseUrl() + "/login").openConnection();
        // Redirects are not followed, so the Location header carrying the login code can be read.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("userName=" + userName + "&password=" + userName + "&redirectUri="
                + URLEncoder.encode("com.jalrilia.trainingapps.helper://", "UTF-8")).getBytes("UTF-8"));
        String location = connection.getHeaderField("Location");
        // The code is everything after "code=" in the redirect location.
        Intent result = new Intent().putExtra("login_code", location.substring(location.indexOf("code=") + 5));
        // The code goes back as LoginActivity's result with RESULT_FIRST_USER, which the main
        // screen uses to finish signing in.
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_FIRST_USER, result);
        // Signed in once the sync that the sign-in starts has run too.
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn() && AppHost.tasks.idle());
    }
}
