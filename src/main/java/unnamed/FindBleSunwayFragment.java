/*
 * Hosts the search button for Sunway treadmills. A fresh scanner is made in every onStart and
 * released in onStop, so a scan runs only while the fragment is started. The button's clicks, and
 * stopScan, both act on whichever scanner the current start created.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The search button for Sunway treadmills. It scans through a SunwayScanController, which reports
 * each treadmill to the host activity as a generic Sunway device (48).
 */
public class FindBleSunwayFragment extends Fragment {
    /**
     * This is read only in onCreateView, so it has to be set before the view is created.
     */
    public boolean descriptionVisible;
    public View searchButton;
    private SunwayScanController scanner;

    public FindBleSunwayFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_ble_sunway, container, false);
        searchButton = view.findViewById(R.id.discovery_button);
        if (descriptionVisible) {
            view.findViewById(R.id.tvDiscoveryDescription).setVisibility(View.VISIBLE);
        }
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanner.startScan();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new scanner each time means no scan state carries over from an earlier start.
        scanner = new SunwayScanController(getActivity());
        scanner.setMode(Trainer.EquipmentModel.BLE_SUNWAY_GENERIC.id);
        scanner.onStart();
    }

    @Override
    public void onStop() {
        scanner.onStop();
        super.onStop();
    }

    public final void stopScan() {
        // The scanner exists only after the first onStart, so a call made before then does
        // nothing.
        if (scanner != null) {
            scanner.stopScan();
        }
    }
}
