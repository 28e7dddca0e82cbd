/*
 * Runs the app once on fixed ports for the start script and reports where launch ends. If launch
 * halts, it prints the splash dialog's title; otherwise it prints the activity, the action bar
 * title and the visible texts, and writes a PNG of the decor view. It uses the same AppHost as the
 * tests, so the same launch path runs.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.jalrilia.trainingapps.helper.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command's host (start.sh runs it; it is no test): starts the backend stand-in on the
 * port of the app's api_base_url setting and the Kinetic key server stand-in, launches the app
 * from its launcher screen, and prints and draws the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartHost {

    @Test
    public void start() throws Exception {
        // Unlike TestBackend, nothing here rewrites the configured base URL, so the backend must
        // listen on the port that setting already names.
        BackendServer.start(8085);
        KineticServerStandIn.main(new String[]{"8086"});
        System.out.println("Backend stand-in: " + BackendServer.baseUrl() + ", Kinetic key server stand-in: "
                + System.getProperty("kinetic.server"));
        AppHost host = new AppHost();
        MainActivity main = host.start();
        if (main == null) {
            System.out.println("Screen: SplashScreenActivity, dialog \"" + org.robolectric.Shadows.shadowOf(host.dialog).getTitle() + "\"");
            return;
        }
        System.out.println("Activity: " + main.getClass().getName());
        System.out.println("Title: " + main.getActionBar().getTitle());
        System.out.println("Visible texts:");
        for (String text : AppHost.visibleTexts(main.getWindow().getDecorView())) {
            // Newlines are flattened so each visible text stays on one output line.
            System.out.println("  " + text.replace('\n', ' '));
        }
        View decor = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, fixed by the qualifiers on the class,
        // and native graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = System.getProperty("start.screenshot", "start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
        BackendServer.stop();
    }
}
