/*
 * Runs on the UI thread from VideoListFragment2.onResume to refresh the fragment's subscribe
 * banner. It reads the login and subscription singletons and either hides the banner or fills its
 * text with two tappable regions. The regions come from the bracketed parts of a string resource.
 * It does nothing while the activity is gone or finishing, or the banner views are unbound.
 */
package unnamed;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;

final class ResumeBannerUpdater implements Runnable {
    final VideoListFragment2 fragment;

    ResumeBannerUpdater(VideoListFragment2 fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        UserManager tokenStorage = UserManager.getInstance();
        SubscriptionManager subscribeHelper = SubscriptionManager
                .getInstance();

        if (fragment.activity == null
                || fragment.activity.isFinishing()) {
            return;
        }

        if (fragment.bannerView == null
                || fragment.bannerSubscribeText == null) {
            return;
        }

        // The banner shows when the user is logged out or the subscription has no end date.
        if (!tokenStorage.isLoggedIn() || !subscribeHelper.hasEndDate()) {
            fragment.bannerView.setVisibility(View.VISIBLE);
            String string = fragment
                    .getString(AppResources3.StringResources.playlist_banner_subscribe);

            // span bounds shift left by one for every bracket removed before them
            int spanStartIndex = string.indexOf("[");
            // For "A [bc] d [ef]": "[" is at 2 and "]" at 5, so the first span is [2,4), which is
            // "bc" in "A bc d ef".
            int spanEndIndex = string.indexOf("]", spanStartIndex) - 1;

            // Continuing the example, the second "[" is at 9, so the start is 7; the "]" at 12
            // gives an end of 9, which is "ef".
            int spanStartLoginIndex = string.indexOf("[",
                    spanEndIndex) - 2;
            int spanEndLoginIndex = string.indexOf("]",
                    spanStartLoginIndex) - 3;

            // The text must hold two bracketed parts in order, or the indices become negative and
            // setSpan throws.
            String output = string.replace("[", "").replace("]",
                    "");
            SpannableString ss = new SpannableString(output);
            ClickableSpan profileSpan = new SubscribeSpan(
                    fragment);
            ClickableSpan loginSpan = new SignInSpan(
                    fragment);

            ss.setSpan(profileSpan, spanStartIndex, spanEndIndex,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(loginSpan, spanStartLoginIndex,
                    spanEndLoginIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            fragment.bannerSubscribeText.setText(ss);
            // Without LinkMovementMethod, taps on the ClickableSpans are not delivered.
            fragment.bannerSubscribeText
                    .setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            fragment.bannerView.setVisibility(View.GONE);
        }
    }
}
