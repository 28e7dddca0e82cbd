/*
 * A span for the banner's second bracketed part; a tap casts the fragment's activity to
 * MainActivity and calls showPlaylists.
 */
package unnamed;

import android.text.style.ClickableSpan;
import android.view.View;

import com.jalrilia.trainingapps.helper.MainActivity;

final class SignInSpan extends ClickableSpan {
    final VideoListFragment2 fragment;

    SignInSpan(VideoListFragment2 fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View textView) {
        ((MainActivity) fragment.activity).showPlaylists();
    }
}
