/*
 * Lets the user pick an equipment model by hand from a list built from
 * BaseBleEquipment.EquipmentModel, while a RowingEquipment2 connection is started in the
 * background. Each row shows the model whose index equals its position. Tapping a row stores the
 * position, passes that model's code to stepController.setNextStep and rebinds the list so the
 * radio buttons follow the choice. The connection gets the "connectionParameters" argument and is
 * started 5 seconds after the view is created. Its onHalt or onUnpause callback, or a failure
 * while creating it, calls stepController.detectionFinished, and onDetach cancels a start that is
 * still pending before calling resume.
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

public class ManualEquipmentSelectionFragment extends BaseFragment {
    private ListView equipmentTypeList;
    private EquipmentTypeAdapter adapter;
    /**
     * -1 means no choice yet, and while it is -1 getView leaves the radio buttons untouched.
     */
    private int selectedPosition = -1;
    private String connectionParameters;
    RowingEquipment2 connection;
    private Handler h;

    /**
     * Only onHalt and onUnpause react, both ending detection through stepController; the other
     * connection events are ignored here.
     */
    private ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void onAutoResume() {
        }

        @Override
        public void onAutoStart() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onAdapterNotDetected() {
        }

        @Override
        public void onStatus() {
        }

        @Override
        public void onAutoStop() {
        }

        @Override
        public void onNewWorkout() {
        }

        @Override
        public void onSample(DeviceMessage message) {
        }

        @Override
        public void onHalt() {
            stepController.detectionFinished();
        }

        @Override
        public void onUnpause() {
            stepController.detectionFinished();
        }

        @Override
        public void onFeatureValue(Trainer.Feature feature, float f) {
        }

        @Override
        public void onDependencyMissing(String name, String value) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_advanced_pafers_ble_list, container, false);

        state = SelectionState.MANUAL_SELECTION;
        // getArguments() must be non-null here; a missing key gives null, which is passed to
        // RowingEquipment2 as it is.
        this.connectionParameters = getArguments().getString("connectionParameters", null);

        equipmentTypeList = (ListView) view.findViewById(R.id.equipment_type_list);
        adapter = new EquipmentTypeAdapter(activity);
        equipmentTypeList.setAdapter(adapter);
        equipmentTypeList.setItemsCanFocus(false);
        updateListHeight();

        equipmentTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                selectedPosition = position;

                // Rows are matched by each model's index, not its ordinal. With no match no next
                // step is set; with several matches each calls setNextStep in turn, so the last
                // one wins.
                for (BaseBleEquipment.EquipmentModel current : BaseBleEquipment.EquipmentModel.values()) {
                    if (current.index == position) {
                        stepController.setNextStep(current.code);
                    }
                }

                // Rebinds the rows so the radio buttons show the new choice, and measures the
                // height again.
                updateListHeight();
            }
        });

        try {
            connection = new RowingEquipment2(activity, connectionParameters);
            connection.setListener(connectionListener);
            connection.clearFirstRun();

            h = new Handler();
            // connection.onStart runs 5000 ms (5 seconds) later through h; onDetach removes it if
            // it has not run by then.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connection.onStart();
                }
            }, 5000);

        } catch (Exception e) {
            // Only failures while building or configuring the connection reach this catch; an
            // exception inside the delayed onStart is thrown later, outside this try.
            stepController.detectionFinished();
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (h != null) {
            // A null token removes every pending callback and message on h, which here is the
            // delayed onStart.
            h.removeCallbacksAndMessages(null);
        }

        if (connection != null) {
            connection.resume();
        }
    }

    /**
     * Makes the list exactly as tall as its content: each row is inflated fresh, measured with
     * unspecified size (0, 0) and its height added, then one divider per gap between rows. For
     * example, four rows of 120 px with 2 px dividers give 480 + 3 × 2 = 486 px.
     */
    private void updateListHeight() {
        // Notifying first makes the ListView rebind its rows, which refreshes the radio buttons.
        adapter.notifyDataSetChanged();

        ListAdapter listAdapter = equipmentTypeList.getAdapter();
        int totalHeight = 0;
        View item;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            item = listAdapter.getView(i, null, equipmentTypeList);
            item.measure(0, 0);
            totalHeight += item.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = equipmentTypeList.getLayoutParams();
        int listDividerHeight = equipmentTypeList.getDividerHeight() * (listAdapter.getCount() - 1);
        params.height = totalHeight + listDividerHeight;
        equipmentTypeList.setLayoutParams(params);
    }

    final class EquipmentTypeAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public EquipmentTypeAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return BaseBleEquipment.EquipmentModel.values().length;
        }

        @Override
        public Object getItem(int position) {
            // Items are just their positions; getView looks up the model by index.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            // Reuses a recycled row when one is passed in, otherwise inflates a new one.
            if (convertView == null) {
                view = inflater.inflate(R.layout.equipment_type_manual_selection_row, parent, false);
            } else {
                view = convertView;
            }

            for (BaseBleEquipment.EquipmentModel current : BaseBleEquipment.EquipmentModel.values()) {
                if (current.index == position) {
                    TextView name = (TextView) view.findViewById(R.id.name);
                    TextView uniqueId = (TextView) view.findViewById(R.id.uniqueId);
                    ImageView networkTypeImage = (ImageView) view.findViewById(R.id.networkType);

                    // Only the four listed types set the name; any other type leaves the text as
                    // it was in the row.
                    switch (current.type) {
                        case TYPE_BIKE:
                            name.setText(getString(R.string.equipmentTypeBike));
                            break;
                        case TYPE_ELLIPTICAL:
                            name.setText(getString(R.string.equipmentTypeElliptical));
                            break;
                        case TYPE_TREADMILL:
                            name.setText(getString(R.string.equipmentTypeTreadmill));
                            break;
                        case TYPE_ROWING_MACHINE:
                            name.setText(getString(R.string.equipmentTypeRowingMachine));
                            break;
                    }

                    uniqueId.setText("With " + current.label);
                    networkTypeImage.setImageResource(current.iconRes);

                    // Once a selection exists, only the row at selectedPosition is checked and
                    // every other bound row is unchecked.
                    if (selectedPosition != -1) {
                        RadioButton choice = (RadioButton) view.findViewById(R.id.choice);
                        if (selectedPosition == position) {
                            choice.setChecked(true);
                        } else {
                            choice.setChecked(false);
                        }
                    }

                    break;
                }
            }

            return view;
        }

    }
}
