package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.dsi.ant.sim.AntRadio;
import com.dsi.ant.sim.HeartRateSensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AntStackTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AntRadio.reset();
        shadowOf(context.getPackageManager()).setSystemFeature("com.dsi.ant.antradio_library", true);
        install("com.dsi.ant.service.socket");
        install("com.dsi.ant.plugins.antplus");
    }

    private void install(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 40800;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    private static void run(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bindsTheRadioService() {
        assertEquals(AntServiceChecker.AntSupportStatus.SUPPORTED, AntServiceChecker.checkStatus(context));
        AntServiceManager.bind(context);
        run(1);
        assertTrue(AntServiceManager.isBound());
        assertEquals(1, AntServiceManager.getAdapterInfo().size());
        AntRadio.add(new HeartRateSensor(4321, 120));
        assertNotNull(AntServiceManager.acquireChannel(context, NetworkType.ANT_PLUS, null));
        AntServiceManager.unbind();
        run(1);
    }

    @Test
    public void discoversSensors() {
        AntServiceManager.bind(context);
        run(1);
        AntRadio.add(new HeartRateSensor(4321, 120));
        final java.util.List<ConnectionParams> found = new java.util.ArrayList<>();
        AntDiscoveryManager discovery = new AntDiscoveryManager(context) {
            @Override
            protected void onChannelFound(ConnectionParams params) {
                found.add(params);
            }

            @Override
            protected void onChannelUpdated(ConnectionParams params, int rssi) {
            }

            @Override
            protected void onChannelLost(ConnectionParams params) {
            }
        };
        discovery.networks.add(NetworkType.ANT_PLUS);
        discovery.dispatchEvent(AntDiscoveryManager.DiscoveryEvent.networks_changed);
        run(3);
        assertEquals(1, found.size());
        assertEquals(4321, ((SensorConnectionParams) found.get(0)).deviceNumber);
        assertEquals(SensorType.ANTPLUS_HEART_RATE, ((SensorConnectionParams) found.get(0)).sensorType2);
        AntServiceManager.unbind();
    }
}
