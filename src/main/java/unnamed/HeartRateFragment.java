/*
 * Shows one selectable row per RunningType and starts a TrainerBikeImpl with the connection
 * parameters from the arguments once its view is created. The listener reports success to
 * stepController when the device unpauses and failure when it halts, ignoring every other
 * callback. Tapping a row stores its position, hands the matching protocolCode to stepController
 * and redraws the list, which is sized to show every row. Detaching disconnects and resumes the
 * device.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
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

public class HeartRateFragment extends BaseFragment {
    private static final String TAG = HeartRateFragment.class.getSimpleName();
    private String connectionParameters;
    private EquipmentAdapter adapter;
    private ListView equipmentList;
    private TrainerBase device = null;
    private int selectedType = -1;
    /**
     * Only onUnpause and onHalt act; onHalt resumes the device before reporting failure with the
     * current state.
     */
    private ConnectionListener listener = new ConnectionListener() {
        @Override
        public final void onUnpause() {
            stepController.detectionFinished();
        }

        @Override
        public final void onHalt() {
            device.resume();
            stepController.detectionFailed(state);
        }

        @Override
        public final void onPause() {

        }

        @Override
        public final void onAutoResume() {

        }

        @Override
        public final void onNewWorkout() {

        }

        @Override
        public final void onAdapterNotDetected() {

        }

        @Override
        public final void onStatus() {

        }

        @Override
        public final void onSample(final DeviceMessage message) {
        }

        @Override
        public final void onAutoStart() {

        }

        @Override
        public final void onAutoStop() {

        }

        @Override
        public final void onDependencyMissing(final String key, final String value) {
        }

        @Override
        public final void onFeatureValue(final Trainer.Feature feature, final float value) {

        }
    };

    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.state = SelectionState.ADVANCED_ICONSOLE;
        final View inflate = layoutInflater.inflate(R.layout.fragment_advanced_iconsole, viewGroup, false);
        // getArguments must not be null; a missing key leaves the parameters null.
        this.connectionParameters = this.getArguments().getString("connectionParameters", null);
        this.equipmentList = (ListView) inflate.findViewById(R.id.equipment_type_list);
        this.adapter = new EquipmentAdapter(this.context);
        this.equipmentList.setAdapter(this.adapter);
        this.equipmentList.setItemsCanFocus(false);
        this.updateListHeight();
        this.equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position parameter shadows the field of the same name, so the field is assigned
            // through HeartRateFragment.this.
            public final void onItemClick(final AdapterView<?> adapterView, final View view, final int selectedType, final long n) {
                HeartRateFragment.this.selectedType = selectedType;
                // Rows are matched to types by id, so a position without a matching id passes
                // nothing on.
                for (final ByteParser.RunningType runningType : ByteParser.RunningType.values()) {
                    if (runningType.id == selectedType) {
                        stepController.setNextStep(runningType.protocolCode);
                    }
                }
                // Redraws the list so the radio buttons show the new choice.
                HeartRateFragment.this.updateListHeight();
            }
        });
        this.device = new TrainerBikeImpl(this.connectionParameters);
        // The listener is attached before onStart, so detection callbacks reach it.
        this.device.setListener(this.listener);
        this.device.clearFirstRun();
        this.device.onStart();
        return inflate;
    }

    public void onDetach() {
        super.onDetach();
        if (this.device != null) {
            this.device.disconnect();
            this.device.resume();
        }
    }

    // Sizes the list so that all rows are shown without scrolling.
    private void updateListHeight() {
        this.adapter.notifyDataSetChanged();
        final ListAdapter adapter = this.equipmentList.getAdapter();
        int n = 0;
        for (int i = 0; i < adapter.getCount(); ++i) {
            final View view = adapter.getView(i, null, this.equipmentList);
            // measure(0, 0) passes unspecified specs for both sides, which gives each row its
            // natural height.
            view.measure(0, 0);
            n += view.getMeasuredHeight();
        }
        final ViewGroup.LayoutParams layoutParams = this.equipmentList.getLayoutParams();
        // Adds one divider between each pair of rows: four 60-pixel rows with 2-pixel dividers
        // give 240 + 3 × 2 = 246.
        layoutParams.height = this.equipmentList.getDividerHeight() * (adapter.getCount() - 1) + n;
        this.equipmentList.setLayoutParams(layoutParams);
    }

    final class EquipmentAdapter extends BaseAdapter
    {
        private LayoutInflater inflater;

        public EquipmentAdapter(final Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            // One row per RunningType entry.
            return ByteParser.RunningType.values().length;
        }

        public final Object getItem(final int n) {
            return n;
        }

        public final long getItemId(final int n) {
            return n;
        }

        public final View getView(final int n, View row, final ViewGroup viewGroup) {
            // A recycled row is reused, and only a missing one is inflated.
            if (row == null) {
                row = this.inflater.inflate(R.layout.equipment_type_manual_selection_row, viewGroup, false);
            }
            for (final ByteParser.RunningType runningType : ByteParser.RunningType.values()) {
                if (runningType.id == n) {
                    final TextView textView = (TextView)row.findViewById(R.id.name);
                    final TextView textView2 = (TextView)row.findViewById(R.id.uniqueId);
                    final ImageView imageView = (ImageView) row.findViewById(R.id.networkType);
                    switch (runningType.deviceType) {
                        case TYPE_BIKE: {
                            textView.setText(HeartRateFragment.this.getString(R.string.equipmentTypeBike));
                            break;
                        }
                        case TYPE_ELLIPTICAL: {
                            textView.setText(HeartRateFragment.this.getString(R.string.equipmentTypeElliptical));
                            break;
                        }
                        case TYPE_TREADMILL: {
                            textView.setText(HeartRateFragment.this.getString(R.string.equipmentTypeTreadmill));
                            break;
                        }
                    }
                    textView2.setText(HeartRateFragment.this.getString(R.string.advanced_detection_with, runningType.displayName));
                    imageView.setImageResource(runningType.iconRes);
                    // Until a row is chosen, each radio button keeps whatever state the layout or
                    // a recycled row gave it; afterwards only the selected position is checked.
                    if (HeartRateFragment.this.selectedType != -1) {
                        final RadioButton radioButton = (RadioButton)row.findViewById(R.id.choice);
                        if (HeartRateFragment.this.selectedType == n) {
                            radioButton.setChecked(true);
                            break;
                        }
                        radioButton.setChecked(false);
                        break;
                    }
                    break;
                }
            }
            return row;
        }
    }
}
