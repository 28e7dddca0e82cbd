/*
 * Detects a footpod sensor and lets the user pick its type and calibrate it. At view creation a
 * BleSensorBase is built from the "connectionParameters" argument, given a listener, and started
 * after clearFirstRun(). When the listener's onUnpause fires, detection is reported finished: if
 * isConnected2() is true a list of FootpodType rows appears, otherwise a single result is shown
 * and next step 22 is chosen. Picking a row sets the next step to that type's stringRes.
 * onClickNext then branches on its argument: 23 runs a two-dialog calibration, 24 finishes with a
 * cadence sensor, and anything else simply finishes.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

@SuppressWarnings("deprecation")
public class FootpodCalibrationFragment extends BaseFragment {

	private static final String TAG = FootpodCalibrationFragment.class.getSimpleName();

	private String connectionParams;

	private BleSensorBase footpodConnector = null;

	private RelativeLayout equipmentOneResult;

	private LinearLayout equipmentManyResults;

	private ListView equipmentTypeList;

	private EquipmentAdapter equipmentAdapter;

	/**
	 * -1 means no row is picked yet; while it holds, getView leaves every radio button as
	 * inflated.
	 */
	private int selectedIndex = -1;

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate(R.layout.fragment_advanced_footpod, container, false);

		state = SelectionState.FOOTPOD;
		connectionParams = getArguments().getString( "connectionParameters", null );

		equipmentOneResult = (RelativeLayout) view.findViewById( R.id.equipment_one_result );
		equipmentManyResults = (LinearLayout) view.findViewById( R.id.equipment_many_results );
		equipmentTypeList = (ListView) view.findViewById( R.id.equipment_type_list );

		equipmentAdapter = new EquipmentAdapter( activity );
		equipmentTypeList.setAdapter( equipmentAdapter );
		equipmentTypeList.setItemsCanFocus( false );

		// Sizes the list to the summed height of all its rows before any selection exists.
		fitListHeight();

		equipmentTypeList.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				selectedIndex = position;
				// The clicked position is matched against each type's typeCode. If none matches,
				// the next step is unchanged; if several match, the last one wins.
				for( FootpodConnection.FootpodType footpodType : FootpodConnection.FootpodType.values() ) {
					if( footpodType.typeCode == position ) {
						stepController.setNextStep( footpodType.stringRes );
					}
				}
				// Refitting also calls notifyDataSetChanged, which redraws the rows so only the
				// picked radio button stays checked.
				fitListHeight();
			}
		});

		// The application context is passed so the connector does not hold onto the activity.
		footpodConnector = new BleSensorBase( activity.getApplicationContext(), connectionParams );

		footpodConnector.setListener( footpodListener );
		// clearFirstRun() is called before onStart() so that starting the connector follows the
		// listener registered above.
		footpodConnector.clearFirstRun();
		footpodConnector.onStart();

		return view;
	}

	@Override
	public void onDetach() {
		// On detach the connector's resume() is called after the base class has detached.
		super.onDetach();
		if ( footpodConnector != null ) {
			footpodConnector.resume();
		}
	}
	
	@Override
	public void onClickNext( int nextWheelSize ) {
		// With 23, the step ends only through the dialogs. Pressing OK in both completes it
		// successfully, while cancel or back in either ends it with false.
		if ( nextWheelSize == 23 ) {
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					new AlertDialog.Builder( activity )
					.setTitle( getString( R.string.advanced_profile_footpod_calibration ) )
					.setIcon( R.drawable.shoe_down )
					.setMessage( getString( R.string.advanced_profile_footpod_calibration_shoe_down ) )
					.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int whichButton ) {
							// The zero command is sent when the first dialog is confirmed, before
							// the second dialog asks for the next shoe position.
							footpodConnector.sendData( FootpodConnection.COMMAND_ZERO );
							new AlertDialog.Builder( activity )
							.setTitle( getString( R.string.advanced_profile_footpod_calibration ) )
							.setIcon( R.drawable.shoe_up )
							.setMessage( getString( R.string.advanced_profile_footpod_calibration_shoe_up ) )
							.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick( DialogInterface dialog, int whichButton ) {
									// The reset command goes out before the step is reported
									// finished.
									footpodConnector.sendData( FootpodConnection.COMMAND_RESET );
									stepController.finishStep( true );
								}
							})
							.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									stepController.finishStep( false );
								}
							})
							.setOnCancelListener( new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel( DialogInterface dialog ) {
									stepController.finishStep( false );
								}
							})
							.show();
						}
					})
					.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							stepController.finishStep( false );
						}
					})
					.setOnCancelListener( new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel( DialogInterface dialog ) {
							stepController.finishStep( false );
						}
					})
					.show();
				}
			});
		} else if ( nextWheelSize == 24 ) {
			stepController.finishStepWithSensor( true, EquipmentLoader.SensorKind.CADENCE );
		} else {
			stepController.finishStep( true );
		}
	}

	private ConnectionListener footpodListener = new ConnectionListener() {

		@Override
		public void onUnpause() {
			// Detection is reported finished before the result views change; the view switch is
			// posted to the UI thread.
			stepController.detectionFinished();
			activity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					// A true isConnected2() shows the type list for manual choice. Otherwise the
					// single-result view appears and step 22 is chosen at once.
					if( footpodConnector.isConnected2() ) {
						equipmentManyResults.setVisibility( View.VISIBLE );
					} else {
						equipmentOneResult.setVisibility( View.VISIBLE );
						stepController.setNextStep( 22 );
					}
				}
			});
		}

		@Override
		public void onHalt() {
			// A halt reports detection failure together with this fragment's FOOTPOD state.
			stepController.detectionFailed( state );
		}

		@Override
		public void onAdapterNotDetected() {
		}

		@Override
		public void onPause() {
		}

		@Override
		public void onStatus() {
		}

		@Override
		public void onAutoStop() {
		}

		@Override
		public void onAutoResume() {
		}

		@Override
		public void onSample( DeviceMessage message ) {
		}

		@Override
		public void onAutoStart() {
		}

		@Override
		public void onNewWorkout() {
		}

		@Override
		public void onDependencyMissing( String message, String from ) {
		}

		@Override
		public void onFeatureValue( Trainer.Feature feature, float value ) {
		}
	};

	/**
	 * Gives the list a fixed height so all of its rows show.
	 */
	private void fitListHeight() {

		// notifyDataSetChanged comes first so the measured rows reflect the current selection.
		equipmentAdapter.notifyDataSetChanged();

		ListAdapter listAdapter = equipmentTypeList.getAdapter();
		int totalHeight = 0;

		for (int i = 0; i < listAdapter.getCount(); i++) {
			// Passing null for convertView inflates a fresh row for each measurement. measure(0,
			// 0) is an unspecified measure spec in both dimensions, so the row reports its natural
			// height.
			View listItem = listAdapter.getView(i, null, equipmentTypeList);
			listItem.measure(0, 0);
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams parameters = equipmentTypeList.getLayoutParams();
		// Dividers sit between rows, so there are count minus 1 of them. For example, 3 rows of 60
		// px with 2 px dividers give 180 + 4 = 184 px.
		parameters.height = totalHeight + (equipmentTypeList.getDividerHeight() * (listAdapter.getCount() - 1));
		equipmentTypeList.setLayoutParams(parameters);
	}

	/**
	 *	Adapter for the equipment type list
	 */
	final class EquipmentAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public EquipmentAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One row per FootpodType constant; positions 0 to length-1 are matched to typeCode in
			// getView.
			return FootpodConnection.FootpodType.values().length;
		}

		@Override
		public Object getItem(int position) {
			// The item is the position itself, with no separate data object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			if (view == null) {
				view = inflater.inflate( R.layout.equipment_type_manual_selection_row, parent, false );
			}

			// Fills the row from the first type whose typeCode equals the position. If none
			// matches, the view is returned unchanged.
			for( FootpodConnection.FootpodType equipmentType : FootpodConnection.FootpodType.values() ) {

				if( equipmentType.typeCode == position ) {

					TextView equipmentName = (TextView) view.findViewById( R.id.name );
					TextView uniqueId = (TextView) view.findViewById( R.id.uniqueId );
					ImageView equipmentTypeIcon = (ImageView) view.findViewById( R.id.networkType );

					// Only bike and treadmill types set a name; any other sensor type leaves the
					// name text as the row already had it.
					switch( equipmentType.sensorType ) {
					case TYPE_BIKE:
						equipmentName.setText( getString( R.string.equipmentTypeBike ) );
						break;
					case TYPE_TREADMILL:
						equipmentName.setText( getString( R.string.equipmentTypeTreadmill ) );
						break;
					default:
						break;
					}
					// The second line shows the advanced_detection_with string formatted with the
					// type's label.
					uniqueId.setText( getString( R.string.advanced_detection_with, equipmentType.label ) );
					equipmentTypeIcon.setImageResource( equipmentType.equipmentIcon );

					// Once something is picked, exactly the row at selectedIndex is checked and
					// every other row is unchecked, including recycled views.
					if ( selectedIndex != -1 ) {
						RadioButton button = (RadioButton) view.findViewById( R.id.choice );
						if ( selectedIndex == position) {
							button.setChecked( true );
						} else {
							button.setChecked( false );
						}
					}

					break;
				}
			}

			return view;
		}
	}
}
