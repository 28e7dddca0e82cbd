/*
 * Runs the startup splash. Obsolete app types get a store-redirect dialog; for every other type
 * the splash configures the API client, opens the local database and waits for API callbacks
 * before it opens MainActivity. Three flags, apiReady, initFinished and cacheReady, are set by
 * initializeApi and by apiListener. Callbacks reach tryLaunchMain through the handler or
 * loginListener, and it launches once all three flags are true. attemptCount counts tryLaunchMain
 * calls since the last initializeApi, and a third call without every flag set shows an error.
 * showError turns failures into dialogs, and its retry button restarts from initializeApi.
 */
package com.jalrilia.trainingapps.helper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ImageView;

import com.jalrilia.api.helper.JalriliaApplication;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import unnamed.ApiClient;
import unnamed.ApiListener;
import unnamed.AppConfig;
import unnamed.AppResources3;
import unnamed.AppUtils;
import unnamed.VersionCheckThread;
import unnamed.DatabaseManager;
import unnamed.StorageRegionListener;
import unnamed.StorageRegionTask;

public class SplashScreenActivity extends Activity
{
	private static final String TAG = SplashScreenActivity.class.getSimpleName();

	/**
	 * INTERNET_DISABLED comes only from onNoConnection and PERMISSIONS_DENIED only from
	 * onRequestPermissionsResult. UNABLE_INITIALIZE_APPLICATION can also come from tryLaunchMain,
	 * and the rest come from onError codes.
	 */
	private enum ErrorCode
	{
		INTERNET_DISABLED, UNABLE_START_JALRILIA_API, APPLICATION_BLOCKED, APPLICATION_TOKEN_EXPIRED, ACCESS_DENIED_API, UNABLE_INITIALIZE_APPLICATION, APPLICATION_API_INCOMPATIBLE_VERSION, PERMISSIONS_DENIED
	}

	/**
	 * Milliseconds the splash stays on screen after every readiness flag is set; postDelayed in
	 * tryLaunchMain uses it.
	 */
	private final int splashDelay = 1000;
	/**
	 * Counts tryLaunchMain calls since the last initializeApi; reaching 3 without every flag set
	 * triggers the initialization error.
	 */
	private int attemptCount = 0;

	/**
	 * These are set by onReady, by onUpToDate or onRecommendedUpdate, and by a successful database
	 * open. No code sets them back to false, so a retry keeps every flag already reached.
	 */
	private boolean apiReady;
	private boolean initFinished;
	private boolean cacheReady;
	/**
	 * Written only in onRequestPermissionsResult. permissionsMissing is set there when every
	 * required permission is granted.
	 */
	private boolean permissionsChecked;
	private boolean permissionsMissing;
	/**
	 * Deep-link extra from the launching intent, forwarded unchanged to MainActivity; it is null
	 * when the intent did not carry it.
	 */
	private String notificationUrlScheme;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent notificationIntent = getIntent();
		notificationUrlScheme = notificationIntent.getStringExtra("extra_notification_url_scheme");

		// settings is assigned by its field initializer before onCreate runs. While tilesUrl is
		// still null, the application object runs initConfig and initApiPaths before anything else
		// reads settings.
		if (settings.tilesUrl == null)
		{
			((JalriliaApplication) getApplication()).initConfig();
			((JalriliaApplication) getApplication()).initApiPaths();
		}

		// requestWindowFeature must be called before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(AppResources3.layout.activity_splash_screen);

		findViewById(AppResources3.id.splashScreenLayout);

		ImageView splashLogo = (ImageView) findViewById(AppResources3.id.splashScreenImage);
		// The logo drawable id comes from settings.tileSize.
		splashLogo.setImageResource(settings.tileSize);
	}

	@Override
	protected void onPostResume()
	{
		super.onPostResume();

		boolean obsoleteTileType = false;
		// The types "trainer" and "fitness" never reach initializeApi. They get a non-cancelable
		// dialog whose only button opens the store listing, so the splash never proceeds.
		if ("trainer".equals(settings.tilesUrl) || "fitness".equals(settings.tilesUrl))
		{
			obsoleteTileType = true;
		}

		if (obsoleteTileType)
		{
			// Display name inserted into the message format; for example "fitness" gives
			// "Fitness".
			String title = "";
			if ("trainer".equals(settings.tilesUrl))
			{
				title = "Trainer";
			}
			else if ("fitness".equals(settings.tilesUrl))
			{
				title = "Fitness";
			}

			new AlertDialog.Builder(this)
					.setTitle(getResources().getString(AppResources3.string.dialog_obsolete_jalrilia_training_title))
					.setMessage(String.format(
							getResources().getString(AppResources3.string.dialog_obsolete_jalrilia_training_message,
							title)))
					.setCancelable(false)
					.setPositiveButton(getResources().getString(AppResources3.string.dialog_obsolete_jalrilia_trianing_button),
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// The market: URI is tried first. ActivityNotFoundException
									// means no app handles it, so the https store page is opened
									// instead.
									try
									{
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.training")));
									}
									catch (android.content.ActivityNotFoundException anfe)
									{
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.training")));
									}
								}
							}).show();
		}
		else
		{
			// onPostResume runs on every resume, so returning to this activity restarts
			// authentication and resets attemptCount.
			initializeApi();
		}
	}

    private void initializeApi()
    {
		// Resetting the count here gives each retry from the error dialog three fresh
		// tryLaunchMain attempts.
		attemptCount = 0;

		// The shared ApiClient singleton is configured again on each call. It holds the context
		// through a weak reference and is handed apiListener.
		jalriliaApi = ApiClient.getInstance();
		jalriliaApi.contextRef = new WeakReference<>(this);
		jalriliaApi.listener = apiListener;
		jalriliaApi.appKey = settings.appKey;
		jalriliaApi.appSecret = settings.appSecret;

		// When AppUtils.isPreprod is true the preprod base URL is used; otherwise baseUrl keeps
		// whatever value the client already has.
		if (AppUtils.isPreprod(this))
		{
			jalriliaApi.baseUrl = "http://preprod-api.service.example";
		}
		jalriliaApi.authenticate();

		DatabaseManager dbm = new DatabaseManager(this);
		boolean dbOpened = dbm.open();
		// If the database fails to open, cacheReady stays false and this attempt counts towards the
		// error after three attempts. The helper is closed either way.
		if (dbOpened)
		{
			cacheReady = true;
		}
		// This is attempt 1 of three. The launch happens here only if apiReady and initFinished
		// are already true from an earlier run.
		tryLaunchMain();
		dbm.dbHelper.close();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only request code 0 is handled; other codes are ignored.
        switch(requestCode)
        {
            case 0:
            {
                permissionsChecked = true;
                // Each required permission is seeded with 0, which equals
                // PackageManager.PERMISSION_GRANTED. A permission missing from the result arrays
                // therefore counts as granted, and the later get calls always find a key instead
                // of unboxing null.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, 0);
				perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 0);
				// Camera is also required for the "fitness" and "kettmaps" types.
				if (settings.tilesUrl.equals("fitness") || settings.tilesUrl.equals("kettmaps"))
				{
					perms.put(Manifest.permission.CAMERA, 0);
				}
                // permissions and grantResults are parallel arrays. Results overwrite the seeded
                // defaults, and extra permissions that were not seeded are stored but never
                // checked.
                for (int i = 0; i < permissions.length; i++)
                {
                    perms.put(permissions[i], grantResults[i]);
                }
                boolean coreFeatures = ((perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) && (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED));

				boolean cameraAllowed = true;
				if (settings.tilesUrl.equals("fitness") || settings.tilesUrl.equals("kettmaps"))
				{
					cameraAllowed = (perms.get(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
				}

				// Both core permissions, plus camera where it is required, must be granted. For
				// example, "kettmaps" with camera denied makes cameraAllowed false and shows the
				// exit-only PERMISSIONS_DENIED dialog.
				if (coreFeatures && cameraAllowed)
				{
					permissionsMissing = true;
				}
				else
				{
					showError(ErrorCode.PERMISSIONS_DENIED, null);
				}
            }
            break;

            default:
            break;
        }
    }

	private void tryLaunchMain()
	{
		// The count goes up before the check, so the third call without every flag set is the one
		// that shows the error.
		attemptCount += 1;
		if(apiReady && initFinished && cacheReady)
		{
			// launching makes the launch happen once. Later calls, such as extra handler messages,
			// find it true and do nothing; they also skip the error branch because all flags stay
			// true.
			if(!launching)
			{
				launching = true;

				// Running on the UI thread binds the Handler created inside to the main looper,
				// whichever thread called tryLaunchMain.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						new Handler().postDelayed(new Runnable()
						{
							public void run()
							{
								Intent ea = new Intent();
								ea.setClass(SplashScreenActivity.this, MainActivity.class);

								jalriliaApi.clearListener();    // Clear listener
								// The deep-link extra is forwarded only when present.
								if (notificationUrlScheme != null)
								{
									ea.putExtra("extra_notification_url_scheme", notificationUrlScheme);
								}
								SplashScreenActivity.this.startActivity(ea);
								// finish takes the splash off the back stack, so pressing back
								// from MainActivity does not return here.
								SplashScreenActivity.this.finish();
							}
						}, splashDelay);
					}
				});
			}
		}
		else if (attemptCount >= 3)
		{
			// Reached on attempt 3 or later with a flag still false. For example, if the database
			// failed to open, then initializeApi (1), onReady (2) and onUpToDate (3) lead here;
			// each later incomplete call shows the dialog again.
			showError(ErrorCode.UNABLE_INITIALIZE_APPLICATION, getString(AppResources3.string.app_name));
		}
	}

	private void showError(ErrorCode errorCode, String param)
	{
		// title stays null only for APPLICATION_TOKEN_EXPIRED, which shows no dialog and
		// re-authenticates in the final else.
		String title = null;
		String message = null;
		new StringBuilder("error ").append(errorCode);
		switch (errorCode)
		{
		case INTERNET_DISABLED:
			title = getString(AppResources3.string.error_launch_app_internet_disabled_title);
			message = getString(AppResources3.string.error_launch_app_internet_disabled_message);
			break;

		case UNABLE_START_JALRILIA_API:
			title = getString(AppResources3.string.error_launch_app_unable_start_jalrilia_api_title);
			message = getString(AppResources3.string.error_launch_app_unable_start_jalrilia_api_message);
			break;

		case APPLICATION_BLOCKED:
			title = getString(AppResources3.string.error_launch_app_application_blocked_title);
			message = getString(AppResources3.string.error_launch_app_application_blocked_message);
			break;

		case APPLICATION_TOKEN_EXPIRED:
			break;

		case ACCESS_DENIED_API:
			title = getString(AppResources3.string.error_launch_app_access_denied_api_title);
			message = String.format(getString(AppResources3.string.error_launch_app_initialize_application_message), param);
			break;

		case UNABLE_INITIALIZE_APPLICATION:
			title = getString(AppResources3.string.error_launch_app_initialize_application_title);
			message = String.format(getString(AppResources3.string.error_launch_app_initialize_application_message), param);
			break;

		case APPLICATION_API_INCOMPATIBLE_VERSION:
			title = getString(AppResources3.string.error_launch_app_incompatible_version_title);
			message = getString(AppResources3.string.error_launch_app_incompatible_version_message);
			break;

		case PERMISSIONS_DENIED:
			title = getResources().getString(AppResources3.string.error_launch_app_permissions_denied_title);
			message = getResources().getString(AppResources3.string.error_launch_app_permissions_denied_message);
			break;
		}

		if (title != null)
		{
			// Once the activity is finishing, no dialog is shown and nothing else happens.
			if (!isFinishing())
			{
				// Access denied and denied permissions get an exit-only dialog that calls
				// clearListener and finishes the activity.
				if (errorCode == ErrorCode.ACCESS_DENIED_API || errorCode == ErrorCode.PERMISSIONS_DENIED)
				{
					showDialog(title, message, getString(AppResources3.string.exit),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									jalriliaApi.clearListener();
									SplashScreenActivity.this.finish();
								}
							});
				}
				else if (errorCode == ErrorCode.APPLICATION_API_INCOMPATIBLE_VERSION)
				{
					// The store button opens settings.marketUrl, falling back to playStoreUrl,
					// without finishing this activity; the exit button calls clearListener and
					// finishes.
					showTwoButtonDialog(title, message, getString(AppResources3.string.error_launch_app_recommended_update_available_goto_playstore), getString(AppResources3.string.exit),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.marketUrl())));
									}
									catch (android.content.ActivityNotFoundException anfe)
									{
										startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.playStoreUrl())));
									}
								}
							},
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButtonInternetError)
								{
									jalriliaApi.clearListener();
									SplashScreenActivity.this.finish();
								}
							}, android.R.drawable.ic_dialog_alert);

				}
				else
				{
					// Every other error offers retry, which dismisses the dialog and reruns
					// initializeApi with attemptCount back at 0.
					showDialog(title, message, getString(AppResources3.string.retry),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
									initializeApi();
								}
							});
				}
			}
		}
		else
		{
			// Only APPLICATION_TOKEN_EXPIRED reaches here, because every other case sets a title
			// from a string resource.
			jalriliaApi.authenticate();
		}
	}

	private void showDialog(String title, String message, String buttonText, DialogInterface.OnClickListener listener)
	{
		// showError is also reached from apiListener callbacks, so the dialog is handed to
		// runOnUiThread inside an AlertDialogRunnable.
		runOnUiThread(new AlertDialogRunnable(this, title, message, buttonText, listener));
	}

	private void showTwoButtonDialog(final String title, final String message, final String positiveButtonText, final String negativeButtonText, final DialogInterface.OnClickListener positiveButtonListener, final DialogInterface.OnClickListener negativeButtonListener, final int drawableId)
	{
		// Any null or empty text, null listener or negative drawable id makes this a silent no-op:
		// no dialog appears and no listener ever runs.
		if (title == null || title.equals("") ||
			message == null || message.equals("") ||
			positiveButtonText == null || positiveButtonText.equals("") ||
			negativeButtonText == null || negativeButtonText.equals("") ||
			positiveButtonListener == null ||
			negativeButtonListener == null ||
			drawableId < 0)
		{
			return;
		}

		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				new AlertDialog.Builder(SplashScreenActivity.this)
						.setTitle(title)
						.setMessage(message)
						.setPositiveButton(positiveButtonText, positiveButtonListener)
						.setNegativeButton(negativeButtonText, negativeButtonListener)
						.setCancelable(false)
						.setIcon(drawableId)
						.show();
			}
		});
	}

	/**
	 * Set once the delayed MainActivity start has been scheduled; never cleared.
	 */
	private boolean launching = false;

    /**
     * initializeApi assigns the ApiClient singleton here.
     */
    private ApiClient jalriliaApi = null;

	/**
	 * Handles API outcomes. The success paths set a flag and send an empty message to handler,
	 * which may fetch a region before calling tryLaunchMain.
	 */
	ApiListener apiListener = new ApiListener()
	{
		@Override
		public void onUpToDate()
		{
			initFinished = true;
			Message.obtain(handler).sendToTarget();
		}

		@Override
		public void onReady()
		{
			apiReady = true;

			// An empty app version is reported as error 5 through client.listener, which
			// initializeApi set to apiListener. That shows UNABLE_INITIALIZE_APPLICATION with
			// "appVersion" as its parameter; otherwise VersionCheckThread starts with the client
			// and the version.
			ApiClient client = jalriliaApi;
			String appVersion = ((JalriliaApplication) getApplication()).getAppVersion();
			if (appVersion.equals(""))
			{
				client.listener.onError(5, "appVersion");
			}
			else
			{
				new VersionCheckThread(client, appVersion).start();
			}

			// The message is sent in both cases, so tryLaunchMain runs for the ready state even
			// when the version is empty.
			Message.obtain(handler).sendToTarget();
		}

		@Override
		public void onRecommendedUpdate()
		{
			// initFinished is set before the dialog, but only the ignore button sends the launch
			// message. The store button sends nothing, so the splash waits.
			initFinished = true;
			showTwoButtonDialog(getString(AppResources3.string.error_launch_app_recommended_update_available_title),
					getString(AppResources3.string.error_launch_app_recommended_update_available_message),
					getString(AppResources3.string.error_launch_app_recommended_update_available_goto_playstore),
					getString(AppResources3.string.ignore),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							try
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.marketUrl())));
							}
							catch (android.content.ActivityNotFoundException anfe)
							{
								startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(settings.playStoreUrl())));
							}
						}
					},
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButtonInternetError)
						{
							// Continue
							Message.obtain(handler).sendToTarget();
						}
					}, android.R.drawable.ic_dialog_info);
		}

		@Override
		public void onNoConnection()
		{
			showError(ErrorCode.INTERNET_DISABLED, null);
		}

		@Override
		public void onError(int code, String param)
		{
			// Codes outside 0 to 5 are ignored and show no dialog.
			if (code == 0)
			{
				showError(ErrorCode.UNABLE_START_JALRILIA_API, null);
			}
			else if (code == 1)
			{
				showError(ErrorCode.APPLICATION_BLOCKED, null);
			}
			else if (code == 2)
			{
				showError(ErrorCode.APPLICATION_TOKEN_EXPIRED, null);
			}
			else if (code == 3)
			{
				// Only codes 3 and 5 pass param through to the message.
				showError(ErrorCode.ACCESS_DENIED_API, param);
			}
			else if (code == 4)
			{
				showError(ErrorCode.APPLICATION_API_INCOMPATIBLE_VERSION, null);
			}
			else if (code == 5)
			{
				showError(ErrorCode.UNABLE_INITIALIZE_APPLICATION, param);
			}
		}
	};

	AppConfig settings = AppConfig.getInstance();

	/**
	 * Bound to the looper of the thread that constructs the activity, and holds the activity only
	 * weakly.
	 */
	private Handler handler = new ActivityHandler(this);

	/**
	 * Declared static so it keeps no implicit reference to the activity. Messages carry no data;
	 * each one is a request to run the launch check.
	 */
	static final class ActivityHandler extends Handler
	{
		private WeakReference<SplashScreenActivity> activityRef;

		public ActivityHandler(SplashScreenActivity activity) {
			activityRef = new WeakReference<SplashScreenActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			SplashScreenActivity activity = this.activityRef.get();
			// In debug mode a region is set before launching. A stored user country is applied
			// directly; otherwise StorageRegionTask loads one, and loginListener makes the
			// tryLaunchMain call instead of this method.
			if (activity.settings.debugMode) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
				String debugRegion = FragmentPreferences.getUserCountry(preferences);
				if (debugRegion == null) {
					StorageRegionTask task = new StorageRegionTask(activity.loginListener);
					task.execute(new Void[0]);
					return;
				}

				activity.settings.setRegion(debugRegion);
				activity.tryLaunchMain();
			} else {
				activity.tryLaunchMain();
			}
		}
	}

	/**
	 * Callback for StorageRegionTask. Both outcomes end in tryLaunchMain, so a failed region
	 * lookup still counts as an attempt rather than stalling startup.
	 */
	StorageRegionListener loginListener = new StorageRegionListener() {
		@Override
		public void onRegionLoaded(String region) {
			String TAG = SplashScreenActivity.TAG;
			settings.setRegion(region);
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(SplashScreenActivity.this);
			// Once the region is stored, later debug-mode messages take the stored-country path
			// and skip the task.
			FragmentPreferences.setUserCountry(preferences, region);
			tryLaunchMain();
		}

		@Override
		public void onRegionFailed() {
			tryLaunchMain();
		}
	};
}
