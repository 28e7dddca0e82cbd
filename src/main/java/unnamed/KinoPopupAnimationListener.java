/*
 * Chains a second animation after the one it listens to. When that animation ends, the bonus icon
 * slides down, and the bonus view's callback is then told to dismiss. The start, cancel and repeat
 * callbacks do nothing.
 */
package unnamed;

import android.animation.Animator;
import android.view.animation.DecelerateInterpolator;

public final class KinoPopupAnimationListener implements Animator.AnimatorListener {
    final KinoBonusView bonusView;

    public KinoPopupAnimationListener(KinoBonusView bonusView) {
        this.bonusView = bonusView;
    }

    @Override
    public final void onAnimationStart(Animator animation) {}

    /**
     * translationY sets an absolute offset, so with slideDistance 2 the icon ends 100 pixels below
     * its layout position, whatever its earlier translation was.
     */
    @Override
    public final void onAnimationEnd(Animator animation) {
        // Slide bonus icon down
        this.bonusView.bonusIcon.animate()
                .translationY(50 * this.bonusView.slideDistance)
                .setDuration(600)
                .setStartDelay(100)
                .setInterpolator(new DecelerateInterpolator())
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public final void onAnimationStart(Animator animation) {}
                    @Override
                    public final void onAnimationEnd(Animator animation) {
                        // Notify parent
                        if (bonusView.callback != null) {
                            // callback is optional; without one, the icon simply stays where it
                            // slid to.
                            bonusView.callback.onDismiss();
                        }
                    }
                    @Override
                    public final void onAnimationCancel(Animator animation) {}
                    @Override
                    public final void onAnimationRepeat(Animator animation) {}
                });
    }
    @Override
    public final void onAnimationCancel(Animator animation) {}
    @Override
    public final void onAnimationRepeat(Animator animation) {}
}
