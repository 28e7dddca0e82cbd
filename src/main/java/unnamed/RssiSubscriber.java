/*
 * Forwards changes in signal strength from an ANT+ plugin connection to the subclass.
 * registerForRssiUpdates attaches one receiver to either a common or a legacy pcc, and the
 * receiver calls onRssiValue only when a reading differs from the one before it.
 */
package unnamed;

import com.dsi.ant.plugins.antplus.pcc.defines.EventFlag;
import com.dsi.ant.plugins.antplus.pccbase.AntPluginPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusCommonPcc;
import com.dsi.ant.plugins.antplus.pccbase.AntPlusLegacyCommonPcc;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RssiSubscriber {

    final void registerForRssiUpdates(AntPluginPcc pcc) {

        if (pcc instanceof AntPlusCommonPcc) {
            final AntPlusCommonPcc commonPcc = (AntPlusCommonPcc) pcc;

            getLogger().info(">> PCC AntPlusCommonPcc subscribeRssiEvent ");
            commonPcc.subscribeRssiEvent(this.rssiReceiver);

        } else if (pcc instanceof AntPlusLegacyCommonPcc) {
            final AntPlusLegacyCommonPcc commonPcc = (AntPlusLegacyCommonPcc) pcc;

            getLogger().info(">> PCC AntPlusLegacyCommonPcc subscribeRssiEvent");
            commonPcc.subscribeRssiEvent(this.rssiReceiver);

        } else {
            getLogger().error("registerForRssiUpdates unexpected class",
                    pcc.getClass().getSimpleName());
        }
    }

    private final AntPlusCommonPcc.IRssiReceiver rssiReceiver =
            new AntPlusCommonPcc.IRssiReceiver() {
        // Starts at 0, so a first reading of 0 is never reported. getAndSet stores the new value
        // and returns the old one in one atomic step; for example, readings -60, -60, -55 report
        // -60 and then -55.
        final AtomicInteger lastRssi = new AtomicInteger(0);

        @Override
        public void onRssiData(long estTimestamp, EnumSet<EventFlag> eventFlags, int rssi) {
            // Only report changes
            if (lastRssi.getAndSet(rssi) != rssi) {
                getLogger().verbose("<< PCC onRssiData", rssi);

                onRssiValue(rssi);
            }
        }
    };

    protected abstract void onRssiValue(int rssi);

    protected abstract Logger getLogger();
}
