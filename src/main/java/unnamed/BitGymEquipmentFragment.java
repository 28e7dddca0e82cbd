/*
 * Lists the models in Trainer.bitgymModels as a single-choice picker, with one row per array
 * position. Creating the view sets the state to BITGYM_SELECTION, calls listener.onReset and sizes
 * the list to show every row. Tapping a row records its position, sends that model's id through
 * listener.onDistanceChanged and redraws the rows so the radio buttons follow the choice. Each row
 * shows the model's type name, a "with" line naming the BitGym protocol for ids 31 to 34, and an
 * icon chosen by equipment type.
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

public class BitGymEquipmentFragment extends BaseFragment {
    private ListView equipmentList;
    private BitGymEquipmentAdapter adapter;
    /**
     * Stays -1 until a row is tapped; getView touches the radio buttons only after that.
     */
    private int selectedType = -1;

    public BitGymEquipmentFragment() {
        // empty constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // The state is already BITGYM_SELECTION by the time onReset is called below.
        state = SelectionState.BITGYM_SELECTION;
        View view = inflater.inflate(BitGymR.layout.fragment_advanced_bitgym, container, false);

        // The list we will be populating.
        equipmentList = (ListView) view.findViewById(BitGymR.id.equipment_type_list);
        adapter = new BitGymEquipmentAdapter(context);
        equipmentList.setAdapter(adapter);
        equipmentList.setItemsCanFocus(false);
        equipmentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedType = position;
                // Walks the array to match the tapped position, so an id is reported only for an
                // in-range position.
                for(int i = 0; i < Trainer.bitgymModels.length; i++) {
                    if (i == position) {
                        // Reports the model's id rather than a name.
                        listener.onDistanceChanged(Trainer.bitgymModels[i].id);
                    }
                }
                updateListHeight();
            }
        });

        // Runs after the click listener is set and before the list is sized; listener must already
        // be non-null here.
        listener.onReset();
        updateListHeight();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Refreshes the list and sizes it to fit all of its rows.
     */
    private void updateListHeight() {
        adapter.notifyDataSetChanged();
        ListAdapter listAdapter = equipmentList.getAdapter();
        int totalHeight = 0;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            View listItem = listAdapter.getView(i, null, equipmentList);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = equipmentList.getLayoutParams();
        // Row heights plus one divider per gap: 4 rows of 80 px with 1 px dividers give 320 + 3 =
        // 323 px.
        params.height = totalHeight + (equipmentList.getDividerHeight() * (listAdapter.getCount() - 1));
        equipmentList.setLayoutParams(params);
    }

    /**
     * Each item and id is the position itself; the row content comes from Trainer.bitgymModels at
     * that index.
     */
    final class BitGymEquipmentAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public BitGymEquipmentAdapter(Context context) {
            super();
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return Trainer.bitgymModels.length;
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
            // Recycled rows are reused, so the name, text and icon are set again on every call.
            if (convertView == null) {
                convertView = inflater.inflate(BitGymR.layout.equipment_type_manual_selection_row, parent, false);
            }

            for (int i = 0; i < Trainer.bitgymModels.length; i++) {
                if (i != position) {
                    continue;
                }

                TextView name = (TextView) convertView.findViewById(BitGymR.id.name);
                TextView uniqueId = (TextView) convertView.findViewById(BitGymR.id.uniqueId);
                ImageView networkType = (ImageView) convertView.findViewById(BitGymR.id.networkType);

                name.setText(getString(Trainer.bitgymModels[i].getTypeId()));
                String protocol = "";
                // Ids outside 31 to 34 leave protocol empty, and the line is still formatted with
                // it.
                switch (Trainer.bitgymModels[i].id)  {
                    case 31:
                        protocol = "BitGym Bike";
                        break;

                    case 32:
                        protocol = "BitGym Elliptical";
                        break;

                    case 33:
                        protocol = "BitGym Treadmill";
                        break;

                    case 34:
                        protocol = "BitGym Rowing Machine";
                        break;

                    default:
                        break;
                }
                uniqueId.setText(getString(BitGymR.string.advanced_detection_with, protocol));

                Trainer.EquipmentModel e = Trainer.bitgymModels[i];
                int icon;
                // Any type without its own icon falls back to the bike icon.
                switch(e.equipmentType) {
                    case TYPE_BIKE: icon = AppResources.DrawableIds.equipment_bike;
                        break;
                    case TYPE_ELLIPTICAL: icon = AppResources.DrawableIds.equipment_elliptical;
                        break;
                    case TYPE_TREADMILL: icon = AppResources.DrawableIds.equipment_treadmill;
                        break;
                    case TYPE_ROWING_MACHINE: icon = AppResources.DrawableIds.equipment_rowing_machine;
                        break;
                    default:
                        icon = AppResources.DrawableIds.equipment_bike;
                        break;
                }

                networkType.setImageResource(icon);

                // Once a row is chosen, every row is set, and only the row at selectedType is
                // checked.
                if (selectedType != -1) {
                    RadioButton radio = (RadioButton) convertView.findViewById(BitGymR.id.choice);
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
