/*
 * Intercepts navigation in the segment web view. When a URL starts with the app's package name, it
 * extracts the authorization code, hands it back through setResult on StravaWebviewActivity and
 * finishes that activity. Other URLs load in the same view unless they equal activity.lastUrl,
 * which this client updates after each load. Each time a page finishes, the web view cache, disk
 * files included, is cleared.
 */
package com.jalrilia.trainingapps.helper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import unnamed.LoginDialog;

final class StravaPageClient extends WebViewClient {
    private String lastPageUrl;
    final StravaWebviewActivity activity;

    StravaPageClient(StravaWebviewActivity activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        boolean loadUrl = true;
        // Every branch returns true, so the WebView never loads the URL on its own; a URL equal to
        // lastUrl is dropped entirely.
        if (activity.lastUrl == null || !activity.lastUrl.equals(url))
        {
            if (activity.appPackage != null && url.startsWith(activity.appPackage))
            {
                loadUrl = false;
                String preparedUrl = url.replace(activity.appPackage + "?", "");

                String strCode = null;
                if (preparedUrl.contains("&"))
                {
                    String[] varParts = preparedUrl.split("&");
                    for (int i = 0; i < varParts.length; i++)
                    {
                        String varPart = varParts[i];
                        String[] keyValue = varPart.split("=");
                        if (keyValue[0].equals("code") || keyValue[0].equals(activity.appPackage + "://?code"))
                        {
                            strCode = keyValue[1];
                        }
                    }
                }
                else
                {
                    String[] keyValue = preparedUrl.split("=");
                    if (keyValue[0].equals(activity.appPackage + "://?code"))
                    {
                        strCode = keyValue[1];
                    }
                }
                Intent res = new Intent();
                if (strCode != null)
                {
                    // Any "#" is removed from the code. The result is 2 when authMode equals
                    // LoginDialog.Mode.FIRST and 1 otherwise; no code gives result 3 with
                    // login_error set.
                    res.putExtra("login_code", strCode.contains("#") ? strCode.replace("#", "") : strCode);
                    if (activity.authMode == LoginDialog.Mode.FIRST)
                    {
                        activity.setResult(2, res);
                    }
                    else
                    {
                        activity.setResult(1, res);
                    }
                }
                else
                {
                    res.putExtra("login_error", 1);
                    activity.setResult(3, res);
                }
                activity.finish();
            }
            else if (loadUrl)
            {
                view.loadUrl(url);
                activity.lastUrl = url;
            }
            return true;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        view.clearCache(true);
        if(!url.equals(this.lastPageUrl) && "about:blank".equals(this.lastPageUrl))
        {
        }

        this.lastPageUrl = url;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
        super.onPageStarted(view, url, favicon);
    }

}
