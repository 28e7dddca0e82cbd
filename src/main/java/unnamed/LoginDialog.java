/*
 * Holds the login and logout URLs and signs the web session out by loading the logout page in an
 * off-screen WebView on the main thread, reporting back through listener.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the web login's pages: appKey is the sign-in page that LoginActivity shows, and load
 * signs the web session out in a hidden WebView. loadCount counts session refresh attempts.
 */
public final class LoginDialog {

    /**
     * Login and export modes compared with AppConfig.retryCount: FIRST signs in through the
     * partner platform and exports activities to it.
     */
    public static final class Mode {
        public static final int FIRST = 1;
    }

    private final Context context;
    public AuthDialogListener listener;
    public int loginMode;
    public int loadCount;
    public String appKey;
    private String logoutUrl;

    public LoginDialog(Context context) {
        this.context = context;
    }

    public final void configure(String loginUrl, String logoutUrl) {
        // The login URL is kept in appKey; configure must run before load so that the logout URL
        // is set.
        this.appKey = loginUrl;
        this.logoutUrl = logoutUrl;
    }

    /**
     * Loads the sign-out page on the main thread, from whichever thread signs out; once it is
     * done the listener hears onResult(expired).
     */
    public final void load(final boolean expired) {
        // A WebView must be created and used on the main thread, hence the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(context);
                // Each load builds a fresh WebView; its finish callback carries the expired flag
                // that was passed in.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // With no listener the finish goes unheard.
                        if (listener != null) {
                            listener.onResult(expired);
                        }
                    }
                });
                webView.loadUrl(logoutUrl);
            }
        });
    }
}
