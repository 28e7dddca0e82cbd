/*
 * A WebViewClient for SubscribeActivity that reads the activity's appPackage and pageLoader
 * fields. A URL starting with appPackage ends the checkout with result 1. The loader is shown at
 * each page start and hidden at each page finish.
 */
package com.jalrilia.trainingapps.helper;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows SubscribeActivity's page loader while a page loads, and finishes the activity with 1 when
 * the checkout redirects back to the app's package.
 */
final class SubscribeWebClient extends WebViewClient {
    final SubscribeActivity activity;

    SubscribeWebClient(SubscribeActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // While appPackage is null, no URL matches, so every page loads in the WebView.
        if (activity.appPackage != null && url.startsWith(activity.appPackage)) {
            // The result is 1 with no data, set before finish so the caller receives it.
            activity.setResult(1);
            activity.finish();
            return true;
        }
        return false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Each new page, including redirects, shows the loader again until onPageFinished hides
        // it.
        activity.pageLoader.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.pageLoader.setVisibility(View.GONE);
    }
}
