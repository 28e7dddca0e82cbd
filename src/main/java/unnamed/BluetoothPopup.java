/*
 * Shows a hint popup under the anchor view when the selected profile has equipment for which
 * Trainer.usesBluetooth is true and the device's Bluetooth adapter exists but is off; otherwise it
 * dismisses the popup. anchorView and anchorLocation are filled in from outside, as
 * PopupInitializer does, before updatePopup() can show anything. createPopup() inflates and
 * measures the content. It shows the popup after a one-second delay only if the activity is still
 * resumed and the anchor is visible with a usable position.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.jalrilia.trainingapps.helper.MainActivity;

import java.util.List;

public final class BluetoothPopup {

    View anchorView = null;
    Context context;

    public PopupWindow popup;
    Point anchorLocation;

    private TrainingSession2 settings;

    int yOffset;
    int popupWidth;

    public BluetoothPopup(final Context context) {
        settings = TrainingSession2.getInstance();

        yOffset = -5;
        popupWidth = 0;
        popup = null;
        anchorLocation = null;

        this.context = context;
    }

    public final void updatePopup() {
        boolean show = false;

        if (settings.isProfileSelected()) {
            final List<Equipment> equipment;
            // A profile id of -1 skips the database lookup, so show stays false.
            if (settings.profileId == -1L) {
                equipment = null;
            } else {
                // Each call opens its own database connection and closes it right after reading
                // the equipment.
                final DatabaseManager databaseHelper = new DatabaseManager(settings.context);
                databaseHelper.open();
                equipment = new EquipmentDao(databaseHelper.database).getEquipmentForProfile(settings.profileId);
                databaseHelper.dbHelper.close();
            }
            if (equipment != null)
                for (int i = 0; i < equipment.size(); ++i) {
                    final Equipment item = equipment.get(i);
                    if (Trainer.usesBluetooth(item.jalriliaEquipmentId)) {
                        new StringBuilder("Equipment ").append(item.jalriliaEquipmentId).append(" is bt or ble");
                        show = true;
                        break;
                    }
                }

            // No adapter, or an enabled adapter, turns show back off, so the hint appears only
            // when Bluetooth exists and is switched off.
            if (show) {
                final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled())
                    show = true;
                else
                    show = false;
            }
        }

        // With no anchor yet, nothing is created; a popup that exists but is hidden is rebuilt
        // from scratch.
        if (show) {
            if (anchorView != null) {
                // A popup that is already showing is moved instead. x centres it on the anchor:
                // anchor x 100, anchor width 80 and popupWidth 200 give 100 + 40 - 100 = 40. y is
                // the anchor's bottom edge plus yOffset (-5).
                if (popup == null)
                    createPopup();
                else if (popup.isShowing())
                    popup.update(anchorLocation.x + anchorView.getWidth() / 2 - popupWidth / 2,
                            anchorLocation.y + anchorView.getHeight() + yOffset, popup.getWidth(), popup.getHeight());
                else
                    createPopup();
            }
        } else if (popup != null && popup.isShowing())
            popup.dismiss();
    }

    private void createPopup() {
        final LinearLayout viewGroup = (LinearLayout)((Activity)context).findViewById(AppResources.ViewIds.popup);
        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View popupView = inflater.inflate(AppResources.LayoutIds.popup_no_bluetooth, viewGroup);
        // Measuring with UNSPECIFIED gives the content's natural width, stored in popupWidth so
        // the popup can be centred before the window has been laid out.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popupWidth = popupView.getMeasuredWidth();
        popup = new PopupWindow(context);
        popup.setContentView(popupView);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(false);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // The context must be a MainActivity. The product test needs both coordinates
                // non-zero with the same sign, so the (0, 0) fallback used when no anchor was
                // found never shows the popup; (0, 300) gives 0 and is skipped as well.
                if (((MainActivity)context).resumed
                        && anchorView != null
                        && anchorView.getVisibility() == View.VISIBLE
                        && anchorLocation.x * anchorLocation.y > 0) {
                    popup.showAtLocation(popupView, 0,
                            anchorLocation.x + anchorView.getWidth() / 2 - popupWidth / 2,
                            anchorLocation.y + anchorView.getHeight() + yOffset);
                }
            }
        }, 1000);
    }
}
