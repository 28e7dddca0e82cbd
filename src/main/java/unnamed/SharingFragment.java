/*
 * Shows an embedded sharing web page after obtaining an OAuth code for the user. onCreateView sets
 * up the WebView, saves the UserManager session's current listener, installs this fragment's
 * callback and asks the session for a code. The callback then builds the page address from that
 * code and loads it. While a page loads, the WebView is hidden and a loading view sits first in
 * the container. onDestroyView gives the session its earlier listener back.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import unnamed.AppResources.ColorIds;
import unnamed.AppResources.LayoutIds;
import unnamed.AppResources.StringResources;
import unnamed.AppResources.ViewIds;

public class SharingFragment extends Fragment {
	
	private static final String TAG = SharingFragment.class.getSimpleName();

	private Activity activity;
	private Context appContext;
	public WebView webView;
	private LinearLayout layoutContainer;
	private View loadingView;
	private String baseUrl;
	/**
	 * The session listener in place before callback was installed.
	 */
	private UserListener previousListener;
	
	private AppConfig config = AppConfig.getInstance();
	private UserManager session = UserManager.getInstance();
	
	public SharingFragment() {
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		this.activity = activity;
		this.appContext = this.activity.getApplicationContext();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(LayoutIds.fragment_with_webview, container, false);
		layoutContainer = (LinearLayout) view.findViewById(ViewIds.layout_container);
		layoutContainer.setBackgroundColor(getResources().getColor(ColorIds.primaryColor));
		
		webView = (WebView) view.findViewById(ViewIds.webview);
		
		webView.setBackgroundColor(getResources().getColor(ColorIds.primaryColor));
		
		// Production base address, switched to the preprod site over plain http when
		// AppUtils.isPreprod is true.
		baseUrl = "https://v4.trainingsite.example";
	    if (AppUtils.isPreprod(appContext)) {
	    	baseUrl = "http://preprod-website.trainingsite.example"; 
	    }
		
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// This client replaces the plain WebViewClient set above and drives the loading view.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        layoutContainer.removeView(loadingView);
		        SharingFragment.this.webView.setVisibility(View.VISIBLE);
		    }

			
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		        webView.setVisibility(View.INVISIBLE);
		        // The loading view is inflated once and reused; it is removed before being added
		        // again, because a view that already has a parent cannot be added a second time.
		        if (loadingView == null) {
		            loadingView = LayoutInflater.from(activity).inflate(LayoutIds.video_list_loading, null);
		        }
		        else {
		        	layoutContainer.removeView(loadingView);
		        }
		        layoutContainer.addView(loadingView, 0);
		    }
		});
		
		// Stays hidden until the first page finishes loading.
		webView.setVisibility(View.INVISIBLE);
		
		// Request an OAuth code; the callback loads the embedded page
		previousListener = session.listener;
		session.listener = callback;
		session.fetchOauthCode();
		
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Hand the session back to the listener this fragment replaced; onCreateView sets it again.
		if (session.listener == callback) {
			session.listener = previousListener;
		}
		super.onDestroyView();
	}
	
	/**
	 * Field initializers run at construction, so callback exists before onCreateView installs it.
	 */
	UserListener callback = new UserListener() {
		
		@Override
		public void onOauthCodeReceived(final String code) {
			// The code and a redirect to the sharing embed page on the same base go in as query
			// parameters.
			final String url = baseUrl +"/oauth/?code=" + code + "&redirectUri=" + baseUrl +"/sharing/embed";
			
			// webView.post runs the load on the view's UI thread, whatever thread delivered the
			// code.
			webView.post(new Runnable() {
				
				@Override
				public void run() {
					webView.loadUrl(url);					
				}
			});
			
		}

		@Override
		public void onOauthCodeFailed() {

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(appContext, appContext.getString(StringResources.activity_resume_error), Toast.LENGTH_LONG).show();
				}
			});
		}

		@Override
		public void onConnected(boolean  nouser) {
		}

		@Override
		public void onConnectFailed() {
		}
	};

}
