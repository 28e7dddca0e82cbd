/*
 * Public references to an icon, a container layout and a label view.
 */
package unnamed;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ViewHolder {
	public ImageView icon;
	public LinearLayout container;
	public TextView label;
}
