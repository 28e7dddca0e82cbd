/*
 * Shows a segment's embed page in a web view. The segment id from the intent extras is appended to
 * the title and built into the embed URL, which loads with JavaScript enabled under a
 * StravaPageClient. The package name and authMode sit in package-visible fields alongside lastUrl
 * for that client to use. The up arrow and the menu's close item both finish the activity.
 */
package com.jalrilia.trainingapps.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import unnamed.AppConfig;
import unnamed.AppResources3;

public class StravaWebviewActivity extends Activity {

    private AppConfig settings = AppConfig.getInstance();
    private LinearLayout loadingView;
    private WebView segmentWebView;
    private int segmentId;

    /**
     * StravaPageClient reads and writes lastUrl to skip a repeated load, matches URLs against
     * appPackage as the redirect prefix, and uses authMode to pick its result code.
     */
    String lastUrl;
    String appPackage;
    int authMode;

	private String segmentUrl;

    private MenuItem closeItem;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(AppResources3.layout.activity_strava_segment_webview);

		Bundle params = this.getIntent().getExtras();

		// getInt yields 0 when the extra is absent, which gives segment 0 in both the title and
		// the URL; params itself must be non-null.
		segmentId = params.getInt("param_strava_segment_id");
		setTitle(getTitle() + " - " + segmentId);

		segmentUrl = "https://www.strava.com/segments/" + segmentId + "/embed";

		loadingView = (LinearLayout) findViewById(AppResources3.id.stravaLoadingView);
		segmentWebView = (WebView) findViewById(AppResources3.id.stravaSegmentWebView);

		appPackage = getPackageName();
		authMode = settings.retryCount;

		if (this.getActionBar() != null) this.getActionBar().setDisplayHomeAsUpEnabled(true);

		if (segmentUrl != null)
		{
			loadingView.setVisibility(View.GONE);
			segmentWebView.setVisibility(View.VISIBLE);

			WebSettings webSettings = segmentWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);

			segmentWebView.loadUrl(segmentUrl);
			segmentWebView.setWebViewClient(new StravaPageClient(this));
		}
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources3.menu.strava_segment, menu);
        closeItem = menu.findItem(AppResources3.id.closeStravaSegment);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            this.finish();
            handled = true;
        }
        else if (id == AppResources3.id.closeStravaSegment)
        {

            this.finish();
            handled = true;
        }

        // Items other than home and close fall through to the default handling.
        return handled || super.onOptionsItemSelected(item);
    }
}
