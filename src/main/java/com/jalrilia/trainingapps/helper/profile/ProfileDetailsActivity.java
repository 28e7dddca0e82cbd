/*
 * Loads one training profile and its linked equipment from the database and lets the user rename
 * it, review and remove additional heart-rate, cadence and power sensors, and adjust wheel
 * circumference, bike type, simulation engine, bike weight and stride effort where the primary
 * equipment's model supports them. onCreate reads the profile id from the intent extras and splits
 * the equipment into one primary entry and the rest. It then shows only the setting panels that
 * the matching Trainer.EquipmentModel and the app configuration allow. Each panel that is built
 * leaves its layout field non-null, and onPause uses those fields to decide which values to write
 * back, so saving happens on every pause rather than only on the save button. refreshSensors
 * rebuilds three fixed sensor rows from the database and runs again after a sensor is unlinked,
 * while the inner adapters read the activity's lists directly.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DatabaseManager;
import unnamed.Equipment;
import unnamed.EquipmentDao;
import unnamed.Profile;
import unnamed.ProfileDao;
import unnamed.Trainer;
import unnamed.TrainingSession2;
import unnamed.WheelCircumference;
import unnamed.WheelCircumferenceLoader;

/**
 * Shows and edits the details of a training profile: primary equipment,
 * additional sensors and simulation settings.
 */
public class ProfileDetailsActivity extends Activity {
    private static final String TAG = ProfileDetailsActivity.class.getSimpleName();

    /**
     * Process-wide singleton taken once at construction; its tilesUrl and pendingUpdate values
     * later decide which setting panels onCreate shows.
     */
    private AppConfig appConfig = AppConfig.getInstance();
    private TrainingSession2 trainingSession = TrainingSession2.getInstance();

    // views
    private TextView primaryManufacturerLabel;
    private TextView primaryManufacturer;
    private TextView primaryModelLabel;
    private TextView primaryModel;
    private EditText profileName;

    private ShowcaseView showcaseView;

    private DatabaseManager databaseManager;
    private EquipmentDao   equipmentDao;
    private ProfileDao     profileDao;
    /**
     * Stays -1 until onCreate reads the ProfileId extra; the profile and equipment queries, the
     * add-sensor intent and the calibration intent all use this value.
     */
    private long           profileId = -1;
    /** Profile entry retrieved from database */
    private Profile        profile;
    /** Primary equipment */
    private Equipment primaryEquipment;
    /** Additional equipment */
    private List<Equipment> additionalEquipment;
    private ProfileAdapter profileAdapter;

    private AdditionalSensorAdapter additionalSensorAdapter;

    // Wheel circumference
    private LinearLayout wheelCircumferenceLayout;
    private TextView wheelCircumferenceText;
    private Spinner wheelCircumferenceSpinner;
    private WheelCircumferenceLoader wheelCircumferenceLoader;
    private List<WheelCircumference> wheelCircumferences;
    private WheelCircumferenceAdapter wheelCircumferenceAdapter;

    private LinearLayout strideEffortLayout;
    /**
     * Holds the value that onPause saves. 21 is only the starting value and is replaced by the
     * profile's stored coefficient when the stride effort panel is shown. The seek bar runs one
     * below it, so a coefficient of 21 sits at progress 20.
     */
    private int strideEffortCoefficient = 21;
    private SeekBar strideEffortSeekBar;
    private TextView strideEffortValue;

    private LinearLayout bikeTypeLayout;
    private BikeTypeAdapter bikeTypeAdapter;
    private Spinner bikeTypeSpinner;

    private LinearLayout simulationEngineLayout;
    private Switch simulationEngineSwitch;
    private Button saveButton;

    private LinearLayout bikeWeightLayout;
    private TextView bikeWeightText;
    private SeekBar bikeWeightSeekBar;

    /**
     * Rebuilt by refreshSensors as exactly three rows in the order heart rate, cadence, power;
     * AdditionalSensorAdapter reads it by position.
     */
    private List<SensorEntry> sensorEntries = new ArrayList<SensorEntry>();

    /**
     * Set in onCreate while the equipment model is matched and read in onCreateOptionsMenu to
     * reveal the calibration item, so it has to be decided before the menu is built.
     */
    private boolean calibrationAvailable;
    private MenuItem calibrationMenuItem;

    /** @see android.app.Activity#onCreate(android.os.Bundle) */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_details);

        // Main entry
        primaryManufacturerLabel = (TextView)findViewById(R.id.primaryEquipmentManufacturerLabel);
        primaryManufacturer = (TextView)findViewById(R.id.primaryEquipmentManufacturer);
        primaryModelLabel = (TextView)findViewById(R.id.primaryEquipmentModelLabel);
        primaryModel = (TextView)findViewById(R.id.primaryEquipmentModel);
        profileName = (EditText)findViewById(R.id.profileName);
        TextView primaryEquipmentName = (TextView)findViewById(R.id.primaryEquipmentName);

        // Open database and get profile entry
        databaseManager = new DatabaseManager(this);
        // The database is opened before the DAOs below are built from its database handle;
        // onResume opens it again and onDestroy closes the helper.
        databaseManager.open();

        equipmentDao = new EquipmentDao(databaseManager.database);
        profileDao = new ProfileDao(databaseManager.database);

        // Extract profile information
        Bundle bundle = getIntent().getExtras();
        // The caller has to pass a ProfileId extra; the rest of onCreate assumes that the profile
        // and its equipment exist.
        profileId = bundle.getLong("ProfileId");
        profile = profileDao.getProfile(profileId);
        List<Equipment> entries = equipmentDao.getEquipmentForProfile(profileId);

        // split retrieved entries
        additionalEquipment = new ArrayList<Equipment>();
        // Each linked entry goes into one of two buckets by its primary flag. If several are
        // flagged primary the last one wins, and the code below assumes that at least one is.
        for (int a = 0; a < entries.size(); a++) {
            Equipment tmpEquipment = entries.get(a);
            if (tmpEquipment.primary) {
                primaryEquipment = tmpEquipment;
            } else {
                additionalEquipment.add(tmpEquipment);
            }
        }

        profileAdapter = new ProfileAdapter(this);

        // Select default name
        String defaultName = "";
        // A stored non-empty name wins. Otherwise the name is built from the primary equipment and
        // the model, so equipment "Trainer A" with model "M1" gives "Trainer A - M1". append adds
        // the text after anything the field already holds.
        if (profile.name != null && !profile.name.equals("")) {
            defaultName = profile.name;
        } else {
            defaultName = String.format("%1$s - %2$s", primaryEquipment.name, profile.modelName);
        }
        profileName.append(defaultName);

        // MAKE DEFAULT
        if (bundle.getBoolean("ProfileSetDefault") && profileId > 0) {
            // Only when the caller asks for it and the id is positive is this profile stored under
            // currentProfileId in the default shared preferences; commit writes synchronously.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("currentProfileId", profileId);
            editor.commit();
        }

        primaryEquipmentName.setText(primaryEquipment.name);

        String manufacturerName = profile.manufacturerName;
        // Manufacturer and model are optional on the profile; when either is null its text view
        // keeps whatever the layout defines.
        if (manufacturerName != null) {
            primaryManufacturer.setText(manufacturerName);
        }

        String modelName = profile.modelName;
        if (modelName != null) {
            primaryModel.setText(modelName);
        }

        // action bar
        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Has to run after primaryEquipment is set, because refreshSensors checks whether it is a
        // power meter to choose the cadence placeholder text.
        refreshSensors();

        // add button
        Button addButton = (Button)findViewById(R.id.additionalSensorAdd);
        // Opens the additional sensor search for this profile with ProfileSecondary set, then
        // closes this screen; closing triggers onPause, which saves the current edits first.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent detectIntent = new Intent(ProfileDetailsActivity.this, ProfileFindAdditionalSensorActivity.class);
                detectIntent.putExtra("ProfileSecondary", true);
                detectIntent.putExtra("ProfileId", profileId);
                startActivityForResult(detectIntent, 0);
                finish();
            }
        });

        // These flags come only from the EquipmentModel whose jalriliaId matches the primary
        // equipment. With no match, they all stay false and calibration stays unavailable.
        boolean hasBikeType = false;
        boolean hasStrideEffort = false;
        boolean hasBikeWeight = false;
        // Linear search over all equipment models for the one whose id equals the primary
        // equipment's jalrilia id, stopping at the first match. Bike weight follows the model's
        // primary flag and bike type follows its equipment type, with KETTLER_ELLIPTICAL forced
        // on. Calibration is offered for generic models.
        Trainer.EquipmentModel[] models = Trainer.EquipmentModel.values();
        for (int i = 0, len = models.length; i < len; i++) {
            Trainer.EquipmentModel tmpModel = models[i];
            if (primaryEquipment.jalriliaEquipmentId == tmpModel.id) {
                hasBikeWeight = tmpModel.primary;
                hasBikeType = tmpModel.equipmentType == Trainer.EquipmentType.TYPE_BIKE;
                if (tmpModel == Trainer.EquipmentModel.KETTLER_ELLIPTICAL) {
                    hasBikeType = true;
                }
                if (tmpModel.generic) {
                    this.calibrationAvailable = true;
                }
                // Stride effort is tied to one specific jalrilia equipment id rather than to the
                // model's properties.
                hasStrideEffort = primaryEquipment.jalriliaEquipmentId == 33;
                break;
            }
        }

        // Save only closes the screen; the actual writes happen in onPause, which runs as the
        // activity finishes.
        saveButton = (Button)findViewById(R.id.btSaveProfile);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Wheel Circumference
        if ((hasBikeType && appConfig.tilesUrl.equals("trainer")) || (hasBikeType && appConfig.tilesUrl.equals("btwinTraining"))) {
            // Shown only for bike-type equipment and when tilesUrl names one of two
            // configurations. The text field starts with the stored circumference, and onPause
            // parses and saves that text, not the spinner position.
            wheelCircumferenceLayout = (LinearLayout)findViewById(R.id.layoutWheelCircumference);
            wheelCircumferenceLayout.setVisibility(View.VISIBLE);
            wheelCircumferenceText = (TextView)findViewById(R.id.wheelCircumference);
            wheelCircumferenceText.setText(String.valueOf(profile.wheelCircumference));

            wheelCircumferenceSpinner = (Spinner)findViewById(R.id.wheelCircumferenceSpinner);
            wheelCircumferenceLoader = new WheelCircumferenceLoader(getApplicationContext());
            wheelCircumferences = wheelCircumferenceLoader.loadWheelCircumferences();

            int currentWheelCircumferenceId = 0;

            // Adding custom wheel circumference in case model not available in the returned list
            for (WheelCircumference entry : wheelCircumferences) {
                // Finds the position of the first loaded entry whose circumference exactly equals
                // the stored one. When nothing matches the value stays 0, and the stored value is
                // then inserted at the front as a Custom entry with no ISO label, so the spinner's
                // default first position shows it.
                if (profile.wheelCircumference == entry.circumference) {
                    currentWheelCircumferenceId = wheelCircumferences.indexOf(entry);
                    break;
                }
            }
            if (currentWheelCircumferenceId == 0) {
                wheelCircumferences.add(0, new WheelCircumference(profile.wheelCircumference, "Custom", null));
            }

            // The adapter reads wheelCircumferences directly, so the Custom entry has to be
            // inserted before the adapter is attached.
            wheelCircumferenceAdapter = new WheelCircumferenceAdapter(this);
            wheelCircumferenceSpinner.setAdapter(wheelCircumferenceAdapter);

            // Configuring spinner selection and listener
            if (currentWheelCircumferenceId != 0) wheelCircumferenceSpinner.setSelection(currentWheelCircumferenceId);
            // Picking an entry copies its circumference into the text field and overwrites the
            // value shown there; onPause saves from that field.
            wheelCircumferenceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView adapterView, View view, int position, long id) {
                    wheelCircumferenceText.setText(String.valueOf(wheelCircumferences.get(position).circumference));
                }

                @Override
                public void onNothingSelected(AdapterView adapterView) {}
            });
        }

        // Bike type
        if (hasBikeType) {
            // Spinner positions equal BikeType ids: the adapter draws the type whose id matches
            // each position, and onPause saves the type whose id matches the selected position.
            // The selection here assumes that the profile's bike type id is a valid position.
            bikeTypeLayout = (LinearLayout)findViewById(R.id.layoutBikeType);
        	bikeTypeSpinner = (Spinner)findViewById(R.id.bikeType);

            bikeTypeAdapter = new BikeTypeAdapter(this);
            bikeTypeSpinner.setAdapter(bikeTypeAdapter);
            int bikeTypeId = profile.getBikeType().id;
            bikeTypeSpinner.setSelection(bikeTypeId);

            // Simulation engine
            simulationEngineLayout = (LinearLayout) findViewById(R.id.layoutSimulationEngine);
            simulationEngineSwitch = (Switch)findViewById(R.id.simulationEngine);

            // The bike type row is visible when the simulation engine is on. It is also visible
            // when the engine is off for primary jalrilia ids 0 and 11; otherwise it keeps its
            // layout visibility.
            if (profile.isSimulationEngineEnabled()) {
                simulationEngineSwitch.setChecked(true);
                bikeTypeLayout.setVisibility(View.VISIBLE);
            } else {
                if (primaryEquipment.jalriliaEquipmentId == 0
                        || primaryEquipment.jalriliaEquipmentId == 11) {
                    bikeTypeLayout.setVisibility(View.VISIBLE);
                }
            }

            // Applies the same rule when the switch is toggled. Turning the engine on shows the
            // bike type row, and turning it off hides it as INVISIBLE, which keeps its space. The
            // exception is ids 0 and 11, where the row stays as it is.
            simulationEngineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    if (isChecked) {
                        bikeTypeLayout.setVisibility(View.VISIBLE);
                    } else {
                        if (primaryEquipment.jalriliaEquipmentId == 0
                                || primaryEquipment.jalriliaEquipmentId == 11) {
                        } else {
                            bikeTypeLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }

        // Bike weight is the seek bar progress itself. The text view is looked up before the
        // listener and progress are set, because setting progress can call weightSeekListener,
        // which writes into bikeWeightText.
        if (hasBikeWeight) {
            bikeWeightLayout = (LinearLayout) findViewById(R.id.layoutBikeWeight);
            bikeWeightLayout.setVisibility(View.VISIBLE);
            bikeWeightText = (TextView) findViewById(R.id.bikeWeight);
            int bikeWeight = profile.bikeWeight;
            bikeWeightText.setText(FragmentPreferences.formatWeight(this, bikeWeight));
            bikeWeightSeekBar = (SeekBar) findViewById(R.id.bikeWeightSeekBar);
            bikeWeightSeekBar.setOnSeekBarChangeListener(weightSeekListener);
            bikeWeightSeekBar.setProgress(bikeWeight);
        }

        // With a pending update, every optional panel is hidden, and equipment without a bike type
        // has its simulation engine turned off both in memory and in the database. The layout
        // fields stay non-null, so onPause still saves their values, including the mountain bike
        // type selected here.
        if (appConfig.pendingUpdate) {
    		if (!hasBikeType) {
                profile.simulationEngineEnabled = false;
                profileDao.setSimulationEngineEnabled(profile, false);
    		}

    		if (wheelCircumferenceLayout != null) wheelCircumferenceLayout.setVisibility(View.GONE);
        	if (simulationEngineLayout != null) simulationEngineLayout.setVisibility(View.GONE);
        	if (bikeTypeLayout != null) {
            	bikeTypeSpinner.setSelection(Trainer.BikeType.MOUNTAIN_BIKE.id);
                bikeTypeLayout.setVisibility(View.GONE);
            }
        	if (bikeWeightLayout != null) bikeWeightLayout.setVisibility(View.GONE);
    	} else {
            // For primary jalrilia ids 14 and 15 the wheel circumference panel is hidden and the
            // simulation engine switch is greyed out, though onPause still saves the switch's
            // current state.
            if (primaryEquipment.jalriliaEquipmentId == 14
                || primaryEquipment.jalriliaEquipmentId == 15)
            {
                if (wheelCircumferenceLayout != null) wheelCircumferenceLayout.setVisibility(View.GONE);
                if (simulationEngineLayout != null) simulationEngineSwitch.setEnabled(false);
            }
        }

        // stride effort
        if (hasStrideEffort) {
            strideEffortLayout = (LinearLayout) findViewById(R.id.layoutStrideEffortCoefficient);
            strideEffortLayout.setVisibility(View.VISIBLE);
            strideEffortSeekBar = (SeekBar) findViewById(R.id.strideEffortCoefficient);
            strideEffortValue = (TextView) findViewById(R.id.strideEffortCoefficientValue);
            // The listener is attached before the stored value is applied, so the setProgress call
            // below also fills the value label. Progress i maps to coefficient i + 1, so progress
            // 0 gives 1.
            strideEffortSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    strideEffortCoefficient = i + 1;
                    strideEffortValue.setText(Integer.toString(strideEffortCoefficient));
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Loads the stored coefficient and shifts it down by one for the bar; a stored 21 sets
            // progress 20, which the listener turns back into 21.
            strideEffortCoefficient = profile.strideEffortCoefficient;
            strideEffortSeekBar.setProgress(strideEffortCoefficient - 1);
        }
    }

    /**
     * Created as part of the activity instance, so it already exists when onCreate attaches it.
     * The progress is the raw weight handed to FragmentPreferences.formatWeight. The listener is
     * only attached when the bike weight panel exists, so bikeWeightText is set whenever it runs.
     */
    SeekBar.OnSeekBarChangeListener weightSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            bikeWeightText.setText(FragmentPreferences.formatWeight(ProfileDetailsActivity.this, i));
        }
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        // Every pause writes the edited values back: the name always, and each setting only when
        // onCreate created its layout field. This runs however the screen is left, whether through
        // back, save, the up arrow or the add button.
        super.onPause();

        // Save current profile name
        String tmpProfileName = String.valueOf(profileName.getText());
        // An empty name is replaced by the primary equipment's name instead of being saved blank.
        if (tmpProfileName.equals("")) tmpProfileName = primaryEquipment.name;
        profileDao.renameProfile(this.profile, tmpProfileName);

        // Skipped when the field is empty. The text is parsed as a float and clamped to the range
        // 80 to 2500 before it is written to the profile row, so 3000 is stored as 2500 and 50 as
        // 80.
        if (wheelCircumferenceLayout != null && !wheelCircumferenceText.getText().toString().equals("")) {
            float tmpWheelCircumference = Float.parseFloat(wheelCircumferenceText.getText().toString());
            final int MIN_WHEEL_CIRCUMFERENCE = 80;
            if (tmpWheelCircumference < MIN_WHEEL_CIRCUMFERENCE) tmpWheelCircumference = MIN_WHEEL_CIRCUMFERENCE;
            final int MAX_WHEEL_CIRCUMFERENCE = 2500;
            if (tmpWheelCircumference > MAX_WHEEL_CIRCUMFERENCE) tmpWheelCircumference = MAX_WHEEL_CIRCUMFERENCE;
            ContentValues values = new ContentValues();
            values.put("pro_wheel_circumference", Float.valueOf(tmpWheelCircumference));
            this.profileDao.database.update("profile", values, "_id = " + this.profile.id, null);
        }

        // Looks up the BikeType whose id equals the spinner position and writes that id directly
        // to the profile row; if no type matches, nothing is written.
        if (bikeTypeLayout != null) {
            final Trainer.BikeType[] bikeTypes = Trainer.BikeType.values();
            for (final Trainer.BikeType entry : bikeTypes) {
                if (entry.id == bikeTypeSpinner.getSelectedItemPosition()) {
                    ContentValues values = new ContentValues();
                    values.put("pro_bike_type", Integer.valueOf(entry.id));
                    this.profileDao.database.update("profile", values, "_id = " + this.profile.id, null);
                    break;
                }
            }
        }

        // Saves the switch state through the DAO, even when the switch was disabled for ids 14 and
        // 15.
        if (simulationEngineLayout != null) {
            this.profileDao.setSimulationEngineEnabled(this.profile, simulationEngineSwitch.isChecked());
        }
        // Saves the coefficient held in the field, which the seek bar listener keeps at progress
        // plus one.
        if (strideEffortLayout != null) {
            ContentValues values = new ContentValues();
            values.put("pro_stride_effort_coefficient", Integer.valueOf(strideEffortCoefficient));
            this.profileDao.database.update("profile", values, "_id = " + this.profile.id, null);
        }

        // The seek bar progress is saved unchanged as the bike weight.
        if (bikeWeightLayout != null) {
            ContentValues values = new ContentValues();
            values.put("pro_bike_weight", Integer.valueOf(bikeWeightSeekBar.getProgress()));
            this.profileDao.database.update("profile", values, "_id = " + this.profile.id, null);
        }

        // Close showcase view if still active
        if (showcaseView != null && showcaseView.isShown()) {
            // A showcase overlay that is still on screen is hidden when the activity pauses.
            showcaseView.hide();
        }
        
        // The saved message appears on every pause, whether or not anything changed.
        Toast.makeText(this, R.string.profile_equipment_saved, Toast.LENGTH_LONG).show();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Opens the database again each time the activity comes to the foreground, including right
        // after onCreate, which has already opened it.
        databaseManager.open();
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Drops the DAOs and closes the database helper; by this point onPause has already written
        // the edits.
        equipmentDao = null;
        profileDao = null;
        databaseManager.dbHelper.close();
        databaseManager = null;
    }
    
    /** 
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	// Handles four menu actions and passes anything else to the superclass. Save and the up
    	// arrow both just finish, which leaves the writes to onPause.
    	boolean result = false;
    	
        if (item.getItemId() == R.id.help) {
            // Help shows the simulation engine explanation in a dialog whose close button only
            // dismisses it.
            new AlertDialog.Builder(this)
                .setTitle("Help")
                .setMessage(R.string.simulation_engine_help)
                .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                 })
                 .setIcon(android.R.drawable.ic_menu_help)
                 .show();
            
            result = true;
        }
        else if(item.getItemId() == R.id.save) {
        	finish();
        	result = true;
        } else if (item.getItemId() == R.id.calibration) {
            // Calibration opens the advanced detection screen for this profile with
            // CloseAfterSuccess set. Unlike the add button, it leaves this screen open underneath.
            Intent calibrationIntent = new Intent(this, EquipmentDetectionAdvanced.class);
            Bundle data = new Bundle();
            data.putLong("ProfileId", profileId);
            data.putBoolean("CloseAfterSuccess", true);
            calibrationIntent.putExtras(data);
            startActivityForResult(calibrationIntent, 1);
            result = true;
        }
        else if(item.getItemId() == android.R.id.home) {
        	finish();
        	result = true;
        } 
        else 
        {
        	result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    /**
     * This adapter populates the "Profile properties" list in the activity
     */
    final class ProfileAdapter extends BaseAdapter {
        /**
         * Rows show the name of each additional equipment entry from the list that onCreate split
         * off from the profile's equipment.
         */
        private LayoutInflater inflater;

        /**
         * Constructor
         * @param context appliaction context
         */
        public ProfileAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public final int getCount() {
            return additionalEquipment.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public final Object getItem(final int position) {
            // Items are identified by position only; getItem returns the position, not the
            // equipment.
            return position;
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public final long getItemId(final int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, View, ViewGroup)
         */
        public final View getView(final int position, View view, ViewGroup parent) {
            // A recycled row is reused, and only its name text is replaced.
            if (view == null) {
                view = this.inflater.inflate(R.layout.profile_details_activity_row, null);
            }

            // Name
            TextView textNameView = (TextView)view.findViewById(R.id.name);
            textNameView.setText(additionalEquipment.get(position).name);
            
            return view;
        }
    }

    /**
     * One row of the sensor list. It holds a placeholder text shown while no sensor is linked,
     * plus the linked equipment's id, name, unique id and type code once assign has run. Only
     * assigned entries are deletable.
     */
    final class SensorEntry {
        long equipmentId = -1;
        String defaultName = "";
        String sensorName = "";
        boolean deletable = false;
        /**
         * Type code taken from the jalrilia equipment ids. The constructor sets the row's default
         * type, so placeholder rows still get the matching grey icon.
         */
        private int sensorType = -1;
        String uniqueId = "";

        public SensorEntry(String defaultName, int sensorType) {
            this.defaultName = defaultName;
            this.sensorType = sensorType;
        }

        /**
         * Called once for each matching equipment entry, and a later call overwrites an earlier
         * one, so the row ends up with the last match. An empty name still makes the row render as
         * a placeholder, because getView tests sensorName.
         */
        public final void assign(long id, String name, int sensorType, String uniqueId) {
            this.equipmentId = id;
            this.sensorName = name;
            this.deletable = true;
            this.sensorType = sensorType;
            this.uniqueId = uniqueId;
        }

        /**
         * Row type codes follow the jalrilia equipment ids used in refreshSensors. Cadence accepts
         * 1 and 13 although assign only passes 3 or 12.
         */
        public final boolean isHeartRate() {
            if (sensorType == 2 || sensorType == 25) return true; else return false;
        }
        public final boolean isCadence() {
            if (sensorType == 3 || sensorType == 1 || sensorType == 12 || sensorType == 13) return true; else return false;
        }
        public final boolean isPower() {
            if (sensorType == 14 || sensorType == 15) return true; else return false;
        }
    }

    /**
     * Rebuilds the three sensor rows from the database rather than from the lists built in
     * onCreate, so unlinked sensors disappear. Equipment whose id is none of the heart rate,
     * cadence or power ids gets no row.
     */
    public final void refreshSensors() {
        String genericHrText = this.getResources().getString(R.string.profile_no_sensor_heart_rate);
        // The placeholders start with types 2, 3 and 14, so each row has a type before any sensor
        // is assigned.
        SensorEntry hrEntry = new SensorEntry(genericHrText, 2);
        String genericCadenceText = this.getResources().getString(R.string.profile_no_sensor_cadence);
        // When the primary equipment is a power meter, the empty cadence row shows a different
        // text.
        if (primaryEquipment.isPowerMeter()) {
            genericCadenceText = this.getResources().getString(R.string.profile_disabled_sensor_cadence);
        }
        SensorEntry cadEntry = new SensorEntry(genericCadenceText, 3);
        SensorEntry powerEntry = new SensorEntry(this.getResources().getString(R.string.profile_no_power_sensor), 14);

        List<Equipment> allEquipmentList = equipmentDao.getEquipmentForProfile(profileId);
        List<Equipment> additionalEquipmentList = new ArrayList<Equipment>();
        for (Equipment entry : allEquipmentList) {
            if (!entry.primary) additionalEquipmentList.add(entry);
        }

        // Maps ids to rows: 2 and 25 go to heart rate, 1 and 3 to cadence stored as 3, 12 and 13
        // to cadence stored as 12, and 14 and 15 to power. With two heart-rate entries, only the
        // later one stays in the row.
        for (Equipment entry : additionalEquipmentList) {
            if (entry.jalriliaEquipmentId == 2) {
                hrEntry.assign(entry.id, entry.name, 2, entry.uniqueId);
            } else if (entry.jalriliaEquipmentId == 25) {
            hrEntry.assign(entry.id, entry.name, 25, entry.uniqueId);
        } else if (entry.jalriliaEquipmentId == 1 || entry.jalriliaEquipmentId == 3) {
                cadEntry.assign(entry.id, entry.name, 3, entry.uniqueId);
            } else if (entry.jalriliaEquipmentId == 13 || entry.jalriliaEquipmentId == 12) {
                cadEntry.assign(entry.id, entry.name, 12, entry.uniqueId);
            } else {
                if (entry.jalriliaEquipmentId == 14) {
                    powerEntry.assign(entry.id, entry.name, 14, entry.uniqueId);
                } else if (entry.jalriliaEquipmentId == 15) {
                    powerEntry.assign(entry.id, entry.name, 15, entry.uniqueId);
                } else {
                    new StringBuilder("ADDED SENSOR WITHOUT HR/CAD/POW ").append(entry.jalriliaEquipmentId);
                }
            }
        }

        ListView additionalSensorsList = (ListView)findViewById(R.id.additionalSensorsList);
        // The list is cleared and refilled in place because the adapter reads this same list
        // object.
        sensorEntries.clear();
        sensorEntries.add(hrEntry);
        sensorEntries.add(cadEntry);
        sensorEntries.add(powerEntry);

        // The adapter is created and attached only on the first call; later calls just notify it
        // that the rows changed.
        if (additionalSensorAdapter == null) {
            additionalSensorAdapter = new AdditionalSensorAdapter(this);
            additionalSensorsList.setAdapter(additionalSensorAdapter);
        }
        additionalSensorAdapter.notifyDataSetChanged();
        // Resizes the list to fit all rows once the data has changed.
        updateListHeight(additionalSensorsList);
    }

    /**
     * Draws sensorEntries by position. A row with a sensor name shows the name, a type label
     * followed by the unique id, a white icon and a delete button. A row without one shows only
     * the placeholder text and a grey icon.
     */
    final class AdditionalSensorAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Constructor
         * @param context appliaction context
         */
        public AdditionalSensorAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return sensorEntries.size();
        }
        public final Object getItem(final int position) {
            return position;
        }
        public final long getItemId(final int position) {
            return position;
        }

        public final View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                // Inflating with the parent and false gives the row the list's layout parameters
                // without attaching it; updateListHeight also calls this with a null view to
                // measure new rows.
                view = this.inflater.inflate(R.layout.profile_details_additional_sensor_row, parent, false);
            }

            final SensorEntry entry = sensorEntries.get(position);

            TextView defaultName = (TextView)view.findViewById(R.id.defaultName);
            ImageView sensorIcon = (ImageView)view.findViewById(R.id.sensorIcon);
            LinearLayout nameLayout = (LinearLayout)view.findViewById(R.id.nameLayout);

            defaultName.setText(entry.defaultName);
            // Visibility is set in both branches because a recycled row may come from the other
            // state.
            if (!entry.sensorName.equals("")) {
                defaultName.setVisibility(View.GONE);
                nameLayout.setVisibility(View.VISIBLE);

                TextView name = (TextView)view.findViewById(R.id.name);
                name.setText(entry.sensorName);

                String entryType = "";

                // The type label ends with a space so that the label and the unique id show as
                // separate words, for example the heart-rate label, a space, then the id.
                if (entry.isHeartRate()) {
                    entryType = ProfileDetailsActivity.this.getResources().getString(R.string.profile_sensor_heart_rate) + " ";
                    sensorIcon.setImageResource(R.drawable.ic_heartrate_white);
                }
                else if (entry.isCadence()) {
                    entryType = ProfileDetailsActivity.this.getResources().getString(R.string.profile_sensor_cadence) + " ";
                    sensorIcon.setImageResource(R.drawable.ic_cadence_white);
                }
                else if (entry.isPower()) {
                    entryType = ProfileDetailsActivity.this.getResources().getString(R.string.profile_sensor_power) + " ";
                    sensorIcon.setImageResource(R.drawable.ic_power_white);
                }

                TextView uniqueId = (TextView)view.findViewById(R.id.uniqueId);
                uniqueId.setText(entryType + entry.uniqueId);
            } else {
                defaultName.setVisibility(View.VISIBLE);
                nameLayout.setVisibility(View.GONE);

                if (entry.isHeartRate()) sensorIcon.setImageResource(R.drawable.ic_heartrate_grey);
                else if (entry.isCadence()) sensorIcon.setImageResource(R.drawable.ic_cadence_grey);
                else if (entry.isPower()) sensorIcon.setImageResource(R.drawable.ic_power_grey);
            }

            LinearLayout deleteLayout = (LinearLayout)view.findViewById(R.id.deleteAdditionalSensor);
            // Only assigned rows get a delete button. Confirming unlinks the equipment from the
            // profile and rebuilds the rows, which turns that row back into its placeholder.
            if (entry.deletable) {
                deleteLayout.setVisibility(View.VISIBLE);
                deleteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(ProfileDetailsActivity.this)
                                .setTitle(R.string.dialog_title_delete_entry)
                                .setMessage(R.string.dialog_message_delete_entry)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The entry is captured per row, so the unlink uses the
                                        // equipment id of the row that was tapped.
                                        equipmentDao.unlinkProfileEquipment(profile, entry.equipmentId);
                                        refreshSensors();
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //No Action required..
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });
            } else {
                deleteLayout.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Allows the user to select a bike type among the list
     */
    final class BikeTypeAdapter extends BaseAdapter
    {
    	/**
    	 * One row for each BikeType constant, drawn with its name resource and its air and rolling
    	 * resistance values.
    	 */
    	private LayoutInflater inflater;
        
    	/**
         * Constructor
         * @param context appliaction context
         */
        public BikeTypeAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public final int getCount() {
            return Trainer.BikeType.values().length;
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public final Object getItem(final int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public final long getItemId(final int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, View, ViewGroup)
         */
        public final View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = this.inflater.inflate(R.layout.row_bike_type, null);
            }

            // Retrieve views
            final TextView nameView = (TextView)view.findViewById(R.id.name);
            final TextView windResistanceView = (TextView)view.findViewById(R.id.windResistance);
            final TextView rollingResistanceView = (TextView)view.findViewById(R.id.rollingResistance);
            
            // Populate views
            final Trainer.BikeType[] bikeTypes = Trainer.BikeType.values();
            // Finds the constant whose id equals the position; each spinner position only gets its
            // texts when some type has that id.
            for (final Trainer.BikeType entry : bikeTypes) {
	            if (entry.id == position) {
	            	final String name = ProfileDetailsActivity.this.getString(entry.bikeTypeRes);
	            	nameView.setText(name);
	            	windResistanceView.setText(String.valueOf(entry.airResistance));
	            	rollingResistanceView.setText(String.valueOf(entry.rollingResistance));
	            	break;
	            }
            }
            
            return view;
        }
    }

    /**
     * Allows the user to select a wheel circumference among the list
     */
    final class WheelCircumferenceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        /**
         * Constructor
         * @param context appliaction context
         */
        public WheelCircumferenceAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * @see android.widget.Adapter#getCount()
         */
        public final int getCount() {
            // Counts the list as it is after onCreate may have inserted the Custom entry at the
            // front.
            return wheelCircumferences.size();
        }

        /**
         * @see android.widget.Adapter#getItem(int)
         */
        public final Object getItem(final int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getItemId(int)
         */
        public final long getItemId(final int position) {
            return position;
        }

        /**
         * @see android.widget.Adapter#getView(int, View, ViewGroup)
         */
        public final View getView(final int position, View view, ViewGroup parent) {
            if (view == null) {
                view = this.inflater.inflate(R.layout.row_wheel_circumference, null);
            }

            // Retrieve views
            final LinearLayout isoLayout = (LinearLayout)view.findViewById(R.id.isoLayout);
            final TextView typeView = (TextView)view.findViewById(R.id.type);
            final TextView circumferenceView = (TextView)view.findViewById(R.id.circumference);
            final TextView isoView = (TextView)view.findViewById(R.id.iso);

            // Populate views
            circumferenceView.setText(String.valueOf(wheelCircumferences.get(position).circumference));
            typeView.setText(wheelCircumferences.get(position).type);
            isoView.setText(wheelCircumferences.get(position).iso);
            // Entries without an ISO label, such as the Custom entry, hide the ISO part of the
            // row.
            if (wheelCircumferences.get(position).iso == null) {
                isoLayout.setVisibility(View.GONE);
            } else {
                isoLayout.setVisibility(View.VISIBLE);
            }

            return view;
        }
    }

    /**
     * Measures every row of the sensor adapter and adds the divider heights between them, then
     * sets that total as the list's fixed height.
     */
    private void updateListHeight(ListView listView) {
        // Set listView height
        if (additionalSensorAdapter != null) {
            int height = 0;
            for (int i = 0; i < additionalSensorAdapter.getCount(); i++) {
                View item = additionalSensorAdapter.getView(i, null, listView);
                // measure(0, 0) passes unspecified measure specs, so each row reports its natural
                // height.
                item.measure(0, 0);
                height += item.getMeasuredHeight();
            }

            // Dividers sit only between rows: three rows of 60 px with a 1 px divider give 180 + 2
            // = 182 px.
            int height2 = listView.getDividerHeight() * (additionalSensorAdapter.getCount() - 1);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = height + height2;
            listView.setLayoutParams(params);
            listView.requestLayout();
        }
    }

    /** @see android.app.Activity#onCreateOptionsMenu(android.view.Menu) */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.profile_details, menu);
        // The calibration item is made visible only when onCreate marked calibration as available;
        // otherwise it keeps the visibility set by the menu resource.
        this.calibrationMenuItem = menu.findItem(R.id.calibration);
        if (this.calibrationAvailable) this.calibrationMenuItem.setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }
}
