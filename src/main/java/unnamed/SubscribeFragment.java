/*
 * Shows an embedded subscription web page after obtaining an OAuth code, in the same way as
 * SharingFragment. onCreateView prepares the WebView, sets this fragment's callback as the
 * UserManager session's listener, replacing any other, and asks for a code. The callback turns the
 * code into the page address and loads it. A loading view stands in for the hidden WebView while
 * each page loads.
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

public class SubscribeFragment extends Fragment {
	
	private static final String TAG = SubscribeFragment.class.getSimpleName();

	private AppConfig config = AppConfig.getInstance();
	private UserManager session = UserManager.getInstance();
	
	private Activity activity = null;
	private Context appContext = null;
	private WebView webView = null;
	private LinearLayout layoutContainer = null;
	private View loadingView = null;
	/**
	 * Host name without a scheme; the scheme is chosen when the code arrives.
	 */
	private String host = null;
	
	public SubscribeFragment() {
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
		
		host = "v4.trainingsite.example";
	    if (AppUtils.isPreprod(this.appContext)) {
	    	host = "preprod-website.trainingsite.example";
	    }
		
		webView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// Replaces the plain client set above; it hides the WebView while loading and shows it
		// when loading finishes.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
		    public void onPageFinished(WebView view, String url) {
		        super.onPageFinished(view, url);
		        layoutContainer.removeView(loadingView);
		        SubscribeFragment.this.webView.setVisibility(View.VISIBLE);
		    }

			
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		        webView.setVisibility(View.INVISIBLE);
		        // Created once and reused; it is removed before each re-add, since a view with a
		        // parent cannot be added again, and index 0 puts it first in the container.
		        if (loadingView == null) {
		            loadingView = LayoutInflater.from(activity).inflate(LayoutIds.video_list_loading, null);
		        }
		        else {
		        	layoutContainer.removeView(loadingView);
		        }
		        layoutContainer.addView(loadingView, 0);
		    }
		});
		
		webView.setVisibility(View.INVISIBLE);
		
		// Request an OAuth code; the callback loads the embedded page
		session.listener = callback;
		session.fetchOauthCode();
		
		return view;
	}
	
	/**
	 * Created with the fragment, so it is ready when onCreateView installs it.
	 */
	UserListener callback = new UserListener() {
		
		@Override
		public void onOauthCodeReceived(final String code) {
			// Chosen by the same AppUtils.isPreprod check as the host: http for preprod, https
			// otherwise.
			final String scheme = AppUtils.isPreprod(appContext) ? "http://" : "https://";
			// e.g. for code abc, the address is scheme and host, then
			// /oauth/?code=abc&redirectUri= followed by scheme, host and /subscribe/embed.
			final String url = scheme + host +"/oauth/?code=" + code + "&redirectUri=" + scheme + host +"/subscribe/embed";
			
			// Loads on the WebView's UI thread regardless of which thread delivered the code.
			webView.post(new Runnable() {
				
				@Override
				public void run() {
					webView.loadUrl(url);					
				}
			});
			
		}

		@Override
		public void onOauthCodeFailed() {

			// The failure toast is shown on the UI thread.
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
