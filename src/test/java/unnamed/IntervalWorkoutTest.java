package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalrilia.api.helper.JalriliaApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IntervalWorkoutTest {

    private JalriliaApplication app;

    @Before
    public void setUp() throws Exception {
        app = TestBackend.start();
        TestBackend recorder = new TestBackend();
        recorder.client(app).authenticate();
        assertEquals("ready", recorder.next());
    }

    @After
    public void tearDown() {
        BackendServer.stop();
    }

    @Test
    public void programsAndTheChosenProgramsPhasesLoad() throws Exception {
        String endpoint = new EndpointRegistry().getEndpoints(EndpointRegistry.EndpointType.INTERVAL)[0];
        JSONArray programs = (JSONArray) ApiClient.getInstance().request(endpoint, new ArrayList<NameValuePair>(), null);
        assertEquals("Threshold", programs.getJSONObject(1).getString("name"));

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("programId", String.valueOf(programs.getJSONObject(1).getInt("id"))));
        params.add(new BasicNameValuePair("lang", "en"));
        final List<JSONObject> replies = new ArrayList<JSONObject>();
        new IntervalProgramTask(replies::add, params).execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        JSONArray phases = replies.get(0).getJSONArray("data");
        assertEquals(5, phases.length());
        assertEquals(2, phases.getJSONObject(1).getInt("phase"));
        assertEquals(220, phases.getJSONObject(1).getInt("watts"));
    }

    @Test
    public void theTargetFollowsTheCurrentBarAndTheOffsetWithinItsLimits() {
        IntervalChart chart = new IntervalChart(Arrays.asList(50), Arrays.asList(70, 90), Arrays.asList(50), 0, -1);
        // Offsets may lower the hardest bar to the floor of 5 and raise the easiest to 100.
        assertEquals(-85, chart.minOffset);
        assertEquals(50, chart.maxOffset);
        // One minute in, the second bar (70) plus 10 maps into 100..300 W.
        chart.lastIndex = chart.totalDuration - 60;
        chart.offset = 10;
        assertEquals(260, chart.computeLevel(100, 300));
        chart.offset = 50;
        assertEquals(300, chart.computeLevel(100, 300));
        chart.lastIndex = 0;
        assertEquals(-1, chart.computeLevel(100, 300));
    }
}
