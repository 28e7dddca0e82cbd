/*
 * Puts the sequence in mode 1, then appends ModeItem(2), a DefaultItem and ModeItem(1) in that
 * order.
 */
package unnamed;

import android.annotation.TargetApi;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
final class SetupHelper extends ItemSequence {
	public SetupHelper() {
		setMode(1);
		add(new ModeItem(2)).add(new DefaultItem()).add(new ModeItem(1));
	}
}
