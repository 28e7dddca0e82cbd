/*
 * Shows a manual picker of equipment models while an equipment detector, built from the
 * "connectionParameters" argument, starts in the background. Each list row comes from the one
 * EquipmentModel value whose index equals its position. Tapping a row stores the position in
 * selectedType, passes that model's code to stepController.setNextStep, and redraws the list so
 * only that row's radio is checked. The detector's pause and unpause callbacks drive
 * stepController's progress and finished states. A 5 second delayed task calls scheduleStart on
 * the detector, and onDetach removes that task before calling resume on the detector.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

public class AdvancedEquipmentFragment extends BaseFragment {
    private static final String TAG = AdvancedEquipmentFragment.class.getSimpleName();

    private String connectionParameters;
    private ListView equipmentList;
    private EquipmentAdapter adapter;
    /**
     * -1 means no row is picked yet; while it holds, getView leaves every radio button as the
     * layout inflated it.
     */
    private int selectedType = -1;

    /**
     * Stays null if the constructor in onCreateView throws, which is why onDetach checks it before
     * use.
     */
    EquipmentDetector session = null;

    private Handler timeoutHandler;

    /**
     * Only onPause and onUnpause act; every other callback here is empty.
     */
    private ConnectionListener equipmentListener = new ConnectionListener() {
        @Override
        public void onAutoStart() {

        }

        @Override
        public void onPause() {
            stepController.showProgress();
        }

        @Override
        public void onAutoStop() {

        }

        @Override
        public void onUnpause() {
            stepController.detectionFinished();
        }

        @Override
        public void onStatus() {

        }

        @Override
        public void onAutoResume() {

        }

        @Override
        public void onDependencyMissing(final String depType, final String depVersion) {

        }

        @Override
        public void onNewWorkout() {

        }

        @Override
        public void onSample(DeviceMessage message) {

        }

        @Override
        public void onAdapterNotDetected() {

        }

        @Override
        public void onHalt() {

        }

        @Override
        public void onFeatureValue(Trainer.Feature feature, float v) {

        }

    };

    private EquipmentListener sessionListener = new EquipmentListener() {
        @Override
        public void onEquipmentCreated(Trainer eq, int devType) {

        }
    };

    public AdvancedEquipmentFragment() {
        // empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_bh_list, container, false);

        state = SelectionState. MANUAL_SELECTION;
        // A missing key yields null, which is passed to the EquipmentDetector constructor as it
        // is.
        connectionParameters = getArguments().getString("connectionParameters", null);

        // The list we will be populating.
        equipmentList = (ListView) view.findViewById(R.id.equipment_type_list);
        adapter = new EquipmentAdapter(context);
        equipmentList.setAdapter(adapter);
        equipmentList.setItemsCanFocus(false);
        // Must come after setAdapter, because updateListHeight measures rows through
        // equipmentList.getAdapter().
        updateListHeight();
        equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedType = position;
                // Scans every model rather than indexing the array, because a model's index field,
                // not its declaration order, ties it to a row; if two models shared an index,
                // setNextStep would run for each.
                for(final EquipmentBase.EquipmentModel e: EquipmentBase.EquipmentModel.values()){
                    if (e.index == position){
                        stepController.setNextStep(e.code);
                    }
                }
                // Redraws the rows so the radio buttons follow the new selectedType.
                updateListHeight();
            }
        });

        // If any step throws, the later steps are skipped, so the listeners or the timeout may
        // never be set up.
        try {
            session = new EquipmentDetector(connectionParameters);
            session.setListener(equipmentListener);
            session.listener2 = sessionListener;
            session.onStart();

            // Callback to determine a timeout to bail on the session:
            timeoutHandler = new Handler();
            // Runs on the thread that created the Handler after 5000 ms, unless onDetach removes
            // it first.
            timeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    session.scheduleStart();
                }
            }, 5000);
        } catch (Exception ignored) {
            // On failure, report the current state right away.
            stepController.detectionFinished();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clean up stuff here.
        if (timeoutHandler != null) {
            // A null token removes every pending callback and message, so the delayed
            // scheduleStart cannot fire after detach.
            timeoutHandler.removeCallbacksAndMessages(null);
        }
        if (session != null) {
            session.resume();
        }
    }

    /**
     * Refreshes the list and sizes it to fit all of its rows.
     */
    private void updateListHeight() {
        adapter.notifyDataSetChanged();
        ListAdapter listAdapter = equipmentList.getAdapter();
        int totalHeight = 0;
        // Builds each row with no recycled view and measures it unconstrained, because a spec of 0
        // is UNSPECIFIED; the natural heights are summed.
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, equipmentList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = equipmentList.getLayoutParams();
        // Adds one divider per gap between rows: 3 rows of 100 px with 2 px dividers give 300 +
        // 2*2 = 304 px.
        params.height = totalHeight + (equipmentList.getDividerHeight() * (listAdapter.getCount() - 1));
        equipmentList.setLayoutParams(params);
    }

    /**
     * One row per EquipmentModel value; each item and id is just its position.
     */
    final class EquipmentAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public EquipmentAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return EquipmentBase.EquipmentModel.values().length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the text and icon are set again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.equipment_type_manual_selection_row, parent, false);
            }
            // Finds the model whose index equals this position; if none matches, the row is
            // returned with the content it already had.
            for(final EquipmentBase.EquipmentModel e: EquipmentBase.EquipmentModel.values()){
                if(e.index != position){
                    continue;
                }
                new StringBuilder("equipment is ").append(e.label);

                TextView name = (TextView) convertView.findViewById(R.id.name);
                TextView uniqueId = (TextView) convertView.findViewById(R.id.uniqueId);
                ImageView networkType = (ImageView) convertView.findViewById(R.id.networkType);

                // manual selection type, title, name.
                switch(e.equipmentType) {
                    case TYPE_BIKE: 
                        name.setText(getString(R.string.equipmentTypeBike));
                        break;
                    case TYPE_TREADMILL:
                        name.setText(getString(R.string.equipmentTypeTreadmill));
                        break;
                    case TYPE_ROWING_MACHINE:
                        name.setText(getString(R.string.equipmentTypeRowingMachine));
                        break;
                }
                uniqueId.setText("With " + e.label);

                networkType.setImageResource(e.resId);

                // Once a row is chosen, every row's radio is set and only the chosen one is
                // checked.
                if (selectedType != -1) {
                    RadioButton radio = (RadioButton) convertView.findViewById(R.id.choice);
                    if (selectedType == position) {
                        radio.setChecked(true);
                    } else {
                        radio.setChecked(false);
                    }
                }
                break;
            }
            return convertView;
        }

    }
}
