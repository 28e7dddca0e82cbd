/*
 * Shows one saved training session in a WebView and drives the host MainActivity's menu while this
 * screen is visible. onAttach keeps the activity, onCreateView reads the "TrainingId" argument,
 * picks the website host and sets up the WebView callbacks, and onResume loads the training record
 * from the local database, decides whether resuming is allowed, then either restores the saved
 * WebView state or starts a fresh load. A fresh load either opens an exported activity page
 * directly from the session ids, or fetches an OAuth code whose callback loads the embedded
 * activity page. onPause saves the state that the next onResume restores.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalrilia.trainingapps.helper.MainActivity;
import unnamed.AppResources.ColorIds;
import unnamed.AppResources.LayoutIds;
import unnamed.AppResources.StringResources;
import unnamed.AppResources.ViewIds;
import com.jalrilia.trainingapps.helper.activity.play.PlayActivity;

public class TrainingWebFragment extends Fragment {
	private static final String TAG = TrainingWebFragment.class.getSimpleName(); 
	private AppConfig userSettings = AppConfig.getInstance();
	public UserManager activityFetcher = UserManager.getInstance();
	private PermissionRequester permissionHelper;
	
	Activity activity = null;
	private Context appContext = null;
	private WebView webView = null;
	private LinearLayout webContainer = null;
	private View loadingView = null;
	/**
	 * Stays null until the first onPause; null makes onResume do a fresh load, and resumeListener
	 * clears it so the page reloads after playback.
	 */
	private Bundle savedWebState;
	/**
	 * Stays -1 until onCreateView reads the fragment arguments; the database read and deletes use
	 * it.
	 */
	private long trainingId = -1;
	private unnamed.Activity trainingRecord = null;
	private ApiClient accountManager = ApiClient.getInstance();
	
	public WorkoutLoader activityLoader;
	private TrainingSession2 deviceManager = TrainingSession2.getInstance();
	/**
	 * Set in onResume from the last segment's equipment id and compared with the connected primary
	 * device's type.
	 */
	private Trainer.EquipmentType activityType = Trainer.EquipmentType.TYPE_NONE;
	private boolean autoPlay = false;
	/**
	 * Chosen in onCreateView; the export and OAuth URLs are built from it.
	 */
	private String host = null;
    private boolean firstLoad = true;
    private boolean resumeRequested = false;
    private int activityRequestCode;
    public ShowcaseView showcaseView;
    

	@Override
	public void onPause() {
		super.onPause();
		// A new Bundle on every pause means the restore always uses the latest page, and a
		// non-null value makes onResume restore rather than reload.
		this.savedWebState = new Bundle();
		this.webView.saveState(this.savedWebState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(activity instanceof MainActivity) {
			((MainActivity)activity).setHomeAsUp(true);
			((MainActivity)activity).setExportVisible(true);
			((MainActivity)activity).setTrainingResumeVisible(true);
			((MainActivity)activity).setResumeEnabled(false);
			((MainActivity)activity).setManageProfileVisible(false);
			((MainActivity)activity).setSearchVisible(false);
			((MainActivity)activity).setPreferenceVisible(false);
			((MainActivity)activity).setHelpVisible(false);
			((MainActivity)activity).setSignOutVisible(false);
			// This retryCount check decides both whether the extra menu item is shown and which
			// load path is taken below.
			if(this.userSettings.retryCount == LoginDialog.Mode.FIRST) {
				((MainActivity)activity).setActivityJalriliaVisible(true);
			}
			((MainActivity)activity).setDeleteVisible(true);
			// The record is read again on each resume; the database is opened only for this one
			// query and its helper is closed right after.
			final DatabaseManager dbManager = new DatabaseManager(activity);
			dbManager.open();
			trainingRecord = new ActivityDao(dbManager.database).getTraining(trainingId);
			dbManager.dbHelper.close();
			
			// The video title wins; a training with no video but an interval id gets a generic
			// title; otherwise the title is left as it is.
			if(trainingRecord.video != null) {
				activity.setTitle(trainingRecord.video.title);
			} 
			else if(trainingRecord.intervalTrainingId > -1) {
				activity.setTitle(getResources().getString(StringResources.mode_interval_training));
			}
		}
		
		// Every model is checked and the last match wins; with no match, activityType keeps its
		// previous value, TYPE_NONE at first.
		for(Trainer.EquipmentModel gme: Trainer.EquipmentModel.values()) {
			if(gme.id == Long.valueOf(trainingRecord.lastSegment().jalriliaEquipmentId).longValue()) {
				this.activityType = gme.equipmentType;
			}
		}
		
		// Resume is enabled only when all of these hold: the menu item exists, there is a video,
		// the training is incomplete and resumable, a primary device of the same equipment type is
		// connected, a segment with points exists, and the mode is not interval training.
		if(((MainActivity)activity).findViewById(ViewIds.resumeTraining) != null 
		   && trainingRecord.video != null 
		   && trainingRecord != null && !trainingRecord.isComplete() 
		   && (trainingRecord != null && trainingRecord.isResumable())
		   && deviceManager.primary != null 
		   && this.activityType == deviceManager.primary.getEquipmentType()
		   && trainingRecord.lastSegmentWithPoints() != null
		   && trainingRecord.mode != TrainingController.TrainingMode.INTERVAL_TRAINING) {
			((MainActivity)activity).setResumeEnabled(true);
		}
		if(this.savedWebState == null) {
			// The page stays hidden until onPageFinished shows it.
			this.webView.setVisibility(View.GONE);
			// The listener is registered before fetchOauthCode, so the callback reaches this
			// fragment.
			this.activityFetcher.listener = oauthListener;
			if(this.userSettings.retryCount == LoginDialog.Mode.FIRST) {
				GeonauteSession session = GeonauteSession.getInstance();
				if(session.isLoggedIn()) {
					// Only the first export whose platform code matches and whose user id equals
					// the session ldid, ignoring case, is loaded; with no match or no login
					// nothing loads and the WebView stays hidden.
					for(ActivityExport aexport: this.trainingRecord.exports) {
						if(aexport.platform.code == Brands.DeviceBrand.GEONAUTE.code) { 
							if(session.ldid.equalsIgnoreCase(aexport.platformUserId)) {
								
								String _host = "www";
								// In preprod, the environment's apiPrefix replaces "www" as the
								// subdomain.
								if(AppUtils.isPreprod(activity)) {
									_host = this.userSettings.environment.apiPrefix;						
								}
								final String url = "https://"+_host+".decathloncoach.com/"+activity.getString(StringResources.geonaute_detail_language)+"/mobile/activities/"+aexport.platformActivityId+"?ldid="+session.ldid+"&access_token="+session.accessToken;
								this.webView.loadUrl(url);
								new StringBuilder("url is https://").append(_host).append(".decathloncoach.com/").append(activity.getString(StringResources.geonaute_detail_language)).append("/mobile/activities/").append(aexport.platformActivityId).append("?ldid=").append(session.ldid).append("&access_token=").append(session.accessToken);
								break;
							}
						}
					}
				}
			
			} 
			else {
				// On this path the page is loaded later, in oauthListener.onOauthCodeReceived.
				this.activityFetcher.fetchOauthCode();
			}
		}
		else {
			// Restore the state
			this.webView.restoreState(this.savedWebState);
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Undoes the menu changes made in onResume and brings back the items of the list screen.
		if(activity instanceof MainActivity) {
			((MainActivity)activity).setHomeAsUp(false);
			((MainActivity)activity).setTrainingResumeVisible(false);
			((MainActivity)activity).setExportVisible(false);
			((MainActivity)activity).setManageProfileVisible(true);
			((MainActivity)activity).setSearchVisible(true);
			((MainActivity)activity).setPreferenceVisible(true);
			((MainActivity)activity).setHelpVisible(true);
			((MainActivity)activity).setSignOutVisible(true);
			((MainActivity)activity).setMygeonauteVisible(false);
			((MainActivity)activity).setActivityJalriliaVisible(false);
			((MainActivity)activity).setDeleteVisible(false);
		}
	}
	
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		// appContext is ready before onCreateView, which needs it for WorkoutLoader and the
		// preprod check.
		this.appContext = this.activity.getApplicationContext(); 
		this.permissionHelper = new PermissionRequester(activity);
    }
	
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
    {
    	// Inflate the layout for this fragment
        final View rootView = inflater.inflate(LayoutIds.fragment_with_webview, container, false);
        this.webContainer = (LinearLayout) rootView.findViewById(ViewIds.layout_container);
        webContainer.setBackgroundColor(getResources().getColor(ColorIds.primaryColor));
        final Bundle args = getArguments();
		// Getting references on layout elements
		this.webView = (WebView) rootView.findViewById(ViewIds.webview);
		webView.setBackgroundColor(getResources().getColor(ColorIds.primaryColor));
		// Assumes the fragment was created with arguments; a null Bundle here throws.
		trainingId = args.getLong("TrainingId");
		// exportActivity later reads the loaded workout's sync id from this loader.
		this.activityLoader = new WorkoutLoader(this.appContext, trainingId);
		host = "v4.trainingvideo.example";
		if(AppUtils.isPreprod(appContext)) {
			host = "preprod-website.trainingvideo.example";
		}
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Removes the loading placeholder and shows the page once loading ends.
				TrainingWebFragment.this.webContainer.removeView(loadingView);
				webView.setVisibility(View.VISIBLE);
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			    super.onPageStarted(view, url, favicon);
			    // The placeholder appears only on fresh loads, so pages started after a restore
			    // show no spinner.
			    if(TrainingWebFragment.this.savedWebState == null) {
			    	webView.setVisibility(View.GONE);
			    	// The placeholder is inflated once and removed before it is added again at
			    	// index 0, because adding a view that already has a parent throws.
			    	if(loadingView == null) {
			    		loadingView = LayoutInflater.from(activity).inflate(LayoutIds.activity_loading, null);
			    	}
			    	else {
			    		TrainingWebFragment.this.webContainer.removeView(loadingView);
			    	}
					TrainingWebFragment.this.webContainer.addView(loadingView, 0);
			    }
			}
		});
		
		// Any download the page starts goes through DownloadManager into the public Downloads
		// folder, under a file name guessed from the URL, the content disposition and the MIME
		// type, with a notification when it completes.
		webView.setDownloadListener(new DownloadListener() {
		     public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		          DownloadManager.Request request = new DownloadManager.Request(
		                  Uri.parse(url));
		          request.allowScanningByMediaScanner();
		          request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); 
		          request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimetype));
		          DownloadManager dm = (DownloadManager) TrainingWebFragment.this.activity.getSystemService(Context.DOWNLOAD_SERVICE);
		          dm.enqueue(request);
		          Toast.makeText(TrainingWebFragment.this.activity, getResources().getString(StringResources.downloading_activity), Toast.LENGTH_LONG).show();
		     }
		});
        return rootView;
    } 
    
    private View.OnClickListener hideShowcaseListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Does nothing when no showcase has been created.
			if (showcaseView != null) {
				showcaseView.hide();
			}
		}
    };
    
    public VideoInfoListener resumeListener = new VideoInfoListener() {
		@Override
		public void onVideoLoaded(MediaItem video) {
			// Results that arrive after the fragment is detached are dropped.
			if(isAdded()) {
				// A video whose itemId equals MediaItem.Layout.CARD is reported as deleted and
				// nothing is played.
				if(video.itemId == MediaItem.Layout.CARD) {
					Toast.makeText(appContext, appContext.getString(StringResources.activity_resume_error_deleted), Toast.LENGTH_LONG).show();
				}
				else {
					// Clearing the saved state makes the next onResume reload the page instead of
					// restoring it.
					TrainingWebFragment.this.savedWebState = null;
					final Intent intent = new Intent(activity, PlayActivity.class);
					final Bundle bundle = new Bundle();
					bundle.putParcelable("com.jalrilia.trainingapps.api.Video", video);
					// The record id tells PlayActivity which training to resume.
					bundle.putLong("com.jalrilia.trainingapps.api.Video.ActivityResume", trainingRecord.id);
					if(autoPlay) {
						bundle.putBoolean("AutoPlay", true);
					}
					intent.putExtras(bundle);
					startActivityForResult(intent, activityRequestCode);
				}
			}
		}

		@Override
		public void onError() {
			Toast.makeText(appContext, appContext.getString(StringResources.activity_resume_error_generic), Toast.LENGTH_LONG).show();
		}
	};
	
	public final void exportActivity(final String exportType) {
		if(permissionHelper != null) {
			// Only a missing storage permission is added; if it is already granted and nothing
			// else is pending, the export goes ahead at once.
			if (!permissionHelper.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				permissionHelper.addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			// While a permission is pending, the requested type is stored on MainActivity, the
			// request is sent and the method returns without loading; types other than "tcx" and
			// "gpx" leave the stored type unchanged.
			if(permissionHelper.pendingCount() > 0) {
				if(exportType.equals("tcx")) {
					((MainActivity)activity).mPendingExportType = MainActivity.ExportType.TCX;
				}
				else if(exportType.equals("gpx")) {
					((MainActivity)activity).mPendingExportType = MainActivity.ExportType.GPX;
				}
				permissionHelper.requestPending();
				return;
			}
		}
		if(activity != null && activityLoader != null && activityLoader != null && activityLoader.workout != null) {
			final String url = "http://"+host+"/external/activity"+exportType+"?activityId="+activityLoader.workout.jalriliaSyncId;
			webView.loadUrl(url);
		}
		else {
			Toast.makeText(activity, getResources().getString(StringResources.downloading_activity_error), Toast.LENGTH_LONG).show();
		}
	}
	
	public final void showGeonauteActivity() {
		if(this.showcaseView != null) {
			this.showcaseView.hide();
		}
		// Uses the same export lookup as onResume, but preprod always uses the "dev" subdomain;
		// when not logged in it shows an error toast, and outside the FIRST mode it does nothing.
		if(this.userSettings.retryCount == LoginDialog.Mode.FIRST) {
			GeonauteSession session = GeonauteSession.getInstance();
			if(session.isLoggedIn()) {
				for(ActivityExport aexport: this.trainingRecord.exports) {
					if(aexport.platform.code == Brands.DeviceBrand.GEONAUTE.code) { 
						if(session.ldid.equalsIgnoreCase(aexport.platformUserId)) {
							
							String _host = "www";
							if(AppUtils.isPreprod(activity)) {
								_host = "dev";
							}
							final String url = "https://"+_host+".decathloncoach.com/"+activity.getString(StringResources.geonaute_detail_language)+"/mobile/activities/"+aexport.platformActivityId+"?ldid="+session.ldid+"&access_token="+session.accessToken;
							this.webView.loadUrl(url);
							break;
						}
					}
				}
			}
			else {
				Toast.makeText(appContext, appContext.getString(StringResources.activity_resume_error), Toast.LENGTH_LONG).show();
			}
		}
	}

    UserListener oauthListener = new UserListener() {
		
		@Override
		public void onOauthCodeReceived(final String oauthCode) {
			// The redirectUri points to the embedded activity page; %3F and %3D are the encoded
			// "?" and "=", so the activity id stays inside the redirect, for example tilesUrl "t"
			// and sync id 7 give .../activities/embed/t%3Factivity%3D7.
			final String url = "https://"+host
								+"/oauth/?code="+oauthCode
								+"&redirectUri=http://"+host
								+"/activities/embed/"+userSettings.tilesUrl+"%3Factivity%3D"+trainingRecord.jalriliaSyncId;
			// The callback may arrive off the UI thread, so loadUrl is posted to the WebView.
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl(url);
				}
			});
		}
		
		@Override
		public void onOauthCodeFailed() {
			// The toast is posted to the UI thread for the same reason.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, appContext.getString(StringResources.activity_resume_error), Toast.LENGTH_LONG).show();
				}
			});
		}
		
		@Override
		public void onConnected(boolean isFullyConnected) {
		}


		@Override
		public void onConnectFailed() {
		}
    };
    
    ActionListener actionListener = new ActionListener() {};

    
	public ActivityRemoveListener deleteTrainingListener = new ActivityRemoveListener() {
		
		@Override
		public void onRemoveFailed() {
			// An activity unknown to the server is removed locally as well
			if(accountManager.lastError.equals("UNABLE_TO_FIND_ACTIVITY")) {
				DatabaseManager dbManager = new DatabaseManager(TrainingWebFragment.this.activity);
				dbManager.open();
				ActivityDao activityDao = new ActivityDao(dbManager.database);
				activityDao.deleteTrainingById(TrainingWebFragment.this.trainingId);
				dbManager.dbHelper.close();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, getResources().getString(StringResources.info_delete_training_success), Toast.LENGTH_LONG).show();
					}
				});
				// After deletion the title is reset to the training log and the back stack is
				// popped, which leaves this screen.
				TrainingWebFragment.this.activity.setTitle(getString(StringResources.menu_training_log));
				TrainingWebFragment.this.activity.getFragmentManager().popBackStack();
			}
			else {
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(activity, getResources().getString(StringResources.info_delete_training_error), Toast.LENGTH_LONG).show();
					}
				});
			}
		}
		
		@Override
		public void onRemoveSucceeded() {
			// Deletes the local copy by trainingId, using the same open, query and close pattern
			// as onResume.
			DatabaseManager dbManager = new DatabaseManager(TrainingWebFragment.this.activity);
			dbManager.open();
			ActivityDao activityDao = new ActivityDao(dbManager.database);
			activityDao.deleteTrainingById(TrainingWebFragment.this.trainingId);
			dbManager.dbHelper.close();
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(activity, getResources().getString(StringResources.info_delete_training_success), Toast.LENGTH_LONG).show();
				}
			});
			TrainingWebFragment.this.activity.setTitle(getString(StringResources.menu_training_log));
			TrainingWebFragment.this.activity.getFragmentManager().popBackStack();
		}
	};
}
