/*
 * Runs the web sign-in in a WebView. It loads the URL passed in the intent and watches every
 * navigation. A URL that starts with the package name is treated as the sign-in's redirect. The
 * activity then reads the code from the query, sets the result and finishes. Every other URL loads
 * normally.
 */
package com.jalrilia.trainingapps.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.AppConfig;
import unnamed.LoginDialog;

/**
 * The web sign-in. Shows "param_login_url"; when the page redirects to the app's package with a
 * code, finishes with 1 (2 in LoginDialog.Mode.FIRST) and "login_code", or with 3 and
 * "login_error" when the redirect holds no code.
 */
public class LoginActivity extends Activity {

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        // The sign-in pages need JavaScript to run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the URL itself.
                if (!url.startsWith(getPackageName())) {
                    return false;
                }
                // getQueryParameter gives null when the redirect has no "code" parameter, which
                // selects the error branch.
                String code = Uri.parse(url).getQueryParameter("code");
                Intent result = new Intent();
                if (code != null) {
                    result.putExtra("login_code", code);
                    // AppConfig's retryCount decides which success code the caller sees: 2 in the
                    // first-login mode and 1 otherwise.
                    setResult(AppConfig.getInstance().retryCount == LoginDialog.Mode.FIRST ? 2 : 1, result);
                } else {
                    result.putExtra("login_error", url);
                    setResult(3, result);
                }
                // setResult comes before finish, so the caller receives the code and extras.
                finish();
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("param_login_url"));
    }
}
