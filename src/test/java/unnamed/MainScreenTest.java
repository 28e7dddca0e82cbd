package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.jalrilia.trainingapps.helper.LoginActivity;
import com.jalrilia.trainingapps.helper.MainActivity;
import com.jalrilia.trainingapps.helper.activity.play.PlayActivity;
import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;
import com.jalrilia.trainingapps.helper.profile.ProfileListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        AppHost.freshProcess();
        main = new AppHost().start();
        shadowOf(main).clearNextStartedActivities();
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    /** Each drawer entry opens its screen, filled from the backend. */
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        open(R.id.video_list_load_all, VideoListFragment.class, R.id.videoGrid);
        open(R.id.video_playlist_list, PlaylistsFragment.class, R.id.grid_view_list);
        open(R.id.tvProfileTrainingMenu, TrainingModeListFragment.class, R.id.videoGrid);
        open(R.id.training_log, TrainingLogFragment.class, android.R.id.list);
        open(R.id.tvHomepage, HomeFragment.class, 0);
        main.findViewById(R.id.userName).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The options menu opens equipment, preferences, sign-in and help; a search lists videos. */
    @Test
    public void menuItemsAndSearchOpenTheirScreens() throws Exception {
        Object[][] items = {{R.id.manageProfile, ProfileListActivity.class.getName()},
                {R.id.preference, FragmentPreferences.class.getName()}, {R.id.signIn, LoginActivity.class.getName()}};
        for (Object[] item : items) {
            shadowOf(main).clickMenuItem((Integer) item[0]);
            assertEquals(item[1], shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.help);
        assertEquals(AppConfig.getInstance().traceUrl, shadowOf(main).getNextStartedActivity().getDataString());

        main.onQueryTextSubmit("Col du");
        AppHost.runUntil(() -> AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Col du Lac: final ramp"));
        assertTrue(main.currentFragment() instanceof VideoListFragment);
        assertFalse(AppHost.visibleTexts(main.getWindow().getDecorView()).contains("Forest Run"));
    }

    /** A home card's start button opens the player screen with its video. */
    @Test
    public void startTrainingFromACardOpensThePlayer() {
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
        AppHost.runUntil(() -> position(grid, 1) >= 0);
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
        long id = new ActivityDao(db.database).createTrainingForMode(1, TrainingController.TrainingMode.INTERVAL_TRAINING).id;
        new ActivitySessionTable(db.database).create(id, 0, 3, "", 0, 0, null, 2.1f, null, false, 10, 60);
        db.dbHelper.close();
        open(R.id.training_log, TrainingLogFragment.class, 0);
        android.widget.ListView list = main.findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.visibleTexts(list).contains(main.getString(R.string.mode_interval_training)));
        assertTrue(AppHost.visibleTexts(list).contains("1 sessions"));

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.deleteActivityOptionField).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        String deleted = main.getString(R.string.info_delete_training_success);
        AppHost.runUntil(() -> ShadowToast.showedToast(deleted));
        assertTrue(ShadowToast.showedToast(deleted));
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
        assertFalse(submit.isEnabled());
        code.setText("ABCDEFGH");
        assertTrue(submit.isEnabled());
        submit.performClick();
        String refused = main.getString(R.string.code_invalid_or_already_used);
        AppHost.runUntil(() -> ShadowToast.showedToast(refused));
        assertTrue(ShadowToast.showedToast(refused));
    }

    /** The HD switch of the filter panel lets the SD video into the list. */
    @Test
    public void filterPanelFiltersTheVideoList() throws Exception {
        open(R.id.video_list_load_all, VideoListFragment.class, R.id.videoGrid);
        assertFalse(titles().contains("Coastal Sprint"));
        android.widget.Switch hd = main.findViewById(R.id.filterHD);
        hd.setChecked(false);
        main.onFilterDrawerClick(hd);
        AppHost.runUntil(() -> titles().contains("Coastal Sprint"));
        assertTrue(titles().contains("Coastal Sprint"));
    }

    /** A place picked on the map lists the videos nearest to it first. */
    @Test
    public void mapSearchListsNearbyVideos() throws Exception {
        open(R.id.video_map, MapFragment2.class, 0);
        main.onMapLocationPicked(new com.google.android.gms.maps.model.LatLng(51.455, -0.22));
        main.findViewById(R.id.searchButton).performClick();
        AppHost.runUntil(() -> !titles().isEmpty());
        assertEquals("River Row", titles().get(0));
    }

    /** A video's segments are listed on their own screen. */
    @Test
    public void videoSegmentsAreListed() throws Exception {
        open(R.id.video_list_load_all, VideoListFragment.class, R.id.videoGrid);
        for (MediaItem video : ((VideoListFragment) main.currentFragment()).videos) {
            if ("Col du Lac".equals(video.summary)) {
                main.onShowSegments(video);
            }
        }
        AppHost.runUntil(() -> main.currentFragment() instanceof VideoListFragment2 && !titles().isEmpty());
        assertEquals(java.util.Arrays.asList("Col du Lac: final ramp"), titles());
    }

    /** A user's page shows the name and the videos the user uploaded. */
    @Test
    public void userPageShowsTheUsersVideos() throws Exception {
        main.openUserProfile("bob");
        AppHost.runUntil(() -> main.currentFragment() instanceof UserDetailsFragment
                && AppHost.visibleTexts(main.currentFragment().getView()).contains("Forest Run"));
        java.util.List<String> texts = AppHost.visibleTexts(main.currentFragment().getView());
        assertTrue(texts.contains("bob") && texts.contains("Forest Run"));
        assertFalse(texts.contains("River Row"));
    }

    /** A synced activity opens from the log, exports as TCX and GPX, and resumes only with a profile. */
    @Test
    public void trainingLogOpensAndExportsAnActivity() throws Exception {
        signIn("alice");
        DatabaseManager db = new DatabaseManager(main);
        db.open();
        long id = new ActivityDao(db.database).createTraining(1, UserManager.getInstance().hashId,
                TrainingController.TrainingMode.INTERVAL_TRAINING).id;
        new ActivitySessionTable(db.database).create(id, 5000, 3, "", 0, 0, null, 2.1f, null, false, 10, 60);
        db.database.execSQL("UPDATE activity SET act_jalrilia_sync_id = 'a000000042'");
        db.database.execSQL("UPDATE activity_session SET acs_end_date = 1000");
        db.dbHelper.close();
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(R.id.training_log, TrainingLogFragment.class, 0);
        android.widget.ListView list = main.findViewById(android.R.id.list);
        AppHost.runUntil(() -> AppHost.visibleTexts(list).contains(main.getString(R.string.mode_interval_training)));
        list.performItemClick(list.getChildAt(list.getHeaderViewsCount()), list.getHeaderViewsCount(), 0);
        AppHost.runUntil(() -> main.currentFragment() instanceof TrainingWebFragment);
        assertTrue(main.currentFragment() instanceof TrainingWebFragment);
        android.webkit.WebView web = main.findViewById(R.id.webview);
        for (String type : new String[]{"tcx", "gpx"}) {
            shadowOf(main).clickMenuItem(type.equals("tcx") ? R.id.exportTrainingTCX : R.id.exportTrainingGPX);
            assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/external/activity" + type + "?activityId=a000000042"));
        }
        shadowOf(main).clickMenuItem(R.id.resumeTraining);
        assertEquals(main.getString(R.string.activity_resume_error_no_profile), ShadowToast.getTextOfLatestToast());
    }

    /** The titles of the videos the current list screen holds. */
    private java.util.List<String> titles() {
        java.util.List<String> titles = new java.util.ArrayList<>();
        Fragment screen = main.currentFragment();
        java.util.List<MediaItem> videos = screen instanceof VideoListFragment ? ((VideoListFragment) screen).videos
                : screen instanceof VideoListFragment2 ? ((VideoListFragment2) screen).videos : new java.util.ArrayList<>();
        for (MediaItem video : videos) {
            titles.add(video.summary);
        }
        return titles;
    }

    /** The grid cell of the program at index in the fragment's list (headers come first). */
    private static int position(GridView grid, int index) {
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
        AppHost.runUntil(() -> screen.isInstance(main.currentFragment()) && (list == 0 || filled(main.findViewById(list))));
        assertTrue(screen.isInstance(main.currentFragment()));
        assertTrue(list == 0 || filled(main.findViewById(list)));
    }

    private static boolean filled(android.widget.AbsListView list) {
        return list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0;
    }

    /** Signs in on the stand-in page and hands the code back the way LoginActivity does. */
    private void signIn(String userName) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BackendServer.baseUrl() + "/login").openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.getOutputStream().write(("userName=" + userName + "&password=" + userName + "&redirectUri="
                + URLEncoder.encode("com.jalrilia.trainingapps.helper://", "UTF-8")).getBytes("UTF-8"));
        String location = connection.getHeaderField("Location");
        Intent result = new Intent().putExtra("login_code", location.substring(location.indexOf("code=") + 5));
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), Activity.RESULT_FIRST_USER, result);
        AppHost.runUntil(() -> UserManager.getInstance().isLoggedIn());
    }
}
