/*
 * A span for the banner's first bracketed part; a tap casts the fragment's activity to
 * MainActivity and asks it to click the userSubscribe view.
 */
package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

import com.jalrilia.trainingapps.helper.MainActivity;

final class SubscribeSpan extends ClickableSpan {
    final VideoListFragment2 fragment;

    SubscribeSpan(VideoListFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View textView) {
        ((MainActivity) fragment.activity)
                .clickViewById(AppResources3.ViewIds.userSubscribe);
    }
}
