/*
 * Holds a bonus popup inflated from its layout; the icon starts fully transparent until it is
 * animated in. slideDistance and callback are read by KinoPopupAnimationListener, and remove
 * detaches the popup from the frame it was added to.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class KinoBonusView {
    public View rootView;
    RelativeLayout bonusLayout;
    public ImageView bonusIcon;
    public float slideDistance;
    public PopupDismissListener callback;

    public int bonusCount;
    public int bonusTotal;


    public KinoBonusView(Context context) {
        // The layout is inflated without a parent, so rootView must be added to a layout before it
        // shows.
        this.rootView = LayoutInflater.from(context).inflate(R.layout.kino_bonus_layout, null);
        this.bonusLayout = (RelativeLayout) this.rootView.findViewById(R.id.rlKinoBonusLayout);
        this.bonusIcon = (ImageView) this.rootView.findViewById(R.id.ivKinoBonus);
        this.bonusIcon.setAlpha(0f);
    }


    /*
     * Actions
     */
    public final void remove(FrameLayout rootView) {
        rootView.removeView(this.rootView);
    }
}
