/*
 * Plain BleTrainer with no features, equipment type or active flag of its own.
 */
package unnamed;

import android.content.Context;

public final class DefaultTrainer extends BleTrainer {
    public DefaultTrainer(Context context, String address) {
        super(context, address);
    }
}
