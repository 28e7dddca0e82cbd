/*
 * Hosts the search button for Bluetooth Smart sensors. The settings are copied into a scanner made
 * in each onStart, and that scanner is released in onStop. A scan asked for before a scanner
 * exists is remembered and started in onStart, so requestScan can be called right after the
 * fragment is added.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The search button for Bluetooth Smart sensors of any make. It scans through a BleScanner, which
 * reports each sensor to the host activity as a generic BLE device (36).
 */
public class FindBtleFragment extends Fragment {
    /**
     * This field and allowedTypes are copied into the scanner in onStart. A change made after that
     * does not take effect until the next start.
     */
    public boolean cadenceEnabled;
    public int[] allowedTypes;
    public View searchButton;
    private BleScanner scanner;
    // A scan asked for before onStart is started there.
    private boolean scanRequested;

    public FindBtleFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_ble, container, false);
        searchButton = view.findViewById(R.id.discovery_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestScan();
            }
        });
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        scanner = new BleScanner(getActivity());
        scanner.cadenceEnabled = cadenceEnabled;
        scanner.setColumns(allowedTypes);
        scanner.setMode(Trainer.EquipmentModel.BLE_GENERIC.id);
        scanner.onStart();
        if (scanRequested) {
            // The flag is cleared first, so the deferred scan starts only once.
            scanRequested = false;
            scanner.startScan();
        }
    }

    @Override
    public void onStop() {
        scanner.onStop();
        super.onStop();
    }

    public final void requestScan() {
        // With no scanner yet, the request waits for onStart.
        if (scanner == null) {
            scanRequested = true;
        } else {
            scanner.startScan();
        }
    }

    public final void stopScan() {
        if (scanner != null) {
            scanner.stopScan();
        }
    }
}
