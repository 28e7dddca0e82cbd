/*
 * Runnable that binds a BluetoothPopup to the manageProfile view. It records the view's on-screen
 * position in the popup's anchorLocation, falling back to (0, 0) when the view is missing. It then
 * registers a global-layout listener that re-reads the position on every layout pass, and it runs
 * a first updatePopup().
 */
package unnamed;

import android.app.Activity;
import android.graphics.Point;
import android.view.ViewTreeObserver;

public final class PopupInitializer implements Runnable {

    final BluetoothPopup popup;
    
    public PopupInitializer(final BluetoothPopup popup) {
    	this.popup = popup;
    }
    
	@Override
    public final void run() {
        popup.anchorView = ((Activity)popup.context).findViewById(AppResources.ViewIds.manageProfile);
        final int[] location = new int[2];
        popup.anchorLocation = new Point();
        if (popup.anchorView != null) {
            popup.anchorView.getLocationOnScreen(location);
            popup.anchorLocation.x = location[0];
            popup.anchorLocation.y = location[1];
        } else {
            popup.anchorLocation.x = 0;
            popup.anchorLocation.y = 0;
        }

        // Without the anchor view, no listener is added and updatePopup() is not called.
        if (popup.anchorView != null) {
            popup.anchorView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public final void onGlobalLayout() {
                            final int[] location = new int[2];
                            popup.anchorLocation = new Point();
                            if (popup.anchorView != null) {
                                popup.anchorView.getLocationOnScreen(location);
                                popup.anchorLocation.x = location[0];
                                popup.anchorLocation.y = location[1];
                            } else {
                                popup.anchorLocation.x = 0;
                                popup.anchorLocation.y = 0;
                            }

                            // Layout passes act only while the popup is showing, so they can move
                            // or dismiss it but never create it.
                            if (popup.popup != null && popup.popup.isShowing())
                                popup.updatePopup();
                        }
                    });

            popup.updatePopup();
        }
    }
}
