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
}
