/*
 * Shows one selectable row per device model, each with a type name, a detection label and an icon.
 * Tapping a row stores its position, passes every matching model's sortKey to stepController, and
 * redraws the list so the radio buttons follow the choice. The list height is recomputed to fit
 * all rows. While the fragment is shown, a RawDataEquipment opened with the connectionParameters
 * argument runs with a listener that reacts only to pause and unpause. On detach, that equipment's
 * connection is released and the equipment is resumed.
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

public class EquipmentSelectionFragment extends BaseFragment {
    private static final String TAG = EquipmentSelectionFragment.class.getSimpleName();
    private String connectionParameters;
    private EquipmentTypeAdapter typeAdapter;
    private ListView equipmentList;
    private BaseEquipment equipment = null;
    /**
     * -1 means no row has been tapped; until that changes, getView leaves the radio buttons as
     * they are.
     */
    private int selectedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	state = SelectionState.INITIAL;
        View rootView = inflater.inflate(R.layout.fragment_advanced_kettler, container, false);
	Bundle arguments = getArguments();

        // getArguments is dereferenced without a check, so the fragment needs an arguments bundle;
        // a missing key yields null.
        connectionParameters = arguments.getString("connectionParameters", null);

        equipmentList = (ListView) rootView.findViewById(R.id.equipment_type_list);

        typeAdapter = new EquipmentTypeAdapter(context);
        equipmentList.setAdapter(typeAdapter);
        equipmentList.setItemsCanFocus(false);

        // Sizing runs after setAdapter because it measures rows through the list's adapter.
        updateListHeight();

        equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    @Override
	    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position is stored before the refresh below, so getView sees the new choice.
		selectedPosition = position;
		// Every model whose index equals the position calls setNextStep, so if several match, the
		// last one's sortKey is the final call; if none match, no step is set.
		for (KettlerDevice.Model model : KettlerDevice.Model.values()) {
			if (model.index == position) {
				stepController.setNextStep(model.sortKey);
			}
		}

		updateListHeight();
	    }
	});

        // The connection parameters serve as the equipment's unique id; the listener is attached
        // before onStart so start-up callbacks reach it.
        equipment = new RawDataEquipment(connectionParameters);
        equipment.setListener(listener);
        equipment.clearFirstRun();
        equipment.onStart();

	return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // equipment exists only after onCreateView, hence the null check.
        if (equipment != null) {
            equipment.releaseConnection();
            equipment.resume();
        }
    }

    /**
     * Only the pause and unpause callbacks do anything; every other event is ignored.
     */
    final private ConnectionListener listener = new ConnectionListener() {
        @Override
        public final void onPause() {
            stepController.showProgress();
        }

        @Override
        public final void onUnpause() {
            // The equipment is resumed before stepController is told that detection is finished.
            equipment.resume();
            stepController.detectionFinished();
        }

        @Override
        public final void onHalt() {
        }

        @Override
        public final void onAdapterNotDetected() {
        }

        @Override
        public final void onAutoStart() {
        }

        @Override
        public final void onAutoStop() {
        }

        @Override
        public final void onAutoResume() {
        }

        @Override
        public final void onSample(final DeviceMessage message) {
        }

        @Override
        public final void onStatus() {
        }

        @Override
        public final void onNewWorkout() {
        }

        @Override
        public final void onDependencyMissing(final String key, final String value) {
        }

        @Override
        public final void onFeatureValue(final Trainer.Feature feature, final float value) {
        }
    };

    /**
     * Each row is measured unconstrained, since measure(0, 0) passes UNSPECIFIED specs, and the
     * dividers between rows are added. Four 60px rows with 2px dividers give 240 + 3 × 2 = 246.
     */
    private void updateListHeight() {
        // The data set is refreshed first, so the measured rows reflect the current selection.
        typeAdapter.notifyDataSetChanged();
        ListAdapter adapter = equipmentList.getAdapter();
	int height = 0;

	for (int i = 0; i < adapter.getCount(); i++) {
	    // A null convertView forces a fresh row for each measurement instead of a recycled one.
	    View listItem = adapter.getView(i, null, equipmentList);
	    listItem.measure(0, 0);
	    height += listItem.getMeasuredHeight();
	}

	ViewGroup.LayoutParams params = equipmentList.getLayoutParams();
	params.height = height + (equipmentList.getDividerHeight() * (adapter.getCount() - 1));

	equipmentList.setLayoutParams(params);
    }

    final class EquipmentTypeAdapter extends BaseAdapter {
	private LayoutInflater inflater;

	public EquipmentTypeAdapter(final Context context) {
	    this.inflater = LayoutInflater.from(context);
	}

	@Override
	public final int getCount() {
		return KettlerDevice.Model.values().length;
	}

	@Override
	public final Object getItem(final int index) {
	    // Item and id are both just the position, which is matched against model.index in getView.
	    return index;
	}

	@Override
	public final long getItemId(final int index) {
	    return index;
	}

	@Override
	public final View getView(final int index, final View convertView, final ViewGroup parent) {
	    View v = convertView;

	    // A recycled view is reused when offered; otherwise a new row is inflated.
	    if (v == null) {
		v = inflater.inflate(R.layout.equipment_type_manual_selection_row, parent, false);
	    }
	    
		// Only the first model whose index matches fills the row; a row with no match keeps
		// whatever content the view already had.
		for (final KettlerDevice.Model model : KettlerDevice.Model.values()) {
			if (model.index == index) {
			    new StringBuilder("equipment is ").append(model.sortKey);
			    final TextView name = (TextView)v.findViewById(R.id.name);
			    final TextView uniqueId = (TextView)v.findViewById(R.id.uniqueId);
			    final ImageView networkType = (ImageView)v.findViewById(R.id.networkType);
		    
				// Device types other than these four leave the name text unchanged.
				switch (model.deviceType) {
					case TYPE_BIKE: {
						name.setText(getString(R.string.equipmentTypeBike));
						break;
					}
				    case TYPE_ELLIPTICAL: {
						name.setText(getString(R.string.equipmentTypeElliptical));
						break;
					}

				    case TYPE_TREADMILL: {
						name.setText(getString(R.string.equipmentTypeTreadmill));
						break;
					}
				    case TYPE_ROWING_MACHINE: {
						name.setText(getString(R.string.equipmentTypeRowingMachine));
						break;
					}
				    default:
						break;
				}
		    
				// The label is a formatted string resource filled with the model's displayName.
				uniqueId.setText(getString(R.string.advanced_detection_with, model.displayName));
				networkType.setImageResource(model.imageResource);
		    
				if (selectedPosition != -1) {
					final RadioButton button = (RadioButton)v.findViewById(R.id.choice);
					if (selectedPosition == index) {
						button.setChecked(true);
					} else {
						button.setChecked(false);
					}
				}
				// The loop stops at the first matching model.
				break;
			    }
		}

	    return v;
	}
    }
}
