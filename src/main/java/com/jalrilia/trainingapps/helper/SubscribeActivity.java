/*
 * Opens the subscription checkout inside a web view. The OAuth code from the intent extras is sent
 * to the site's OAuth endpoint, with a redirect to the embedded checkout page for the current
 * plan. The host switches to preprod when AppUtils.isPreprod is true. SubscribeWebClient then
 * handles page navigation, and the up arrow finishes the activity.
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
import unnamed.AppUtils;

public class SubscribeActivity extends Activity {

    private LinearLayout loadingView;
    LinearLayout pageLoader;

    private WebView webView;
    private String oauthCode;
    private String planCode;
    private String host;

    String checkoutUrl;
    String appPackage;

    private AppConfig settings = AppConfig.getInstance();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources3.layout.activity_subscribe);

        loadingView = (LinearLayout) findViewById(AppResources3.id.llSubscribeLoading);
        webView = (WebView) findViewById(AppResources3.id.wvSubscribe);
        pageLoader = (LinearLayout) findViewById(AppResources3.id.llSubscribePageLoader);

        Bundle params = this.getIntent().getExtras();
        host = "v4.service.example";
        if (AppUtils.isPreprod(this))
        {
            host = "preprod-website.service.example";
        }

        // A missing extra leaves oauthCode null, which string concatenation turns into the text
        // "null" in the URL; params itself must be non-null.
        oauthCode = params.getString("subscribe_oauth_code");
        planCode = settings.tilesUrl;
        // The "bhByJalrilia" type uses the short plan code "bh".
        if (settings.tilesUrl.equals("bhByJalrilia"))
        {
            planCode = "bh";
        }

		appPackage = getPackageName();

		if (this.getActionBar() != null) this.getActionBar().setDisplayHomeAsUpEnabled(true);

        loadingView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // setMixedContentMode exists only from API 21, hence the isLollipop guard; compatibility
        // mode lets the https page load some http subresources.
        if (AppUtils.isLollipop())
        {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        // The redirect's query is percent-encoded as %3F and %3D, so it stays inside redirectUri
        // instead of becoming a second top-level parameter. For example, planCode "bh" ends the
        // URL with embed/bh%3Fsource%3Dandroid.
        String url = "https://" + host + "/oauth/?code=" + oauthCode + "&redirectUri=https://" + host + "/checkout/residential/embed/" + planCode + "%3Fsource%3Dandroid";
        webView.loadUrl(url);
        webView.setWebViewClient(new SubscribeWebClient(this));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu items are added; only the up arrow is handled below.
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

        return handled || super.onOptionsItemSelected(item);
    }
}
