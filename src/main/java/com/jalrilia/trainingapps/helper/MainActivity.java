/*
 * Hosts the main screen: a side drawer of navigation entries and one fragment container whose
 * content showFragment replaces, plus an action bar menu whose items fragments show or hide
 * through the public setters. Login, subscription, voucher, sensor and playlist results arrive in
 * anonymous listener fields that onCreate and onResume register on shared singletons, and most of
 * them end by refreshing the UI or replacing the current fragment. onCreate restores stored user
 * and subscription JSON before startLogin, so a stored session skips the login screen. The flags
 * resumable, subscriptionRefresh and resumeHandled are cleared before child activities start, so
 * the next onPause and onResume skip stopping equipment, reloading the subscription and
 * reconnecting bluetoothService.
 */
package com.jalrilia.trainingapps.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.model.LatLng;
import com.jalrilia.api.helper.JalriliaApplication;
import com.jalrilia.trainingapps.helper.activity.play.PlayActivity;
import com.jalrilia.trainingapps.helper.activity.play.ProfileTrainingActivity;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;
import com.jalrilia.trainingapps.helper.profile.ProfileListActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiClient;
import unnamed.ApiResult;
import unnamed.AppConfig;
import unnamed.AppUtils;
import unnamed.AuthDialogListener;
import unnamed.BluetoothPopup;
import unnamed.ConnectStatusBlinker;
import unnamed.ConnectionManager;
import unnamed.DeviceRegistrar;
import unnamed.DrawableHelper;
import unnamed.DrawerToggle;
import unnamed.Equipment;
import unnamed.GeonauteListener;
import unnamed.GeonauteSession;
import unnamed.HomeFragment;
import unnamed.LoginDialog;
import unnamed.MapEvents;
import unnamed.MapFragment2;
import unnamed.MediaItem;
import unnamed.PermissionRequester;
import unnamed.PlaceholderListener;
import unnamed.PlaylistListener;
import unnamed.PlaylistTask;
import unnamed.PlaylistsFragment;
import unnamed.PopupInitializer;
import unnamed.ProfilePopup;
import unnamed.R;
import unnamed.Record;
import unnamed.SearchAdapter;
import unnamed.SensorListener;
import unnamed.SessionManager;
import unnamed.SettingsListener;
import unnamed.SettingsTask;
import unnamed.SharingFragment;
import unnamed.SubscribeFragment;
import unnamed.SubscriptionListLoader;
import unnamed.SubscriptionListener;
import unnamed.SubscriptionManager;
import unnamed.Trainer;
import unnamed.TrainingLogFragment;
import unnamed.TrainingModeListFragment;
import unnamed.EndpointRegistry;
import unnamed.TrainingSession2;
import unnamed.TrainingWebFragment;
import unnamed.UsbServiceHelper;
import unnamed.UserConnectThread;
import unnamed.UserDetailsFragment;
import unnamed.UserListener;
import unnamed.UserManager;
import unnamed.VideoInfoListener;
import unnamed.VideoInfoTask;
import unnamed.VideoListFragment;
import unnamed.VideoListFragment2;
import unnamed.VideoListProvider;
import unnamed.VoucherCallback;
import unnamed.VoucherManager;
import unnamed.VoucherRedeemThread;
import unnamed.WaveListener;
import unnamed.WorkoutLoader;

/**
 * Implements the callback interfaces of the hosted fragments, so list, map, log and playlist
 * fragments report selections here; each callback either calls showFragment with a Bundle
 * describing the list to show or starts a child activity.
 */
public class MainActivity extends Activity
        implements MapEvents.PlaceCallback
                ,MapEvents.MapLocationListener
                ,SearchView.OnQueryTextListener
                ,TrainingLogFragment.OnTrainingSelectedListener
                ,TrainingModeListFragment.OnVideoListSelectedListener
                ,VideoListFragment.OnVideoListSelectedListener
                ,VideoListFragment.OnVideoListCallbacks
                ,MapFragment2.LocationPickListener
                ,PlaylistsFragment.OnPlaylistSelectedListener
{
    private static final String TAG = MainActivity.class.getSimpleName();

    /** When true, the subscription list is loaded after the next subscription check */
    private boolean updatePending;
    
    /** When true, subscription will be refreshed on resume */
    private boolean subscriptionRefresh;
    
    /**
     * Null until onCreateOptionsMenu runs; onConfigurationChanged checks it before rescheduling
     * the profile popup.
     */
    private Menu optionsMenu;
    /**
     * Its icon mirrors the primary sensor state (connected, disconnected or error) and is set from
     * several threads through runOnUiThread; every update checks for null because the menu may not
     * exist yet.
     */
    private MenuItem manageProfileItem;
    private MenuItem signInItem;
    private MenuItem signOutItem;
    private MenuItem resumeTrainingItem;
    private MenuItem exportTrainingItem;
    private MenuItem preferenceItem;
    private MenuItem helpItem;
    private MenuItem mygeonauteItem;
    private MenuItem activityJalriliaItem;
    private MenuItem deleteTrainingItem;
    private MenuItem refreshActivitiesItem;

    /**
     * Drawer entry currently drawn with the active background; highlightMenuItem swaps it and
     * needs it to be non-null, which onCreate ensures by starting it at tvHomepage.
     */
    private TextView mSelectedMenu;
    public MenuItem filterItem;
    private MenuItem searchItem;
    private SearchView mSearchView;
    private ShowcaseView showcaseView;
    private FrameLayout fragmentContainer;
    CustomDrawerLayout mDrawerLayout;
    private DrawerToggle mDrawerToggle;

    /**
     * Task started in onCreate for the stored autoplay video; playlistListener sets it back to
     * null on success or error.
     */
    private VideoInfoTask mAutoPlayVideoInfoTask;
    /**
     * Set to true once the autoplay video has loaded and never reset here, so every later
     * playVideo call with filter false adds the AutoPlay extra.
     */
    private boolean mAutoPlayOnLoad;
    
    /**
     * mTitle follows setTitle; the drawer toggle shows mTitle when the drawer opens and
     * mDrawerTitle when it closes unless the drawer is locked open.
     */
    CharSequence mDrawerTitle;
    CharSequence mTitle;
    ProgressDialog mProgressDialog;
    /**
     * Kept only so the end of onCreate can tell a fresh start (null) from a recreation; the home
     * fragment is added only on a fresh start.
     */
    private Bundle savedInstanceState;
    LinearLayout mLeftPanel;
    /**
     * Cleared by configureDrawer; each call that acts on the drawer after a navigation click is
     * skipped while it is true.
     */
    private boolean mContentTouchEvent;
    public SharedPreferences prefs;
    private AlertDialog redeemDialog;
    /**
     * Code field of the redeem dialog, created on each redeem click and read when the submit
     * button is clicked.
     */
    private EditText mCode;
    /**
     * 0 means no target; otherwise one of SubscribeTarget, chosen before
     * userManager.fetchOauthCode so onOauthCodeReceived knows whether to open SubscribeActivity or
     * a browser.
     */
    private int mSubscribeTarget;
    private Context mContext;
    private ApiClient appConfig = ApiClient.getInstance();
    private UserManager userManager = UserManager.getInstance();
    /**
     * Notification deep link read from the launch intent; handleUrlScheme opens it either right
     * away when not logged in or after onConnected.
     */
    private String mUrlScheme;
    /**
     * LoginDialog whose listener is syncListener; its loadCount lets waveListener try one token
     * refresh before giving up and signing out.
     */
    private LoginDialog userInfoRefresher;
    /**
     * True until the first showFragment, which is then committed without a back stack entry so
     * Back from it leaves the activity.
     */
    private boolean mFirstFragment = true;
    private TextView subscriptionText;
    private TextView connectionsText;
    private TextView videoText;
    private TextView playlistsText;
    /**
     * When true, onPause stops training equipment. Child-activity launches clear it first, so the
     * pause caused by that launch leaves the equipment connected; onResume sets it back to true.
     */
    private boolean resumable;
    private TrainingSession2 trainingManager = TrainingSession2.getInstance();
    private UsbServiceHelper sensorManager;
    private Configuration configuration;
    private FragmentManager fm;
    /** after closing filter menu, if true, will reload list */
    private boolean pendingFilterRefresh;
    /** let resume do nothing when false */
    private boolean resumeHandled = true;
    private AppConfig appSettings = AppConfig.getInstance(); 
    private BluetoothPopup connectionDialogHelper;
    private ProfilePopup profileDialogHelper;
    private SessionManager bluetoothService = SessionManager.getInstance();
    public boolean resumed;
    private PermissionRequester permissionHelper;
    /**
     * Created in onCreateOptionsMenu with the menu; started when the primary sensor disconnects or
     * fails, and cancelled when it connects or the activity pauses.
     */
    private ConnectStatusBlinker primaryWaveManager;
    private FragmentTransaction fragmentTransaction;
    private SubscriptionManager subscriptionManager;
    private GeonauteSession geonauteManager;
    /**
     * Set by showPlaylists and consumed by the next showFragment that creates a PlaylistsFragment,
     * which then gets autoSelectFree set.
     */
    private boolean openPlaylistOnLoad;
    /**
     * True while a silent session refresh started by waveListener is running; geonauteListener
     * then connects without a toast and clears it.
     */
    private boolean userRefreshPending = false;
    /**
     * Public so fragments can record which export waits for the storage permission;
     * onRequestPermissionsResult runs it and resets it to NONE.
     */
    public int mPendingExportType = ExportType.NONE;
    
    /**
     * Values for mSubscribeTarget; 0 is kept free to mean no target.
     */
    static final class SubscribeTarget {
        protected SubscribeTarget() {}
        public static final int ACTIVITY = 1;
        public static final int WEB = 2;
    }
    
    /**
     * Values for pendingAction; 0 means nothing is waiting for login.
     */
    static final class PendingAction {
        protected PendingAction() {}
        public static final int REDEEM = 1;
        public static final int SUBSCRIBE = 2;
    }

    /**
     * Export formats kept in mPendingExportType; NONE is 1, so the zero default is never used
     * because the field is initialised to NONE.
     */
    public static final class ExportType {
        protected ExportType() {}
        public static final int NONE = 1;
        public static final int TCX = 2;
        public static final int GPX = 3;
    }
    
    /**
     * Records a redeem or subscribe click made while signed out; userListener.onConnected replays
     * that click once and resets it to 0, unless a deep link is handled instead.
     */
    private int pendingAction = 0;
    
    /**
     * Receives the outcome of VoucherRedeemThread started by the redeemSubmit click.
     */
    VoucherCallback redeemListener = new VoucherCallback()
    {
        @Override
        public final void onVoucherRedeemed()
        {
            // Both dialogs were created by the redeem and redeemSubmit clicks before the redeem
            // thread started, so they are dismissed directly and their fields released.
            mProgressDialog.dismiss();
            mProgressDialog = null;
            redeemDialog.dismiss();
            redeemDialog = null;

            // The reloaded subscription is reported to subscriptionListener.onSubscriptionChecked.
            subscriptionManager.loadSubscription();
        }

        @Override
        public final void onVoucherInvalid()
        {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // The toast is posted with runOnUiThread because this callback is reached from the
            // redeem thread.
            runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    Toast.makeText(MainActivity.this, getString(R.string.code_invalid_or_already_used),
                            Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * Receives UserManager results: onConnected after a successful connect, or directly from
     * startLogin with false when a session is already stored; the oauth callbacks follow
     * fetchOauthCode from the subscribe click.
     */
    UserListener userListener = new UserListener() {
        @Override
        public final void onConnected(boolean newUserConnected) {
            // Copies the connected name into the shared user session before the status refresh
            // below reads it.
            appSettings.userSession.setUserName(userManager.userName);

            if  (bluetoothService != null){
                bluetoothService.connect();
            }

            if  (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            // Example: with checkSubscriptionList on and a new user, updatePending becomes true,
            // so a subscription without end date then starts SubscriptionListLoader; with the flag
            // off, the earlier value is kept.
            if (appSettings.checkSubscriptionList) {
                updatePending = newUserConnected;
            }

            refreshUserStatus();

            // The token must be set before loadSubscription, which uses it for the request.
            subscriptionManager.accessToken = userManager.accessToken;
            subscriptionManager.loadSubscription();
            // Fetches account settings; profileListener writes them into default preferences.
            SettingsTask fetchProfileTask = new SettingsTask(profileListener);
            fetchProfileTask.execute();
            // Use the last known location as home location
            PermissionRequester permissionHelper = new PermissionRequester(MainActivity.this);
            // The GPS fix is preferred; the network provider is asked only when GPS is disabled or
            // has no last fix, and homeLocation is left unchanged when both give nothing.
            if (permissionHelper.isGranted("android.permission.ACCESS_COARSE_LOCATION")) {
                Location currentLocation = null;
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    currentLocation = locationManager
                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && currentLocation == null) {
                    currentLocation = locationManager
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (currentLocation != null) {
                    userManager.homeLocation = new LatLng(
                            currentLocation.getLatitude(),
                            currentLocation.getLongitude());
                }
            }

            // Register the push token for this device
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Push registration runs only when a token was stored under FCMToken; userId stays -1
            // if no user is logged in.
            String deviceTocken = prefs.getString("FCMToken", null);
            int userId = -1;
            if (userManager != null && userManager.isLoggedIn()) {
                userId = userManager.userId;
            }
            if (deviceTocken != null) {
                // ANDROID_ID identifies the device; version stays an empty string if the package
                // lookup fails.
                String uniqueId = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String version = "";
                try {
                    PackageManager manager = MainActivity.this.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(
                            MainActivity.this.getPackageName(), 0);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
                deviceRegistrar.registerPlayerWithId(deviceTocken, userId, uniqueId, version);
            }
            // A deep link takes priority over a replayed click; pendingAction is left untouched in
            // that case.
            if (mUrlScheme != null) {
                handleUrlScheme();
            }
            else if (pendingAction != 0) {
                // Resume the action that required a login
                switch (pendingAction) {
                    case PendingAction.REDEEM:
                        // Replays the click with the real drawer view, which now passes the
                        // isLoggedIn check inside onClick.
                        onClick(findViewById(R.id.redeem));
                        break;
                    case PendingAction.SUBSCRIBE:
                        onClick(findViewById(R.id.userSubscribe));
                        break;
                }
                pendingAction = 0;
            }
        }

        // Only dismisses the wait dialog; the UI stays in its signed-out state.
        @Override
        public final void onConnectFailed() {
            String tag = TAG;
            if  (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        @Override
        public final void onOauthCodeFailed() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(MainActivity.this, R.string.an_error_occured, Toast.LENGTH_LONG)
                            .show();
                }
            });
        }

        // Arrives after fetchOauthCode from the subscribe click; the code is used either as an
        // intent extra or inside a web address.
        @Override
        public final void onOauthCodeReceived(final String authCode) {
            if  (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (mSubscribeTarget != 0) {
                switch (mSubscribeTarget) {
                    case SubscribeTarget.ACTIVITY:
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Intent intent = new Intent(MainActivity.this, SubscribeActivity.class);
                                intent.putExtra("subscribe_oauth_code", authCode);
                                // Request code 5 is handled in onActivityResult, which reloads the
                                // subscription for result codes 1 and 2.
                                startActivityForResult(intent, 5);
                            }
                        });
                        break;
                    case SubscribeTarget.WEB:
                        // The preprod base is chosen by AppUtils.isPreprod; the subscribe address
                        // is the base plus an oauth path carrying authCode and a redirect to the
                        // base's subscribe page.
                        String baseUrl = "https://v4.trainingapp.example";
                        if (AppUtils.isPreprod(MainActivity.this)) {
                            baseUrl = "https://preprod-website.trainingapp.example";
                        }

                        final String subscribeUrl = baseUrl + "/oauth/?code=" + authCode + "&redirectUri=" + baseUrl + "/subscribe";
                        runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(subscribeUrl));
                                startActivity(intent);
                            }
                        });
                        break;
                }
            }
        }
    };

    SettingsListener profileListener = new SettingsListener()
    {
        @Override
        public final void onSettingsLoaded(JSONObject settings)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
            // applySettings reports whether any preference changed, so the toast is shown only
            // when the account settings altered local values.
            boolean settingsChanged = FragmentPreferences.applySettings(sp, settings);

            if (settingsChanged) {
                Toast.makeText(mContext, getString(R.string.account_settings_loaded), Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Receives SubscriptionManager results after loadSubscription or SubscriptionListLoader.
     */
    SubscriptionListener subscriptionListener = new SubscriptionListener()
    {
        @Override
        public final void onSubscriptionChecked(final boolean subscriptionChanged)
        {
            // Example: no end date and updatePending true starts the list loader; an end date with
            // subscriptionChanged true shows a toast and refreshes an open playlist list; an end
            // date with no change does neither.
            if (!subscriptionManager.hasEndDate()) {
                if (updatePending) {
                    new SubscriptionListLoader(subscriptionManager).start();
                }
            }
            else if (subscriptionChanged) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        String message = getString(R.string.subscription_updated);
                        Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                        if (currentFragment() instanceof PlaylistsFragment) {
                            ((PlaylistsFragment) currentFragment()).refresh();
                        }
                    }
                });
            }
            // The banner refresh runs for every check, whichever branch above was taken.
            if (currentFragment() != null && currentFragment() instanceof VideoListFragment) {
                ((VideoListFragment) currentFragment()).refreshBanner();
            }
        }

        @Override
        public final void onSubscriptionListChecked(boolean subscriptionUpdated)
        {
            // When the list check found no update, a throwaway View with the redeem id is built so
            // onClick opens the redeem dialog exactly as a drawer tap would.
            if (!subscriptionUpdated) {
                // Dummy button triggers the redeem click action
                final View placeholderView = new View(MainActivity.this);
                placeholderView.setId(R.id.redeem);
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        onClick(placeholderView);
                    }
                });
            }
        }
    };

    PlaceholderListener placeholderListener = new PlaceholderListener()
    {
    };

    /**
     * Listener of userInfoRefresher (LoginDialog), which reports failure, close or result of a
     * session check.
     */
    AuthDialogListener syncListener = new AuthDialogListener()
    {
        @Override
        public final void onFailure()
        {
            // The token refresh runs on a new thread. On success the stored access token
            // reconnects userManager without a toast and loadCount is reset so a later failure can
            // retry; otherwise the user is signed out.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    if (geonauteManager.refreshAccessToken(geonauteManager.refreshToken)) {
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        userManager.connect(geonauteManager.accessToken, false);
                        userInfoRefresher.loadCount = 0;
                    }
                    else {
                        userRefreshPending = false;
                        signOut();
                    }
                }
            }).start();
        }

        @Override
        public final void onClose()
        {
            userRefreshPending = false;
            signOut();
        }

        // Unlike onConnected, the device is registered without a user id through registerPlayer.
        @Override
        public final void onResult(boolean expired) {
            refreshUserStatus();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            String deviceTocken = prefs.getString("FCMToken", null);
            if (deviceTocken != null) {
                String uniqueId = Settings.Secure.getString(MainActivity.this.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                String version = "";
                try {
                    PackageManager manager = MainActivity.this.getPackageManager();
                    PackageInfo info = manager.getPackageInfo(
                            MainActivity.this.getPackageName(), 0);
                    version = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
                deviceRegistrar.registerPlayer(deviceTocken, uniqueId, version);
            }

            if (expired) {
                Toast.makeText(mContext, R.string.swarm_session_expired, Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Listener of the login session held by geonauteManager; it is only set up when
     * appSettings.retryCount equals LoginDialog.Mode.FIRST.
     */
    GeonauteListener geonauteListener = new GeonauteListener()
    {
        @Override
        public final void onAuthCodeReceived(String code) {
            // No toast when the login comes from a silent refresh
            boolean showToast = false;
            // Example: after waveListener set userRefreshPending, the connect runs with showToast
            // false and the flag is cleared; a user-started login connects with showToast true.
            if (userRefreshPending) {
                userRefreshPending = false;
            }
            else {
                showToast = true;
            }
            userManager.connect(code, showToast);
        }

        @Override
        public final void onAuthFailed() {
            String tag = TAG;
            if  (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }
    };

    /**
     * Callback of the autoplay VideoInfoTask from onCreate; a loaded video is played with the
     * AutoPlay extra.
     */
    VideoInfoListener playlistListener = new VideoInfoListener()
    {
        @Override
        public final void onVideoLoaded(MediaItem video)
        {
            mAutoPlayVideoInfoTask = null;
            mAutoPlayOnLoad = true;
            playVideo(video, false);
        }

        @Override
        public final void onError() {
            mAutoPlayVideoInfoTask = null;
            Toast.makeText(mContext, getString(R.string.auto_play_video_not_available),
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Set by the playlist callbacks before a playlist's video list is shown; playVideo passes its
     * status to PlayActivity.
     */
    public ApiResult currentPlaylist = null;

    /**
     * Registered through trainingManager.setProfileListener in onResume; only primary connect,
     * disconnect and failure, connection ready and text received do anything, the rest are empty.
     */
    SensorListener primaryWaveListener = new SensorListener()
    {
        @Override
        public final void onPrimaryConnected()
        {
            new StringBuilder("onPrimaryConnected manager: ").append(primaryWaveManager);
            if  (primaryWaveManager != null){
                primaryWaveManager.cancelTask();
            }
            // Menu changes must run on the UI thread because sensor callbacks arrive from other
            // threads.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (manageProfileItem != null) {
                        manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_connected);
                    }
                }
            });
        }

        @Override
        public final void onAdditionalConnected(Equipment equipment)
        {
        }

        @Override
        public final void onPrimaryStarted()
        {
        }

        @Override
        public final void onPrimaryDisconnected()
        {
            new StringBuilder("onPrimaryDisconnected menuItem: ").append(manageProfileItem).append(" manager: ")
                    .append(primaryWaveManager);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (manageProfileItem != null) {
                        manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_disconnected);
                        // The blinker is restarted only when the menu item exists, that is after
                        // onCreateOptionsMenu.
                        if  (primaryWaveManager != null) {
                            primaryWaveManager.start();
                        }
                    }
                }
            });
        }

        @Override
        public final void onAdditionalDisconnected(Equipment equipment)
        {
        }

        @Override
        public final void onPrimaryFailed()
        {
            new StringBuilder("onPrimaryConnectFailed menuItem: ").append(manageProfileItem).append(" manager: ")
                    .append(primaryWaveManager);
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (manageProfileItem != null) {
                        manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_disconnected);
                        if  (primaryWaveManager != null) {
                            primaryWaveManager.start();
                        }
                    }
                }
            });
        }

        @Override
        public final void onPrimaryStopped()
        {
        }

        @Override
        public final void onStatusChanged()
        {
        }

        @Override
        public final void onAdditionalPaused(Equipment equipment)
        {
        }

        @Override
        public final void onPrimaryPaused()
        {
        }

        @Override
        public final void onAdditionalStarted(Equipment equipment)
        {
        }

        @Override
        public final void onPrimaryResumed()
        {
        }

        @Override
        public final void onAdditionalResumed(Equipment equipment)
        {
        }

        @Override
        public final void onDataUpdated()
        {
        }

        @Override
        public final void onConnectionReady()
        {
            // When the USB service is installed a toast reports the adapter as unavailable;
            // otherwise the user is prompted to install the service.
            if  (sensorManager.isUsbServiceInstalled()){
                Toast.makeText(MainActivity.this, R.string.ant_adapter_not_available, Toast.LENGTH_LONG).show();
            }
            else {
                sensorManager.promptUsbServiceInstall();
            }
        }

        @Override
        public final void onTextReceived(String mCurrentMessage, String message)
        {
            // Forwards both message strings to the dialog of the USB service helper.
            sensorManager.showMissingDependencyDialog(mCurrentMessage, message);
        }

        @Override
        public final void onFeatureValue(Trainer.Feature feature, float newValue)
        {
        }
    };

    /**
     * Set as bluetoothService.listener in onResume when resumeHandled is true.
     */
    private WaveListener waveListener = new WaveListener() {
        @Override
        public final void onRefreshRequested() {
            userRefreshPending = true;
            // Example: with loadCount 0 the count becomes 1 and syncListener.onFailure tries a
            // token refresh; a second request with loadCount 1 resets it to 0 and onClose signs
            // the user out.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    // Allow a single refresh attempt before closing
                    LoginDialog loginDialog = userInfoRefresher;
                    new StringBuilder("refreshUserInfo ").append(loginDialog.loadCount).append(" max: 1");
                    if (loginDialog.loadCount <= 0) {
                        loginDialog.loadCount++;
                        loginDialog.listener.onFailure();
                    } else {
                        loginDialog.loadCount = 0;
                        loginDialog.listener.onClose();
                    }
                }
            });
        }

        @Override
        public final void onRefreshCancelled() {
            // Resetting the count lets the next refresh request try a token refresh again.
            if (userInfoRefresher != null) {
                userInfoRefresher.loadCount = 0;
            }
        }

        @Override
        public final void onReloadRequested() {
            // Only a visible training log is reloaded; other fragments ignore the request.
            if (currentFragment() instanceof TrainingLogFragment) {
                ((TrainingLogFragment) currentFragment()).reload();
            }
        }
    };

    /**
     * Callback of the PlaylistTask started for a playlistId deep link; a null JSON result does
     * nothing.
     */
    private PlaylistListener playlistLoadListener = new PlaylistListener() {
        @Override
        public final void onPlaylistLoaded(JSONObject json) {
            if (json != null) {
                try {
                    // Keys videoCount, id, name, userName, description, type and image are
                    // required; any missing one throws JSONException, which is printed and no
                    // playlist opens. userAvatars is optional.
                    ApiResult.ApiResultBuilder builder = new ApiResult.ApiResultBuilder();
                    builder.payload = json;
                    builder.context = mContext;
                    ApiResult.ApiResultBuilder detailsBuilder = builder.setStatusDetails(json.getInt("videoCount"),
                            json.getString("id"), json.getString("name"), json.getString("userName"));
                    detailsBuilder.reason = json.getString("description");
                    detailsBuilder.title = json.getString("type");
                    ApiResult playlist = detailsBuilder.build();

                    playlist.title = json.getJSONObject("image").getString("512x512");
                    playlist.subtitle = json.getJSONObject("image").getString("1024x256");
                    if (!json.isNull("userAvatars")) {
                        playlist.message = json.getJSONObject("userAvatars").getString("big");
                    }
                    // Marks the home fragment so it knows data is pending before it is replaced by
                    // the playlist's video list.
                    if (currentFragment() instanceof HomeFragment) {
                        ((HomeFragment) currentFragment()).dataPending = true;
                    }
                    onPlaylistSelected(playlist);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onPlaylistFailed() {
            // Message text is a literal rather than a string resource.
            Toast.makeText(mContext, "Could not load playlist", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Order matters: configuration is initialised first because later steps read appSettings, and
     * user, subscription and login-session state are restored and their listeners set before
     * startLogin, which reads isLoggedIn and may call back at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A null tilesUrl means the application configuration was not initialised yet; both calls
        // fill appSettings.
        if (appSettings.tilesUrl == null) {
            ((JalriliaApplication)getApplication()).initConfig();
            ((JalriliaApplication)getApplication()).initApiPaths();
        }

        mUrlScheme = getIntent().getStringExtra("extra_notification_url_scheme");
        new StringBuilder("UrlScheme is ").append(mUrlScheme);
        this.savedInstanceState = savedInstanceState;
        
        setContentView(R.layout.activity_main);
        
        permissionHelper = new PermissionRequester(this);
        profileDialogHelper = new ProfilePopup(this);
        connectionDialogHelper = new BluetoothPopup(this);

        sensorManager = new UsbServiceHelper(this);
     
        mTitle = getTitle();
        mDrawerTitle = mTitle;
        
        mContext = this;

        bluetoothService.start(mContext);

        // userInfoRefresher is configured with the two appSettings addresses and uses retryCount
        // as its login mode.
        userInfoRefresher = new LoginDialog(mContext);
        userInfoRefresher.listener = syncListener;     
        userInfoRefresher.configure(appSettings.styleUrl, appSettings.satelliteUrl);
        userInfoRefresher.loginMode = appSettings.retryCount;
        
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);
        
        fm = getFragmentManager();

        configuration = getResources().getConfiguration();

        mDrawerLayout = (CustomDrawerLayout) findViewById(R.id.drawer_layout);
        mLeftPanel = (LinearLayout) findViewById(R.id.left_drawer);
        mLeftPanel.setBackgroundColor(getResources().getColor(R.color.actionBarColor));

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START); 
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // Subclass overrides only set the action bar title; the toggle itself follows drawer open
        // and close events.
        mDrawerToggle = new DrawerToggle(
                this, mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {
            
            @Override
            public final void onDrawerOpened() {
                getActionBar().setTitle(mTitle);
            }

            @Override
            public final void onDrawerClosed() {
                // While mDrawerLayout.a(mLeftPanel) reports LOCK_MODE_LOCKED_OPEN, the drawer
                // title is kept.
                if (mDrawerLayout.a(mLeftPanel) != DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
                    getActionBar().setTitle(mDrawerTitle);
                }
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        configureDrawer();

        // Open the drawer on first launch
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // firstTime is written on the first launch only, and the noProfile flag is removed on
        // every launch; one commit writes both edits.
        SharedPreferences.Editor ed = prefs.edit();
        if (!prefs.contains("firstTime")) {
            mDrawerLayout.e(mLeftPanel);
            ed.putBoolean("firstTime", true);
        }
        if (prefs.contains("playActivity_modal_noProfile_show")) {
            ed.remove("playActivity_modal_noProfile_show");
        }
        ed.commit();

        subscriptionText = (TextView) findViewById(R.id.userSubscription);
        connectionsText = (TextView) findViewById(R.id.tvMyConnections);
        videoText = (TextView) findViewById(R.id.userVideo);
        playlistsText = (TextView) findViewById(R.id.tvUserPlaylists);

        // The session's context is set before the PermissionRequester is built from it, then
        // initialize runs before equipment is connected.
        TrainingSession2 trainingSession = trainingManager;
        trainingSession.context = this;
        trainingSession.permissions = new PermissionRequester((Activity) trainingSession.context);
        trainingSession.initialize();
        trainingManager.connectEquipment();

        // Restore the stored user info
        UserManager userManager = this.userManager;
        // Stored user JSON is loaded only when no user is in memory; if the string is not valid
        // JSON, user stays null and the app behaves as signed out.
        if (userManager.context == null) {
            userManager.context = getApplicationContext();
        }
        userManager.apiClient = ApiClient.getInstance();
        if (userManager.user == null) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(userManager.context);
            if (defaultPrefs.contains("com.jalrilia.api.helper.Constants.userInfo")) {
                String userInfo = defaultPrefs.getString("com.jalrilia.api.helper.Constants.userInfo", null);
                if (userInfo != null) {
                    try {
                        userManager.user = new JSONObject(userInfo);
                        userManager.parseUserInfo();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The listener is attached after restoring, so startLogin's callbacks reach this activity.
        this.userManager.listener = userListener;
        
        // Restore the stored subscription info
        this.subscriptionManager = SubscriptionManager.getInstance();
        SubscriptionManager subscriptionManager = this.subscriptionManager;
        if (subscriptionManager.context == null) {
            subscriptionManager.context = getApplicationContext();
        }
        subscriptionManager.apiClient = ApiClient.getInstance();
        // Same restore for the subscription; readEndDate runs only when parsing succeeded, and
        // hasEndDate later depends on it.
        if (subscriptionManager.subscription == null) {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(subscriptionManager.context);
            if (defaultPrefs.contains("com.jalrilia.api.helper.Constants.subscriptionInfo")) {
                String subscriptionInfo = defaultPrefs.getString("com.jalrilia.api.helper.Constants.subscriptionInfo",
                        null);
                if (subscriptionInfo != null) {
                    try {
                        subscriptionManager.subscription = new JSONObject(subscriptionInfo);
                        subscriptionManager.readEndDate();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // The feature name sent with voucher redemption and subscription calls comes from
        // appSettings.tilesUrl.
        this.subscriptionManager.setFeatureName(appSettings.tilesUrl);
        this.subscriptionManager.listener = subscriptionListener;

        // Geonaute
        if (appSettings.retryCount == LoginDialog.Mode.FIRST) {
            this.geonauteManager = GeonauteSession.getInstance();
            GeonauteSession geonauteManager = this.geonauteManager;
            Context context = this.mContext;
            if (geonauteManager.context == null) {
                geonauteManager.context = context.getApplicationContext();
            }
            if (geonauteManager.userInfo == null) {
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(geonauteManager.context);
                if (defaultPrefs.contains("geonauteUserInfo")) {
                    String userInfo = defaultPrefs.getString("geonauteUserInfo", null);
                    if (userInfo != null) {
                        try {
                            geonauteManager.userInfo = new JSONObject(userInfo);
                            geonauteManager.populateFields();
                        } catch (JSONException e) {
                            new StringBuilder("CATCH initInfo ").append(e.toString());
                            e.printStackTrace();
                        }
                    }
                }
            }
            this.geonauteManager.listener = geonauteListener;
        }

        startLogin();

        // Ask users of the old apps to update
        if (appSettings.tilesUrl != null && (appSettings.tilesUrl.equals("trainer") || appSettings.tilesUrl.equals("fitness"))) {
            String template = getResources().getString(R.string.dialog_update_jalrilia_training_message);
            String message = "";
            if (appSettings.tilesUrl.equals("trainer")) {
                message = String.format(template, "Trainer");
            } else if (appSettings.tilesUrl.equals("fitness")) {
                message = String.format(template, "Fitness");
            }
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.dialog_update_jalrilia_training_title))
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        // Pick autoPlay value stored in preferences
        if (prefs.getString("trainingMode", "showcase").equals("autoplay")) {
            String autoPlayValue = prefs.getString("autoPlayValue", "");
            if (!autoPlayValue.equals("")) {
                // Autoplay video will be triggered via callback
                mAutoPlayVideoInfoTask = new VideoInfoTask(playlistListener, this, autoPlayValue);
                mAutoPlayVideoInfoTask.execute();
            }
        }

        mSelectedMenu = (TextView) findViewById(R.id.tvHomepage);
        // On this first call mSelectedMenu and the argument are the same view, so the homepage
        // entry simply gets the active background.
        highlightMenuItem(mSelectedMenu);
        
        // The profile training drawer entry is shown only for these three feature names.
        if (appSettings.tilesUrl.equals("kettmaps")
                || appSettings.tilesUrl.equals("btwinTraining")
                || appSettings.tilesUrl.equals("trainer"))
        {
            TextView tvProfileTrainingMenu = (TextView) findViewById(R.id.tvProfileTrainingMenu);
            if (tvProfileTrainingMenu != null) {
                tvProfileTrainingMenu.setVisibility(View.VISIBLE);
            }
        }
        
        if (AppUtils.isPreprod(this)) {
            TextView tvDev = (TextView) findViewById(R.id.tvDev);
            if (tvDev != null) {
                tvDev.setVisibility(View.VISIBLE);
            }
        }

        // On recreation the fragment manager restores the previous fragment, so the home fragment
        // is added only on a fresh start.
        if (this.savedInstanceState == null) {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    Bundle bundle = new Bundle();
                    showFragment(HomeFragment.class, bundle, null, false);
                }
            });
        }
    }

    /**
     * Filter activity types by the equipment of the current profile
     */
    public final String[] getEquipmentFilter() {
        // Example: supportedLanguages {"cycling","running"}, filter preference on and a bike
        // profile returns {"cycling"}; with a single language or the preference off, the full
        // array is returned; an unknown equipment keeps the full array and marks a reload for
        // onResume.
        Trainer.EquipmentType equipmentType = trainingManager.getPrimaryStatus();
        String[] filter = appSettings.supportedLanguages;
        if (appSettings.supportedLanguages.length > 1
                && prefs.getBoolean("filter_activity_equipment_type", true)) {
            if (equipmentType != null) {
                switch (equipmentType) {
                    case TYPE_BIKE:
                        filter = new String[]{"cycling"};
                        break;
                    case TYPE_ROWING_MACHINE:
                        filter = new String[]{"rowing"};
                        break;
                    case TYPE_TREADMILL:
                    case TYPE_STRIDE:
                    case TYPE_ELLIPTICAL:
                        filter = new String[]{"running"};
                        break;
                    default:
                        break;
                }
            }
            else {
                // Refresh the video list once the equipment is known
                pendingFilterRefresh = true;
            }
        }
        return filter;
    } 

    /**
     * Click from drawer on FilterFragment, dispatch to current fragment
     */
    public void onFilterDrawerClick(View v) {
        // Filter drawer clicks are forwarded only to a video list; other fragments ignore them.
        if (currentFragment() instanceof VideoListFragment) {
            ((VideoListFragment) currentFragment()).onFilterDrawerClick(v);
        }
    }

    /**
     * Picks one of three login paths: a pending auth code stored in appSettings.lastError, the
     * LoginActivity screen, or an immediate onConnected when a session is stored.
     */
    private void startLogin() {
        boolean requestLoginCheck = true;
        // A pending Geonaute auth code is used first
        if (this.appSettings.retryCount == LoginDialog.Mode.FIRST) {
            AppConfig appSettings = this.appSettings;
            String authCode = appSettings.lastError;
            // The code is cleared before use so it is consumed once even if this method runs
            // again.
            appSettings.lastError = null;
            if (authCode != null) {
                // The wait dialog is dismissed by userListener or geonauteListener when the
                // connect finishes.
                mProgressDialog = ProgressDialog.show(mContext, null, getString(R.string.please_wait), true, false);
                geonauteManager.connectWithAuthCode(authCode);
                requestLoginCheck = false;
            }
        }

        if (requestLoginCheck) {
            if (!userManager.isLoggedIn()) {
                // A signed-out user who arrived through a deep link gets the link opened without
                // being sent to login.
                if (mUrlScheme != null) {
                    handleUrlScheme();
                }
                else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("param_login_url", userInfoRefresher.appKey);
                    // resumable is cleared so the pause caused by LoginActivity keeps the
                    // equipment running; the result comes back with request code 4.
                    resumable = false;
                    startActivityForResult(intent, 4);
                }
            } else {
                // false tells onConnected this is not a new user, so updatePending becomes false
                // when the subscription list check is on.
                userListener.onConnected(false);
            }
        }
    }

    /**
     * Updates UI user connect status
     */
    private void refreshUserStatus() {
        // Visibility changes are posted to the UI thread because callers include background
        // callbacks.
        new StringBuilder("updateUiUserConnectStatus ").append(userManager.isLoggedIn());

        runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                TextView usernameText = (TextView) findViewById(R.id.userName);
                if (userManager.isLoggedIn())
                {
                    usernameText.setText(userManager.userName);
                    usernameText.setBackgroundColor(getResources().getColor(R.color.blackUsernameMenuBackground));
                     
                    // The sign-in and sign-out items are null until the menu is created, and
                    // onCreateOptionsMenu then sets them itself.
                    if (signInItem != null && signOutItem != null) {
                        signInItem.setVisible(false);
                        signOutItem.setVisible(true);
                    }
                    subscriptionText.setVisibility(View.VISIBLE);
                    connectionsText.setVisibility(View.VISIBLE);
                    videoText.setVisibility(View.VISIBLE);
                    playlistsText.setVisibility(View.VISIBLE);

                    if  (currentFragment() instanceof HomeFragment) {
                        ((HomeFragment) currentFragment()).setWelcomeText(
                              String.format(getResources().getString(R.string.welcome_user),
                              "\r\n" +  userManager.userName));
                    }
                } 
                else {
                    usernameText.setText(getString(R.string.menu_sign_in));
                    usernameText.setBackgroundColor(getResources().getColor(R.color.transparentBackground));
                     
                    if (signInItem != null && signOutItem != null) {
                        signInItem.setVisible(true);
                        signOutItem.setVisible(false);
                    }
                    subscriptionText.setVisibility(View.GONE);
                    connectionsText.setVisibility(View.GONE);
                    videoText.setVisibility(View.GONE);
                    playlistsText.setVisibility(View.GONE);
                            
                    if (currentFragment() instanceof HomeFragment) {                
                        ((HomeFragment) currentFragment()).setWelcomeText(
                                getResources().getString(R.string.welcome));
                    }
                }

                // After any status change, whichever list depends on the account is reloaded or
                // refreshed.
                if (currentFragment() instanceof TrainingLogFragment) {
                    ((TrainingLogFragment) currentFragment()).reload();
                }
                else if (currentFragment() instanceof PlaylistsFragment) {
                    ((PlaylistsFragment) currentFragment()).refresh();
                }
                else if (currentFragment() instanceof VideoListFragment) {             
                    ((VideoListFragment) currentFragment()).refreshBanner();
                }
            }
        });
    }

    /**
     * Dispatches drawer and dialog clicks by view id; it is also called with views found by id or
     * built on the fly, so only the id matters.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.userName) { 
            if (!userManager.isLoggedIn()) {
                startLogin();
            } else {
                openUserProfile((String)null);
            }
        } else if (id == R.id.tvHomepage) {
            clearBackStack();
            // The drawer call after going home runs only when CustomDrawerLayout.g(mLeftPanel) is
            // true and no content touch event is set.
            if (CustomDrawerLayout.g(mLeftPanel) && !mContentTouchEvent) {
                mDrawerLayout.f(mLeftPanel);
            }
            highlightMenuItem((TextView) v);
        } else if (id == R.id.video_map){
            showFragment(MapFragment2.class, new Bundle(), null, true);
            highlightMenuItem((TextView) v);
        } 
        else if (id == R.id.training_log){
            showFragment(TrainingLogFragment.class, new Bundle(), null, true); 
            highlightMenuItem((TextView) v);
        } 
        else if (id == R.id.menuManageProfile) {
            Intent intent = new Intent(this, ProfileListActivity.class);
            // ProfileListActivity returns with request code 0; onActivityResult then reloads the
            // chosen profile.
            intent.putExtra("ProfileId", trainingManager.profileId);
            // Profile changes handled in onActivityResult
            startActivityForResult(intent, 0);
        }
        else if (id == R.id.video_playlist_list) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("VideoListType", VideoListProvider.ListType.PLAYLISTS);
            showFragment(PlaylistsFragment.class, bundle, null, true);
            highlightMenuItem((TextView) v);
        } else if (id == R.id.tvPublicPlaylists) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("VideoListType", VideoListProvider.ListType.PLAYLISTS);
            bundle.putInt("playlist_type", 1);
            showFragment(PlaylistsFragment.class, bundle, null, true);
            highlightMenuItem((TextView) v);
        } else if (id == R.id.tvUserPlaylists) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("VideoListType", VideoListProvider.ListType.PLAYLISTS);
            bundle.putInt("playlist_type", 2);
            // The user's access token is passed to PlaylistsFragment as extraParams; this entry
            // does not change the highlighted item.
            List<NameValuePair> nvp = new ArrayList<NameValuePair>();
            nvp.add(new BasicNameValuePair("userAccessToken", userManager.accessToken));
            showFragment(PlaylistsFragment.class, bundle, nvp, true);
        }
        else if (id == R.id.userPreferences) {
        
        } else if (id == R.id.userSubscription) {
            showFragment(SubscribeFragment.class, new Bundle(), null, true);
            highlightMenuItem((TextView) v);
        } else if (id == R.id.tvMyConnections) {
            showFragment(SharingFragment.class, new Bundle(), null, true);
            highlightMenuItem((TextView) v);
        }
        else if (id == R.id.redeem) {
            if (userManager.isLoggedIn()) {

                final View dialogView = LayoutInflater.from(this)
                        .inflate(R.layout.alert_dialog_redeem, null);

                TextView textUserName = (TextView) dialogView.findViewById(R.id.userName);
                textUserName.setText(userManager.userName);

                // Optional message below the redeem card image
                String redeemMessage = appSettings.searchUrl;
                if (redeemMessage != null){
                    TextView additionalMessage = (TextView) dialogView.findViewById(R.id.additionalMessage);
                    additionalMessage.setVisibility(View.VISIBLE);
                    additionalMessage.setText(redeemMessage);
                }
                if  ("kettmaps".equals(appSettings.tilesUrl)) {
                    ImageView ivRedeem = (ImageView) dialogView.findViewById(R.id.ivRedeemCard);
                    ivRedeem.setVisibility(View.GONE);
                }
                final Button submitButton = (Button) dialogView.findViewById(R.id.redeemSubmit);
                mCode = (EditText) dialogView.findViewById(R.id.code);
                
                // User must enter an 8 character code before clicking the button
                mCode.addTextChangedListener(new TextWatcher() {
                    @Override
                    public final void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Example: after typing 7 characters the submit button is disabled, at 8
                        // or more it is enabled; before any typing its state comes from the
                        // layout.
                        if (s.length() < 8)
                            submitButton.setEnabled(false);
                        else
                            submitButton.setEnabled(true);
                    }

                    @Override
                    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public final void afterTextChanged(Editable s) {}
                }); 
                
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // The dialog is not built if the activity is finishing, since showing it
                        // on a closing window would fail.
                        if (!isFinishing()) {
                            redeemDialog = new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .setView(dialogView)
                                    .create();
                            redeemDialog.show();
                        }
                    }
                });
            } else {
                Toast.makeText(this, 
                        getString(R.string.please_sign_in_first), 
                        Toast.LENGTH_LONG).show();
                // The click is remembered so userListener.onConnected replays it after login.
                pendingAction = PendingAction.REDEEM;
                startLogin();
            }
        } else if (id == R.id.redeemSubmit) {
            // The progress dialog is dismissed by redeemListener when the thread reports back.
            mProgressDialog = ProgressDialog.show(this, null,
                    getString(R.string.please_wait), true, false);
            mProgressDialog.show();
            VoucherManager voucherManager = new VoucherManager();
            voucherManager.callback = redeemListener;
            String code = mCode.getText().toString();
            String featureName = subscriptionManager.featureName;
            String accessToken = userManager.accessToken;
            // The redeem request runs on its own thread with the typed code, the subscription's
            // feature name and the access token.
            new VoucherRedeemThread(voucherManager, code, featureName, accessToken).start();
        } else if (id == R.id.userVideo) {
            onVideoListLoad(v);
        }
        else if (id == R.id.userSubscribe) {
            if (userManager.isLoggedIn()) {
                int subscribeTarget = SubscribeTarget.ACTIVITY;
                // The wait dialog is created on the UI thread and dismissed in
                // onOauthCodeReceived.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run()
                    {
                        mProgressDialog = ProgressDialog.show(MainActivity.this, null, getString(R.string.please_wait), true, false);
                        mProgressDialog.show();
                    }                    
                });
                
                // The oauth code arrives in userListener
                userManager.listener = userListener;
                mSubscribeTarget = subscribeTarget;
                userManager.fetchOauthCode();
            } else {
                Toast.makeText(this, getString(R.string.please_sign_in_first),
                        Toast.LENGTH_LONG).show();
                pendingAction = PendingAction.SUBSCRIBE;
                startLogin();
            }
        }
    }

    /**
     * username is null when opening the signed-in user's own page from the drawer name.
     */
    public final void openUserProfile(String username){
        // Open user page only if not already opened
        if (!(currentFragment() instanceof UserDetailsFragment)) {
            Bundle bundle = new Bundle();
            bundle.putString("extra_username", username);
            showFragment(UserDetailsFragment.class, bundle, null, false);
        }
    }

    private void clearBackStack()
    {
        // popBackStack only queues an asynchronous pop, so the count is fixed during the loop and
        // one pop is queued per entry present at the start.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preprod builds skip ConnectionManager registration in onStart and onStop.
        if (!AppUtils.isPreprod(this)) {
            ConnectionManager.getInstance((Context) this).register(this);
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (!AppUtils.isPreprod(this)) {
            ConnectionManager.getInstance((Context) this).unregister();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        resumed = false;

        // Focus is cleared only for an empty query, so a typed search keeps its text and focus.
        if (searchItem != null && mSearchView != null && mSearchView.getQuery().toString().equals("")) {
            mSearchView.clearFocus();
        }

        if  (primaryWaveManager != null) {
            primaryWaveManager.cancelTask();
        }

        if (resumable) {
            trainingManager.stopEquipment();
        }
        // Detaching the training listener stops sensor callbacks from updating this paused
        // activity; onResume sets it again.
        trainingManager.listener = null;
        if (showcaseView != null && showcaseView.isShown()) {
            showcaseView.hide();
        }
        if (mProgressDialog != null)
        {
            // hide rather than dismiss keeps the dialog so onResume can show it again while its
            // task is running.
            mProgressDialog.hide();
        }

        ProfilePopup profileDialogHelper = this.profileDialogHelper;
        if (profileDialogHelper.popup != null && profileDialogHelper.popup.isShowing())
        {
            profileDialogHelper.popup.dismiss();
        }

        BluetoothPopup connectionDialogHelper = this.connectionDialogHelper;
        if (connectionDialogHelper.popup != null && connectionDialogHelper.popup.isShowing()) {
            connectionDialogHelper.popup.dismiss();
        }

        sensorManager.dismissDialog();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        resumed = true;

        new StringBuilder("featurename is ").append(appSettings.tilesUrl);
        // When tilesUrl is null the configuration is rebuilt here and the subscription's feature
        // name updated with the new value.
        if (appSettings.tilesUrl == null) {
            ((JalriliaApplication)getApplication()).initConfig();
            ((JalriliaApplication)getApplication()).initApiPaths();
            subscriptionManager.setFeatureName(appSettings.tilesUrl);
        }

        trainingManager.connectEquipment();
        // A reload requested by getEquipmentFilter while the equipment was unknown is done once
        // here, now that equipment may be connected.
        if (pendingFilterRefresh) {
            pendingFilterRefresh = false;
            if (currentFragment() instanceof VideoListFragment) {
                ((VideoListFragment) currentFragment()).reloadIfAdded();
            }
        }

        trainingManager.setProfileListener(primaryWaveListener);

        resumable = true;
        // Example: after returning from PlayActivity subscriptionRefresh is false, so no reload
        // happens and the flag becomes true; a later resume without a child launch then reloads.
        if  (userManager.isLoggedIn()){
            if (subscriptionRefresh)
            {
                subscriptionManager.loadSubscription();
            }
            subscriptionRefresh = true;
        }
        new StringBuilder("mSubscriptionRefresh: ").append(subscriptionRefresh);
        
        if (trainingManager.isPrimaryActive() && manageProfileItem != null) {
            manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_connected);
        }
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
        // The popups are refreshed on every fragment but the training web view, and only when a
        // fragment is present.
        if (currentFragment() != null && !(currentFragment() instanceof TrainingWebFragment)) {
            profileDialogHelper.updatePopup();
            connectionDialogHelper.updatePopup();
        }

        sensorManager.showDialog();

        // Reconnection is skipped once after a child activity or menu selection cleared
        // resumeHandled.
        if (resumeHandled) {
            bluetoothService.listener = waveListener;
            bluetoothService.connect();
        }
        resumeHandled = true;
        
        // Three icon states: connected or disconnected when the adapter exists and permissions are
        // granted, error otherwise.
        if (trainingManager.adapter != null && trainingManager.checkPermissions()) {
            if (trainingManager.isPrimaryActive()) {
                runOnUiThread(
                    new Runnable() {
                        @Override
                        public final void run() {
                            if (manageProfileItem != null) {
                                manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_connected);
                            }
                        }
                    }
                );
            }
            else {
                runOnUiThread(
                    new Runnable()
                    {
                        @Override
                        public final void run() {
                            if (manageProfileItem != null) {
                                manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_disconnected);
                            }
                        }
                    }
                );
            }
        }
        else {
            runOnUiThread(
                new Runnable()
                {
                    @Override
                    public final void run() {
                        if (manageProfileItem != null) {
                            manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_error);
                        }
                    }
                }
            );
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Aligns the drawer indicator with the restored drawer state once the view hierarchy is
        // ready.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        
        // Reload the toggle indicators for the new configuration
        DrawerToggle drawerToggle = mDrawerToggle;
        // The theme's up indicator is reloaded only when no custom one was set, and the drawer
        // image is reloaded from its resource so both match the new configuration.
        if (!drawerToggle.hasCustomUpIndicator) {
            drawerToggle.homeAsUpIndicator = drawerToggle.getThemeUpIndicator();
        }
        drawerToggle.drawerImage = DrawableHelper.getDrawable(drawerToggle.activity, drawerToggle.drawerImageResource);
        drawerToggle.syncState();
        
        configureDrawer();
        
        // The profile popup is rescheduled only after the menu exists, because it is anchored to
        // the manageProfile item.
        if (optionsMenu != null) {
            ProfilePopup profileDialogHelper = this.profileDialogHelper;
            findViewById(R.id.manageProfile);
            profileDialogHelper.scheduleUpdate();
        }
        profileDialogHelper.updatePopup();
        
        connectionDialogHelper.updatePopup();
    }

    private void configureDrawer() {
        // Acts only when mDrawerLayout.a(mLeftPanel) returns LOCK_MODE_LOCKED_OPEN: it removes the
        // container padding, enables the home button and unlocks the drawer; focus in touch mode
        // is turned off in every case.
        if (mDrawerLayout.a(mLeftPanel) == DrawerLayout.LOCK_MODE_LOCKED_OPEN) {
            fragmentContainer.setPadding(0, 0, 0, 0);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            mDrawerLayout.f(mLeftPanel);
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, mLeftPanel);
            mDrawerLayout.setContentTouchEvent(false);
            mContentTouchEvent = false;
        }
        
        mDrawerLayout.setFocusableInTouchMode(false);
    }

    @Override
    public void onBackPressed() {
        if  (currentFragment() instanceof SharingFragment) {
            SharingFragment sharingFragment = (SharingFragment) currentFragment();
            // In the sharing web view, Back first walks the page history and returns early; only
            // when there is no history does it continue below.
            boolean result = true;
            // Navigate back inside the web view first
            if (sharingFragment.webView != null && sharingFragment.webView.canGoBack()) {
                sharingFragment.webView.goBack();
                result = false;
            }
            if  (!result) return;
        }
        highlightMenuItem ((TextView) findViewById(R.id.tvHomepage));
        // Going back always restores the homepage highlight and the drawer indicator before the
        // drawer check or the default back handling.
        setHomeAsUp(false);
        if (CustomDrawerLayout.g(mLeftPanel) && !mContentTouchEvent)
        {
            mDrawerLayout.f(mLeftPanel);
        } else {
            super.onBackPressed();
        }
    }

    public final void selectMenuById(int menuId)
    {
        TextView view = (TextView) findViewById(menuId);
        highlightMenuItem(view);
    }

    @Override
    public void setTitle(CharSequence title) {
        // mTitle is kept so the drawer toggle can show it when the drawer opens.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    public void onVideoListLoad(View v){
        // Example: the all-videos entry shows ALL_VIDEOS without parameters; the user videos entry
        // shows MY_VIDEOS with a userName parameter; any other view id falls back to ALL_VIDEOS
        // without a highlight.
        VideoListProvider.ListType listType = VideoListProvider.ListType.ALL_VIDEOS;
        int id = v.getId();
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        if (id == R.id.video_list_load_all) {
            listType = VideoListProvider.ListType.ALL_VIDEOS;
            highlightMenuItem((TextView) v);
        } else if (id == R.id.userVideo) {
            listType = VideoListProvider.ListType.MY_VIDEOS;
            params.add(new BasicNameValuePair("userName", userManager.userName));
            highlightMenuItem((TextView) v);
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("VideoListType", listType);
        showFragment(VideoListFragment.class, bundle, params, true);
    }

    /**
     * Shows profile training view
     */
    public void onMenuProfileTraining(View view) {
        // When the training mode list is already shown, nothing is replaced and only the drawer
        // call runs.
        if (currentFragment() instanceof TrainingModeListFragment) {
            if (CustomDrawerLayout.g(mLeftPanel) && !mContentTouchEvent) {
                mDrawerLayout.f(mLeftPanel);
            }
        } else {
            selectMenuById(R.id.tvProfileTrainingMenu);
            Bundle bundle = new Bundle();
            // The training mode list is opened with the INTERVAL endpoint type.
            bundle.putSerializable("TrainingModeListType", EndpointRegistry.EndpointType.INTERVAL);
            showFragment(TrainingModeListFragment.class, bundle, null, false);
        }
    }

    /**
     * Replaces the container's fragment with a new instance of fragmentClass built from bundle;
     * nameValuePairs reach only VideoListFragment or PlaylistsFragment, and backstackCleared
     * removes earlier back stack entries.
     */
    public final void showFragment(Class<?> fragmentClass, Bundle bundle, List<NameValuePair> nameValuePairs, boolean backstackCleared) {
        if (!isFinishing()) {
            if (searchItem != null && mSearchView != null && mSearchView.getQuery().toString().equals("")) {
                mSearchView.clearFocus();
            }
            // Fragment.instantiate passes the bundle as arguments, so the fragment reads its list
            // type and ids from there.
            Fragment fragment = Fragment.instantiate(mContext, fragmentClass.getName(), bundle);
            if (nameValuePairs != null) {
                if (fragment instanceof VideoListFragment)
                  ((VideoListFragment)fragment).params = nameValuePairs;
                else if (fragment instanceof PlaylistsFragment) {
                  ((PlaylistsFragment)fragment).extraParams = nameValuePairs;
                }
            }
            fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            // The first fragment is not added to the back stack
            if (mFirstFragment) {
                this.mFirstFragment = false;
            }
            else {
                fragmentTransaction.addToBackStack(null);
                // The pops are queued before this transaction is committed, so the entries that
                // existed before are removed ahead of it.
                if (backstackCleared) {
                    clearBackStack();
                }
            }
            fragmentTransaction.commit();
            if (CustomDrawerLayout.g(mLeftPanel) && !mContentTouchEvent) {
                mDrawerLayout.f(mLeftPanel);
            }
            // commit is asynchronous, so autoSelectFree is set before the fragment attaches and
            // can be read when it loads.
            if (openPlaylistOnLoad && fragment instanceof PlaylistsFragment) {
                openPlaylistOnLoad = false;
                ((PlaylistsFragment) fragment).autoSelectFree = true;
            }
        }
    }
    
    public final Fragment currentFragment() {
        // Null when no fragment is in the container yet, so every instanceof check against it is
        // false.
        return fm.findFragmentById(R.id.fragment_container);
    }
    
    public void onLeftMenuClick(View view) {
        currentFragment();
        if (CustomDrawerLayout.g(mLeftPanel) && !mContentTouchEvent) {
            mDrawerLayout.f(mLeftPanel);
        }
    }

    @Override
    public final void onPlaylistSelected(ApiResult playlist) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("VideoListType", VideoListProvider.ListType.PLAYLIST);
        bundle.putSerializable("PlaylistListId", playlist.code);
        bundle.putSerializable("PlaylistListName", playlist.text);
        currentPlaylist = playlist;
        showFragment(VideoListFragment.class, bundle, null, false);
    }

    @Override
    public final void onPlaylistOpened(ApiResult playlist) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("VideoListType", VideoListProvider.ListType.PLAYLIST);
        bundle.putSerializable("PlaylistListId", playlist.code);
        bundle.putSerializable("PlaylistListName", playlist.text);
        currentPlaylist = playlist;
        showFragment(VideoListFragment.class, bundle, null, false);
    }

    @Override
    public final void onStartTraining(MediaItem video) {
        playVideo(video, false);
    }

    @Override
    public final void onShowSegments(MediaItem video) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jalrilia.trainingapps.api.Video", video);
        bundle.putSerializable("VideoListType", VideoListProvider.ListType.SEGMENT);
        showFragment(VideoListFragment2.class, bundle, null, false);
    }

    @Override
    public final void onShowProfile(String videoId) {
        Bundle bundle = new Bundle();
        bundle.putString("videoId", videoId);
        bundle.putSerializable("VideoListType", VideoListProvider.ListType.SEGMENT);
        showFragment(VideoListFragment2.class, bundle, null, false);
    }

    /**
     * filter true comes from search suggestions and leaves out playlist status and the autoplay
     * flag; PlayActivity reports back with request code 1.
     */
    public final void playVideo(MediaItem video, boolean filter) {
        // All three flags are cleared so the pause and resume around PlayActivity skip stopping
        // equipment, reloading the subscription and reconnecting.
        resumable = false;
        subscriptionRefresh = false;
        resumeHandled = false;
        Intent intent = new Intent(this, PlayActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("com.jalrilia.trainingapps.api.Video", video);
        if (!filter) {
            if (currentPlaylist != null) {
                bundle.putString("playlistStatus", String.valueOf(currentPlaylist.status));
            }
            if (mAutoPlayOnLoad) {
                bundle.putBoolean("AutoPlay", true);
            }
        }
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public final void onVideoSelected(Record record) {
        // A training mode opens when the record is marked selected or the user is signed in with a
        // subscription that has an end date; otherwise a subscribe message is shown.
        final boolean assigned = userManager.isLoggedIn() && subscriptionManager.hasEndDate();
        if (record.selected || assigned) {           
            resumable = false;
            subscriptionRefresh = false;
            resumeHandled = false;
            Intent intent = new Intent(this, ProfileTrainingActivity.class);
            Bundle bundle = new Bundle();
            bundle.putParcelable("com.jalrilia.trainingapps.api.TrainingMode", record);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    new AlertDialog.Builder(MainActivity.this)
                    .setMessage(getString(R.string.dialog_profile_training_please_subscribe))
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            });
        }
    }

    @Override
    public final void onTrainingSelected(unnamed.Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("TrainingId", activity.id);
        // Details need a signed-in user, and only activities with progress open the web view;
        // others ask for a sync.
        if (!userManager.isLoggedIn()) {
            Toast.makeText(mContext, getString(R.string.activity_detail_need_account),
                    Toast.LENGTH_LONG).show();
        }
        else if (activity.hasProgress()) {
            showFragment(TrainingWebFragment.class, bundle, null, false);
        }
        else {
            Toast.makeText(mContext, getString(R.string.sync_needed),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onUserProfileRequested(String username) {
        openUserProfile(username);
    }

    @Override
    public final void onStravaSegmentSelected(int segmentId) {
        // Same flag clearing as playVideo, since the segment web view is a child activity too.
        resumable = false;
        subscriptionRefresh = false;
        resumeHandled = false;
        Intent intent = new Intent(this, StravaWebviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("param_strava_segment_id", segmentId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 0 profile list, 1 PlayActivity, 2 preferences, 4 LoginActivity, 5
        // SubscribeActivity.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (manageProfileItem != null) {
                manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_disconnected);
            }
            // Reload the profile selected in the profile list
            TrainingSession2 trainingSession = trainingManager;
            // Example: previous profile 3 and stored currentProfileId 5 reloads settings and
            // reconnects, then reloads an open video list because the id changed; with no stored
            // id equipment stops and profileId becomes -1.
            long previousId = trainingSession.profileId;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(trainingSession.context);
            if (prefs.contains("currentProfileId")) {
                long currentProfileId = prefs.getLong("currentProfileId", -1L);
                if (trainingSession.profileId != currentProfileId) {
                    trainingSession.profileId = currentProfileId;
                }
                trainingSession.stopEquipment();
                trainingSession.loadProfileSettings();
                trainingSession.connectEquipment();
            }
            else {
                trainingSession.stopEquipment();
                trainingSession.profileId = -1L;
            }

            if (previousId != trainingSession.profileId && currentFragment() instanceof VideoListFragment) {
                ((VideoListFragment) currentFragment()).reloadIfAdded();
            }
        }
        else if (requestCode == 1) {
            // Play results: 1 starts the subscribe flow, 2 opens playlists, 3 opens the training
            // log with the back stack cleared.
            if (resultCode == 1) {
                onClick(findViewById(R.id.userSubscribe));
            } else if (resultCode == 2){
                showPlaylists();
            } else if (resultCode == 3) {
                showFragment(TrainingLogFragment.class, new Bundle(), null, true);
                highlightMenuItem((TextView) findViewById(R.id.training_log));
            }
        }
        else if (requestCode == 2) {
            // Preferences may ask to sign out through the PreferencesSignOutValue extra; an open
            // video list reloads in any case, as filters may have changed.
            if (resultCode == 0 && data != null && data.getBooleanExtra("PreferencesSignOutValue", false)) {
                signOut();
            }
            if (currentFragment() instanceof VideoListFragment) {
                ((VideoListFragment) currentFragment()).reloadIfAdded();
            }
        } else if (requestCode == 4) {
            switch (resultCode) {
                case 1:
                    String authCode = data.getStringExtra("login_code");
                    mProgressDialog = ProgressDialog.show(mContext, null,
                            getString(R.string.please_wait), true, false);
                    // The connect runs on a background thread; userListener dismisses the wait
                    // dialog.
                    new UserConnectThread(userManager, authCode).start();
                    break;
                case 2:
                    authCode = data.getStringExtra("login_code");
                    ((JalriliaApplication) getApplication()).setAuthCode(authCode);
                    // Storing the code in lastError lets startLogin pick it up as a pending code
                    // if it runs again before the connect completes.
                    appSettings.lastError = authCode; 
                    geonauteManager.connectWithAuthCode(authCode);
                    break;
                case 3:
                    String errorMessage = data.getStringExtra("login_error");
                    Toast.makeText(mContext, "error: " + errorMessage, Toast.LENGTH_LONG).show();
                    break;
                case 4:
                    // Clears every session like signOut, then reloads userInfoRefresher with true
                    // instead of reconfiguring it.
                    userManager.logout();
                    if (geonauteManager != null) {
                        geonauteManager.logout();
                        appSettings.lastError = null;
                    }                
                    subscriptionManager.clearSubscription();
                    userRefreshPending = false;
                    userInfoRefresher.load(true);
                    break;
                case 5:
                    // Same refresh and device registration as syncListener.onResult, with the
                    // expiry toast driven by the login_show_toast extra.
                    boolean showToast = data.getBooleanExtra("login_show_toast", false);
                    refreshUserStatus();
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                    String deviceTocken = prefs.getString("FCMToken", null);
                    if (deviceTocken != null) {
                        String uniqueId = Settings.Secure.getString(this.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        String version = "";
                        try {
                            PackageManager manager = this.getPackageManager();
                            PackageInfo info = manager.getPackageInfo(
                                    this.getPackageName(), 0);
                            version = info.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        DeviceRegistrar deviceRegistrar = new DeviceRegistrar();
                        deviceRegistrar.registerPlayer(deviceTocken, uniqueId, version);
                    }
                    if (showToast) {
                        Toast.makeText(mContext, R.string.swarm_session_expired, Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        } else if (requestCode == 5) {
            // Both subscribe results reload the subscription; other codes change nothing.
            switch (resultCode) {
                case 1:
                    subscriptionManager.loadSubscription();
                    break;
                case 2:
                    subscriptionManager.loadSubscription();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Terminate all sessions
     */
    private void signOut() {
        // Sessions are cleared before userInfoRefresher reloads, and the UI status is refreshed
        // last so it shows the signed-out state.
        userManager.logout();
        if (geonauteManager != null) {
            geonauteManager.logout();
            appSettings.lastError = null;
        }
        subscriptionManager.clearSubscription();
        userInfoRefresher.configure(appSettings.styleUrl, appSettings.satelliteUrl);
        userInfoRefresher.load(false);
        refreshUserStatus();
    }
    
    public final void clickViewById(int viewId){
        // Does nothing when no view with that id exists in the layout.
        View view = findViewById(viewId);
        if (view != null) {
            onClick(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu selection makes the next resume skip the subscription reload and bluetooth
        // reconnection.
        subscriptionRefresh = false;
        resumeHandled = false;

        // The home button toggles the start drawer while the drawer indicator is enabled
        DrawerToggle drawerToggle = mDrawerToggle;
        boolean toggleHandled;
        // The home item is taken by the drawer toggle only while its indicator is enabled; which
        // drawer call runs depends on CustomDrawerLayout.h for the view at Gravity.START, and a
        // missing start drawer throws IllegalArgumentException.
        if (item != null && item.getItemId() == android.R.id.home && drawerToggle.drawerIndicatorEnabled) {
            View drawerView = drawerToggle.drawerLayout.a(Gravity.START);
            if (drawerView != null ? CustomDrawerLayout.h(drawerView) : false) {
                CustomDrawerLayout drawerLayout = drawerToggle.drawerLayout;
                View startDrawer = drawerLayout.a(Gravity.START);
                if (startDrawer == null) {
                    throw new IllegalArgumentException("No drawer view found with gravity " + CustomDrawerLayout.b(Gravity.START));
                }
                drawerLayout.f(startDrawer);
            } else {
                CustomDrawerLayout drawerLayout = drawerToggle.drawerLayout;
                View startDrawer = drawerLayout.a(Gravity.START);
                if (startDrawer == null) {
                    throw new IllegalArgumentException("No drawer view found with gravity " + CustomDrawerLayout.b(Gravity.START));
                }
                drawerLayout.e(startDrawer);
            }
            toggleHandled = true;
        } else {
            toggleHandled = false;
        }
        if (toggleHandled) {
            return true;
        }
                
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // With the drawer indicator off, home acts as up: it pops one back stack entry and
            // restores the indicator.
            fm.popBackStack();
            setHomeAsUp(false);
            return true;
        } else if (itemId == R.id.manageProfile) {
            Intent intent = new Intent(this, ProfileListActivity.class);
            intent.putExtra("ProfileId", trainingManager.profileId);
            startActivityForResult(intent, 0);
            return true;
        } else if (itemId == R.id.preference) {
            Intent init = new Intent(this, FragmentPreferences.class);
            startActivityForResult(init, 2);
            return true;
        } else if (itemId == R.id.signIn) {
            startLogin();
            return true;
        } else if (itemId == R.id.signOut) {
            signOut();
            return true;
        } else if (itemId == R.id.help) {
            Intent trackIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(appSettings.traceUrl));
            startActivity(trackIntent);
            return true;
        } else if (itemId == R.id.filter) {
            if (currentFragment() instanceof VideoListFragment) {
                VideoListFragment listFragment = (VideoListFragment) currentFragment();
                if (listFragment.showcaseView != null) {
                    listFragment.showcaseView.hide();
                }
                listFragment.filters.toggleFilterDrawer();
            }
            return true;
        } else if (itemId == R.id.resumeTraining) {
            if (currentFragment() instanceof TrainingWebFragment) {
                resumable = false;
                subscriptionRefresh = false;
                resumeHandled = false;
                TrainingWebFragment fsBackdoor = (TrainingWebFragment) currentFragment();
                if (fsBackdoor.showcaseView != null) {
                    fsBackdoor.showcaseView.hide();
                }

                // Checks run in order and the first failure shows its toast: no or complete
                // workout, not resumable, no primary profile, equipment type different from the
                // workout's sensor, no video; only when all pass is the video loaded for
                // resumeListener.
                if (fsBackdoor.activityLoader != null) {
                    WorkoutLoader loader = fsBackdoor.activityLoader;
                    VideoInfoListener resumeListener = fsBackdoor.resumeListener;
                    if (loader.workout == null || loader.workout.isComplete()) {
                        Toast.makeText(loader.context, loader.context.getString(R.string.activity_resume_error_complete),
                                Toast.LENGTH_LONG).show();
                    } else if (!loader.workout.isResumable()) {
                        Toast.makeText(loader.context, loader.context.getString(R.string.activity_resume_error_lock),
                                Toast.LENGTH_LONG).show();
                    } else if (loader.appSettings.primary == null) {
                        Toast.makeText(loader.context,
                                loader.context.getString(R.string.activity_resume_error_no_profile), Toast.LENGTH_LONG).show();
                    } 
                    else if (loader.appSettings.primary != null
                            && loader.sensorType != loader.appSettings.primary.getEquipmentType()) {
                        Toast.makeText(loader.context, loader.context.getString(R.string.activity_resume_error_equipment), Toast.LENGTH_LONG).show();
                    } else if (loader.workout.video == null) {
                        Toast.makeText(loader.context, loader.context.getString(R.string.activity_resume_error), Toast.LENGTH_LONG).show();
                    } else {
                        // Load the video info and resume on callback
                        VideoInfoTask task = new VideoInfoTask(resumeListener, loader.context, loader.workout.video.vidId);
                        task.execute();
                    }
                }
            }
            return true;
        } else if (itemId == R.id.mygeonaute) {
            if (currentFragment() instanceof TrainingWebFragment) {
                // The two items swap visibility so only the view not currently shown can be
                // selected.
                setMygeonauteVisible(Boolean.valueOf(false));
                setActivityJalriliaVisible(true);
                ((TrainingWebFragment) currentFragment()).showGeonauteActivity();                
            }
            return true;
        } else if (itemId == R.id.activityJalrilia) {
            if (currentFragment() instanceof TrainingWebFragment) {
                setActivityJalriliaVisible(false);
                setMygeonauteVisible(Boolean.valueOf(true));
                ((TrainingWebFragment) currentFragment()).activityFetcher.fetchOauthCode();
            }
            return true;
        } else if (itemId == R.id.exportTrainingTCX) {
            if (currentFragment() instanceof TrainingWebFragment) {
                ((TrainingWebFragment) currentFragment()).exportActivity("tcx");
            }
            return true;
        } else if (itemId == R.id.exportTrainingGPX) {
            if (currentFragment() instanceof TrainingWebFragment) {
                ((TrainingWebFragment) currentFragment()).exportActivity("gpx");
            }
            return true;
        } else if (itemId == R.id.deleteTraining) {
            // Deletion happens only after confirming, and then only if the training web view is
            // still current with a loader.
            new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.dialog_delete_training_title))
                .setMessage(getResources().getString(R.string.dialog_delete_training_message))
                .setPositiveButton(getResources().getString(R.string.menu_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        if (currentFragment() instanceof TrainingWebFragment) {
                            TrainingWebFragment twf = (TrainingWebFragment) currentFragment();
                            if (twf.activityLoader != null) {
                                twf.activityLoader.fetchData(twf.deleteTrainingListener);
                            }
                        }
                    }
                })       
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(getResources().getDrawable(android.R.drawable.ic_menu_delete))
                .show();
            return true;
        } else if (itemId == R.id.refreshActivities) {
            if (currentFragment() instanceof TrainingLogFragment) {
                ((TrainingLogFragment) currentFragment()).refresh();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Handles the location and storage permission results
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Only request code 0 is handled: a granted location permission reconnects equipment, and
        // a granted storage permission runs the export recorded in mPendingExportType.
        switch (requestCode) {
            case 0:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals("android.permission.ACCESS_COARSE_LOCATION")
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        trainingManager.connectEquipment();
                    } else if (permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE")
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // Run the export that waited for the permission
                        if (mPendingExportType == ExportType.TCX) {
                            if (currentFragment() instanceof TrainingWebFragment) {
                                ((TrainingWebFragment) currentFragment()).exportActivity("tcx");
                            }
                        } else if (mPendingExportType == ExportType.GPX && currentFragment() instanceof TrainingWebFragment) {
                            ((TrainingWebFragment) currentFragment()).exportActivity("gpx");
                        }
                    }
                }
                // The pending export is reset after the loop whether or not storage was granted,
                // so a denied request is not retried.
                mPendingExportType = ExportType.NONE;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main, menu);
        optionsMenu = menu;

        // The blinker is created here because it needs the inflated menu.
        primaryWaveManager = new ConnectStatusBlinker(this, optionsMenu);
    
        manageProfileItem = menu.findItem(R.id.manageProfile);
        signInItem = menu.findItem(R.id.signIn);
        signOutItem = menu.findItem(R.id.signOut);
        filterItem = menu.findItem(R.id.filter);
        resumeTrainingItem = menu.findItem(R.id.resumeTraining);
        exportTrainingItem = menu.findItem(R.id.exportTraining);
        searchItem = menu.findItem(R.id.search);
        preferenceItem = menu.findItem(R.id.preference);
        helpItem = menu.findItem(R.id.help);
        mygeonauteItem = menu.findItem(R.id.mygeonaute);
        activityJalriliaItem = menu.findItem(R.id.activityJalrilia);
        deleteTrainingItem = menu.findItem(R.id.deleteTraining);
        refreshActivitiesItem = menu.findItem(R.id.refreshActivities);
        
        // Sign-out is shown only for a signed-in user; otherwise the menu resource's visibility is
        // kept.
        if (userManager.isLoggedIn()) {
            signInItem.setVisible(false);
            signOutItem.setVisible(true);
        }
                
        // Here only connected and error icons are set; a ready adapter with an inactive primary
        // keeps the resource icon.
        if (trainingManager.adapter != null && trainingManager.checkPermissions()) {
            if (trainingManager.isPrimaryActive()) {
                manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_connected);
            }
        }
        else {
            manageProfileItem.setIcon(R.drawable.ic_menu_primary_wave_error);
        }
        
        ProfilePopup profileDialogHelper = this.profileDialogHelper;
        findViewById(R.id.manageProfile);
        profileDialogHelper.scheduleUpdate();
        
        BluetoothPopup helper = connectionDialogHelper;
        findViewById(R.id.manageProfile);
        // The connection popup is set up through a posted PopupInitializer, so it runs after the
        // menu is laid out.
        new Handler().post(new PopupInitializer(helper));
        
        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setOnQueryTextListener(this);
        
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public final void onFocusChange(View v, boolean hasFocus)
            {
                // Losing focus collapses the search field back to its icon.
                if (!hasFocus) {
                    searchItem.collapseActionView();
                }
            }
        });
        
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setSuggestionsAdapter(new SearchAdapter(this));
        mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public final boolean onSuggestionClick(int position) {
                // With a focused view, the video is played only after the keyboard reports it is
                // hidden; without one it is played at once, and false lets the search view
                // continue its own handling.
                final SearchAdapter.SearchCursor cursor = (SearchAdapter.SearchCursor) mSearchView.getSuggestionsAdapter().getItem(position);
                // Hide the keyboard before playing the video
                InputMethodManager imm = (InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                View focusedView = MainActivity.this.getCurrentFocus();
                if (focusedView != null) {
                    imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0, new ResultReceiver(new Handler()) {
                        @Override
                        protected final void onReceiveResult(int resultCode, Bundle resultData) {
                            playVideo(cursor.getVideo(), true);
                        }
                    });
                }
                else {
                    playVideo(cursor.getVideo(), true);
                }
                return false;
            }

            @Override
            public final boolean onSuggestionSelect(int position) {
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }
    
    /**
     * Show/hide filter
     */
    public final void setFilterVisible(Boolean value) {
        if (filterItem != null) {
            filterItem.setVisible(value);
        }
    }
    
    /**
     * Show/hide resume training
     */
    public final void setTrainingResumeVisible(Boolean value) {
        if (resumeTrainingItem != null) {
            resumeTrainingItem.setVisible(value);
        }
    }
    
    /**
     * Enable/disable resume training
     */
    public final void setResumeEnabled(Boolean value) {
        // Example: true shows the normal icon and enables the item, false shows the disabled icon
        // and disables it.
        if (resumeTrainingItem != null) {
            int icon = R.drawable.ic_menu_action_training_log;
            resumeTrainingItem.setEnabled(true);
            if (!value) {
                icon = R.drawable.ic_menu_action_training_log_disabled;
                resumeTrainingItem.setEnabled(false);
            }
            resumeTrainingItem.setIcon(icon);
        }
    }
    
    /**
     * Show/hide export training
     */
    public final void setExportVisible(Boolean value) {
        if (exportTrainingItem != null) {
            exportTrainingItem.setVisible(value);
        }
    }
    
    /**
     * Show/hide manage profile
     */
    public final void setManageProfileVisible(Boolean value) {
        if (manageProfileItem != null) {
            manageProfileItem.setVisible(value);
        }
    }
        
    /**
     * Show/hide search
     */
    public final void setSearchVisible(Boolean value) {
        if (searchItem != null) {
            searchItem.setVisible(value);
        }
    }
    
    /**
     * Show/hide preferences
     */
    public final void setPreferenceVisible(Boolean value) {
        if (preferenceItem != null) {
            preferenceItem.setVisible(value);
        }
    }
    
    /**
     * Show/hide help
     */
    public final void setHelpVisible(Boolean value) {
        if (helpItem != null) {
            helpItem.setVisible(value);
        }
    }
    
    /**
     * Show/hide sign out
     */
    public final void setSignOutVisible(Boolean value) {
        if (signOutItem != null) {
            signOutItem.setVisible(value);
        }
    }
    
    /**
     * Show/hide mygeonaute
     */
    public final void setMygeonauteVisible(Boolean value) {
        if (mygeonauteItem != null) {
            mygeonauteItem.setVisible(value);
        }
    }

    /**
     * Show/hide activity jalrilia
     */
    public final void setActivityJalriliaVisible(Boolean value) {
        if (activityJalriliaItem != null) {
            activityJalriliaItem.setVisible(value);
        }
    }

    /**
     * Show/hide delete
     */
    public final void setDeleteVisible(Boolean value) {
        if (deleteTrainingItem != null) {
            deleteTrainingItem.setVisible(value);
        }
    }

    public final void setRefreshVisible(boolean value) {
        if (refreshActivitiesItem != null) {
            refreshActivitiesItem.setVisible(value);
        }    
    }

    /**
     * true disables the drawer indicator so home acts as up; false restores it and reapplies
     * configureDrawer.
     */
    public final void setHomeAsUp(boolean value) {
        // Drawer indicator vs. up navigation
        if (value) {
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
        } else {
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            configureDrawer();
        }
    }
    
    @Override
    public boolean onQueryTextSubmit(String query) {
        // The search view is collapsed before the results list replaces the fragment with the back
        // stack cleared; returning false leaves default handling on.
        mSearchView.setIconified(true);
        mSearchView.clearFocus();
        searchItem.collapseActionView();

        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("category", "video"));
        nvps.add(new BasicNameValuePair("query", query));
        Bundle bundle = new Bundle();
        bundle.putSerializable("VideoListType", VideoListProvider.ListType.SEARCH);
        showFragment(VideoListFragment.class, bundle, nvps, true);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    } 

    @Override
    public final void onMapLocationPicked(LatLng location) {
        if (currentFragment() instanceof MapFragment2) {
            ((MapFragment2) currentFragment()).showLocation(location);
        }
    }

    @Override
    public final void onMapLocationSearched(LatLng latLng) {
        final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("category", "video"));
        // Example: a picked point at 10.5, -3.25 is sent as the query "10.5,-3.25" in the video
        // category, and the MAP list is added on top of the back stack.
        nvps.add(new BasicNameValuePair("query", latLng.latitude + "," + latLng.longitude));
        Bundle bundle = new Bundle();
        bundle.putSerializable("VideoListType", VideoListProvider.ListType.MAP);
        showFragment(VideoListFragment.class, bundle, nvps, false);
    }
    
    private void highlightMenuItem(TextView menuItem) {
        // Example: with homepage selected, tapping training log clears the homepage background and
        // gives training log the active one; a null argument changes nothing.
        if (menuItem != null && mSelectedMenu != null) {
            mSelectedMenu.setBackgroundColor(getResources().getColor(R.color.transparentBackground));
            menuItem.setBackgroundColor(getResources().getColor(R.color.menuBackgroundActive));
            mSelectedMenu = menuItem;
        }
    }

    public final void showPlaylists()
    {
        // The flag is read by the next showFragment, which sets autoSelectFree on the new
        // PlaylistsFragment.
        openPlaylistOnLoad = true;
        runOnUiThread(new Runnable()
        {
            @Override
            public final void run()
            {
                Bundle bundle = new Bundle();
                bundle.putSerializable("VideoListType", VideoListProvider.ListType.PLAYLISTS);
                showFragment(PlaylistsFragment.class, bundle, null, false);
            }
        });
    }
    
    /**
     * Opens the playlist or user profile given by the notification url scheme
     */
    private void handleUrlScheme() {
        // Example: "/?playlistId=42" loads playlist "42" in the app's swarm_lang language;
        // "/?userName=abc" opens the profile of "abc" after a 1500 ms delay; other links are
        // ignored. replace removes every occurrence of the prefix, not just the leading one.
        if (mUrlScheme != null) {           
            String playlistIdParam = "/?playlistId=";
            String userNameParam = "/?userName=";
            if (mUrlScheme.startsWith(playlistIdParam)) {
                String playlistId = mUrlScheme.replace(playlistIdParam, "");
                PlaylistTask fetchPlaylistTask = new PlaylistTask(playlistLoadListener, playlistId, mContext.getString(R.string.swarm_lang));
                fetchPlaylistTask.execute();
            }
            else if (mUrlScheme.startsWith(userNameParam)) {
                final String userNamePrefix = userNameParam;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        String user = mUrlScheme.replace(userNamePrefix, "");
                        openUserProfile(user);
                    }
                }, 1500L);
            }
        }
    }
}
