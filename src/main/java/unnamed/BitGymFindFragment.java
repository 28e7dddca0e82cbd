/*
 * Shows one button that, on the first tap, reports the front camera to the host activity as a
 * configured BitGym sensor. The description is shown only if showDescription was set before the
 * view was created. startRequested stops later taps from reporting again, and setButtonEnabled
 * lets the owner toggle the button once the view exists.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BitGymFindFragment extends Fragment {
    /**
     * Set after the first report and never cleared in this class, so the fragment reports at most
     * once.
     */
    boolean startRequested;
    private LinearLayout discoveryButton;
    private TextView descriptionView;

    public boolean showDescription;

    public BitGymFindFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(BitGymR.layout.fragment_find_bitgym, container, false);

        discoveryButton = (LinearLayout) view.findViewById(BitGymR.id.discovery_button);
        descriptionView = (TextView) view.findViewById(BitGymR.id.tvDiscoveryDescription);
        if (showDescription)
            descriptionView.setVisibility(View.VISIBLE);

        discoveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!startRequested) {
                    final SensorConfig sensorConfig = new SensorConfig();
                    sensorConfig.address = "";
                    sensorConfig.deviceName = getString(BitGymR.string.front_camera);
                    sensorConfig.sensorInfo = Trainer.ProtocolType.BITGYM;
                    sensorConfig.deviceNumber = 31;
                    sensorConfig.description = "";
                    // The cast throws ClassCastException if the host activity does not implement
                    // SensorConfigListener.
                    SensorConfigListener deviceListener = (SensorConfigListener) getActivity();

                    deviceListener.onSensorConfigured(sensorConfig);

                    startRequested = true;
                }
            }
        });

        return view;
    }

    public final void setButtonEnabled(boolean state) {
        // Does nothing until onCreateView has created the button.
        if (discoveryButton != null) {
            discoveryButton.setEnabled(state);
        }
    }
}
