/*
 * Walks a new profile through equipment setup by showing a queue of connection fragments one at a
 * time. onCreate loads the profile and its equipment, keeps the primary record, and fills
 * fragmentEntries. The EquipmentId extra picks a single fixed fragment; any other id builds the
 * queue from flags matched against Trainer id arrays. showNextFragment advances through the queue
 * when the shown fragment reports its own id through onCadenceChanged, and shows the error state
 * once the queue is used up. The SensorDataListener callbacks record the chosen id, reveal the
 * success state, and on activation write the results to the database before finishing or opening
 * ProfileDetailsActivity. Leaving by Back or Up without closeAfterSuccess deletes the profile.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdvancedBleAltFragment;
import unnamed.AdvancedBleFragment;
import unnamed.AdvancedEquipmentFragment;
import unnamed.AppConfig;
import unnamed.R;
import unnamed.BaseFragment;
import unnamed.BitGymEquipmentFragment;
import unnamed.DatabaseManager;
import unnamed.DeviceConnectCheckFragment;
import unnamed.DeviceConnectFragment;
import unnamed.Equipment;
import unnamed.EquipmentDao;
import unnamed.EquipmentSelectionFragment;
import unnamed.FootpodCalibrationFragment;
import unnamed.HeartRateFragment;
import unnamed.ManualEquipmentSelectionFragment;
import unnamed.Profile;
import unnamed.ProfileDao;
import unnamed.SensorDataListener;
import unnamed.EquipmentLoader;
import unnamed.Trainer;

public class EquipmentDetectionAdvanced extends Activity implements SensorDataListener {
    private static final String logTag = EquipmentDetectionAdvanced.class.getSimpleName();
    private Button nextButton;
    private Button retryButton;
    private EquipmentSelectionFragment cadenceFragment;
    private AdvancedEquipmentFragment speedFragment;
    private FootpodCalibrationFragment powerFragment;
    private HeartRateFragment heartRateFragment;
    private ManualEquipmentSelectionFragment bikeFragment;
    private DeviceConnectCheckFragment treadmillFragment;
    private DeviceConnectFragment rowerFragment;
    private AdvancedBleFragment ellipticalFragment;
    private AdvancedBleAltFragment stairFragment;
    private BitGymEquipmentFragment summaryFragment;
    /**
     * Position in fragmentEntries of the fragment on screen. showNextFragment increments before
     * reading, so -1 makes the next call show entry 0.
     */
    private int fragmentIndex = -1;
    /**
     * Set by onDistanceChanged and stays -1 until then; onClickNext and onActiveChanged write it
     * to the database.
     */
    private int selectedEquipmentId = -1;
    /**
     * From the CloseAfterSuccess extra. When true, leaving keeps the profile, and success finishes
     * this activity instead of opening the details screen.
     */
    private boolean closeAfterSuccess = false;
    /**
     * From the EquipmentId extra, defaulting to -1. It picks the fragment flow in onCreate and the
     * primary record that onActiveChanged rewrites.
     */
    private int equipmentId;
    private TextView successText;
    private LinearLayout inProgressLayout;
    private LinearLayout errorLayout;
    private LinearLayout successLayout;
    private Profile profileRecord;
    /**
     * Primary equipment record of the profile; stays null if no record is flagged primary.
     */
    private Equipment detectedEquipment;
    private List<Equipment> equipmentList;
    private DatabaseManager databaseHelper;
    private EquipmentDao equipmentDao;
    private ProfileDao profileDao;
    private long profileId = -1;
    /**
     * Ordered queue that showNextFragment walks; entries are added only in onCreate.
     */
    private List<FragmentEntry> fragmentEntries = new ArrayList<FragmentEntry>();
    /**
     * Fragment currently added to connection_fragment. It is removed before the next one is added,
     * and onCadenceChanged compares against its id.
     */
    private BaseFragment currentFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView, or Android throws; it enables the
        // title-bar spinner that the state methods toggle.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_equipment_detection_advanced);
        setProgressBarIndeterminateVisibility(true);

        inProgressLayout = (LinearLayout) findViewById(R.id.detection_state_in_progress);
        errorLayout = (LinearLayout) findViewById(R.id.detection_state_error);
        successLayout = (LinearLayout) findViewById(R.id.detection_state_success);
        successText = (TextView) findViewById(R.id.txtConnectionSuccess);
        nextButton = (Button) findViewById(R.id.next);
        retryButton = (Button) findViewById(R.id.retry);

        databaseHelper = new DatabaseManager(this);
        databaseHelper.open();
        // Both DAOs wrap the database handle that is open at this moment.
        equipmentDao = new EquipmentDao(databaseHelper.database);
        profileDao = new ProfileDao(databaseHelper.database);

        Bundle bundle = getIntent().getExtras();

        // getExtras is assumed non-null. ProfileId is read without a default, so a missing extra
        // gives 0.
        profileId = bundle.getLong("ProfileId");
        closeAfterSuccess = bundle.getBoolean("CloseAfterSuccess", false);
        equipmentId = bundle.getInt("EquipmentId", -1);
        profileRecord = profileDao.getProfile(profileId);

        boolean bitGym = bundle.getBoolean("ProfileBitGym", false);
        boolean trainer = false;
        boolean speed = false;
        boolean cadence = false;
        boolean power = false;

        List<Equipment> tempEquipmentList = equipmentDao.getEquipmentForProfile(profileId);
        equipmentList = new ArrayList<Equipment>();

        // Splits the profile's records. A primary one becomes detectedEquipment, and a later
        // primary overwrites an earlier one; the rest go to equipmentList.
        for (int i = 0; i < tempEquipmentList.size(); i++) {
            Equipment tempEquipment = tempEquipmentList.get(i);

            if (tempEquipment.primary) {
                detectedEquipment = tempEquipment;
            } else {
                equipmentList.add(tempEquipment);
            }
        }

        // The helper is closed after these reads, and each later write reopens it with
        // databaseHelper.open().
        databaseHelper.dbHelper.close();

        // For ids 36, 39, 41 and 48, one fragment is queued, every status view and button is
        // hidden, and the fragment is shown at once in a visible container. Id 43 queues one
        // fragment but goes through restartDetection, so the in-progress view stays visible.
        if (equipmentId == 36) {
            inProgressLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            treadmillFragment = (DeviceConnectCheckFragment) Fragment.instantiate(this, DeviceConnectCheckFragment.class.getName());
            Bundle profileBundle = new Bundle();
            // The fragment reads its connection target from the primary record's uniqueId under
            // the connectionParameters key.
            profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
            treadmillFragment.setArguments(profileBundle);
            fragmentEntries.add(new FragmentEntry(treadmillFragment, DeviceConnectCheckFragment.class.getName()));

            // fragmentIndex is still -1 here, so this call adds entry 0.
            showNextFragment();
            findViewById(R.id.connection_fragment).setVisibility(View.VISIBLE);
        } else if (equipmentId == 43) {
            bikeFragment = (ManualEquipmentSelectionFragment) Fragment.instantiate(this, ManualEquipmentSelectionFragment.class.getName());
            Bundle profileBundle = new Bundle();
            profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
            bikeFragment.setArguments(profileBundle);
            fragmentEntries.add(new FragmentEntry(bikeFragment, ManualEquipmentSelectionFragment.class.getName()));
            restartDetection();
        } else if (equipmentId == 39) {
            inProgressLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            rowerFragment = (DeviceConnectFragment) Fragment.instantiate(this, DeviceConnectFragment.class.getName());
            Bundle profileBundle = new Bundle();
            profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
            rowerFragment.setArguments(profileBundle);
            fragmentEntries.add(new FragmentEntry(rowerFragment, DeviceConnectCheckFragment.class.getName()));

            showNextFragment();
            findViewById(R.id.connection_fragment).setVisibility(View.VISIBLE);
        } else if (equipmentId == 41) {
            inProgressLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            ellipticalFragment = (AdvancedBleFragment) Fragment.instantiate(this, AdvancedBleFragment.class.getName());
            Bundle profileBundle = new Bundle();
            profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
            ellipticalFragment.setArguments(profileBundle);
            fragmentEntries.add(new FragmentEntry(ellipticalFragment, AdvancedBleFragment.class.getName()));

            showNextFragment();
            findViewById(R.id.connection_fragment).setVisibility(View.VISIBLE);
        } else if (equipmentId == 48) {
            inProgressLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            successLayout.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            stairFragment = (AdvancedBleAltFragment) Fragment.instantiate(this, AdvancedBleAltFragment.class.getName());
            Bundle profileBundle = new Bundle();
            profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
            stairFragment.setArguments(profileBundle);
            fragmentEntries.add(new FragmentEntry(stairFragment, AdvancedBleAltFragment.class.getName()));

            showNextFragment();
            findViewById(R.id.connection_fragment).setVisibility(View.VISIBLE);
        } else {

            // In BitGym mode the id matching is skipped, so the BitGym summary is the only
            // fragment queued.
            if (bitGym) {
                successText.setVisibility(View.GONE);
            } else {
                // Checks each id in routeColors against four Trainer arrays and sets one flag per
                // array with a match. break leaves only the inner loop, so every id is tested
                // against all four arrays. Example: a single configured id present in both
                // iconsoleIds and kettlerIds sets trainer and cadence, which queues two fragments.
                for (int trainerId : AppConfig.getInstance().routeColors) {
                    for (int iconsoleId : Trainer.iconsoleIds) {
                        if (trainerId == iconsoleId) {
                            trainer = true;
                            break;
                        }
                    }
                    for (int bhId : Trainer.bhIds) {
                        if (trainerId == bhId) {
                            speed = true;
                            break;
                        }
                    }
                    for (int footpodId : Trainer.btleFootpodIds) {
                        if (trainerId == footpodId) {
                            power = true;
                            break;
                        }
                    }
                    for (int footpodId : Trainer.kettlerIds) {
                        if (trainerId == footpodId) {
                            cadence = true;
                            break;
                        }
                    }
                }
            }

            // The queue order is fixed regardless of how the ids matched: heart-rate, selection,
            // advanced, calibration, then the BitGym summary.
            if (trainer) {
                heartRateFragment = (HeartRateFragment) Fragment.instantiate(this, HeartRateFragment.class.getName());
                Bundle profileBundle = new Bundle();
                // The heart-rate and advanced fragments receive connectionString, while the other
                // fragments receive uniqueId.
                profileBundle.putString("connectionParameters", detectedEquipment.connectionString);
                heartRateFragment.setArguments(profileBundle);
                fragmentEntries.add(new FragmentEntry(heartRateFragment, HeartRateFragment.class.getName()));
            }

            if (cadence) {
                cadenceFragment = (EquipmentSelectionFragment) Fragment.instantiate(this, EquipmentSelectionFragment.class.getName());
                Bundle profileBundle = new Bundle();
                profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
                cadenceFragment.setArguments(profileBundle);
                fragmentEntries.add(new FragmentEntry(cadenceFragment, EquipmentSelectionFragment.class.getName()));
            }

            if (speed) {
                speedFragment = (AdvancedEquipmentFragment) Fragment.instantiate(this, AdvancedEquipmentFragment.class.getName());
                Bundle profileBundle = new Bundle();
                profileBundle.putString("connectionParameters", detectedEquipment.connectionString);
                speedFragment.setArguments(profileBundle);
                fragmentEntries.add(new FragmentEntry(speedFragment, AdvancedEquipmentFragment.class.getName()));
            }

            if (power) {
                powerFragment = (FootpodCalibrationFragment) Fragment.instantiate(this, FootpodCalibrationFragment.class.getName());
                Bundle profileBundle = new Bundle();
                profileBundle.putString("connectionParameters", detectedEquipment.uniqueId);
                powerFragment.setArguments(profileBundle);
                fragmentEntries.add(new FragmentEntry(powerFragment, FootpodCalibrationFragment.class.getName()));
            }

            if (bitGym) {
                summaryFragment = (BitGymEquipmentFragment) Fragment.instantiate(this, BitGymEquipmentFragment.class.getName());
                fragmentEntries.add(new FragmentEntry(summaryFragment, BitGymEquipmentFragment.class.getName()));
            }

            // If no flag was set, the queue is empty. showNextFragment then finds index 0 not
            // below size 0 and shows the error state.
            restartDetection();
        }

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up deletes the unfinished profile unless closeAfterSuccess is set, then
                // finishes. Every other menu item falls through to super.
                if (!closeAfterSuccess) {
                    discardProfile();
                }

                finish();
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        if (!closeAfterSuccess) {
            discardProfile();
        }

        // The result has to be set before super.onBackPressed finishes the activity, so the caller
        // receives code 2.
        setResult(2);
        super.onBackPressed();
    }

    /**
     * Clears the stored default only when it points at this profile, then sets profileId to -1. It
     * then reopens the database to delete the profile row and unlink all of its equipment.
     */
    private void discardProfile() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (sharedPreferences.contains("currentProfileId") && sharedPreferences.getLong("currentProfileId", -1) == profileId) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("currentProfileId");
            editor.commit();
        }

        profileId = -1;

        databaseHelper.open();
        profileDao = new ProfileDao(databaseHelper.database);
        profileDao.deleteProfile(profileRecord);
        EquipmentDao equipmentDao = new EquipmentDao(databaseHelper.database);
        equipmentDao.unlinkAllEquipment(profileRecord);
        databaseHelper.dbHelper.close();
    }

    /**
     * Does nothing while the activity is finishing. Otherwise it removes the shown fragment,
     * advances the index, and adds the next entry under its tag. Running past the end, or any
     * exception from the transaction, shows the error state. Example: with two entries the index
     * goes -1, 0, 1, and the third call reaches 2 and shows the error.
     */
    private void showNextFragment() {
        if (!isFinishing()) {
            if (currentFragment != null) {
                // commitAllowingStateLoss lets the removal go through even after the activity
                // state has been saved.
                getFragmentManager().beginTransaction().remove(currentFragment).commitAllowingStateLoss();
            }

            fragmentIndex++;

            try {
                if (fragmentIndex < fragmentEntries.size()) {
                    currentFragment = fragmentEntries.get(fragmentIndex).fragment;

                    getFragmentManager()
                            .beginTransaction()
                            .add(R.id.connection_fragment, currentFragment, fragmentEntries.get(fragmentIndex).tag)
                            .commit();
                } else {
                    showErrorState();
                }
            } catch (Exception ex) {
                showErrorState();
            }
        }
    }

    private void showErrorState() {
        // runOnUiThread lets this be called from any thread, because the views may only be touched
        // on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inProgressLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                retryButton.setVisibility(View.VISIBLE);
                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    /**
     * Stores selectedEquipmentId on the primary record, then passes it to whatever fragment sits
     * in connection_fragment, which is cast to BaseFragment. The toast shows whatever that call
     * does.
     */
    public void onClickNext(View sender) {
        databaseHelper.open();
        EquipmentDao equipmentDao = new EquipmentDao(databaseHelper.database);
        equipmentDao.updateJalriliaEquipmentId(detectedEquipment, selectedEquipmentId);
        databaseHelper.dbHelper.close();

        BaseFragment connectionFragment = (BaseFragment) getFragmentManager().findFragmentById(R.id.connection_fragment);
        connectionFragment.onClickNext(selectedEquipmentId);

        Toast.makeText(this, R.string.profile_equipment_created, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is ProfileDetailsActivity, started from onActiveChanged. Whatever code it
        // returns, this activity finishes with result 1 and the current profileId.
        switch (requestCode) {
            case 1:
                Intent resultIntent = new Intent();
                resultIntent.putExtra("ProfileId", profileId);
                setResult(1, resultIntent);
                finish();
        }
    }

    public void onClickRetry(View sender) {
        restartDetection();
    }

    /**
     * Resets the views to in-progress and fragmentIndex to -1, so Retry replays the queue from its
     * first entry.
     */
    private void restartDetection() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inProgressLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);

                fragmentIndex = -1;

                showNextFragment();
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();

        // Each write path already closes the helper, so this closes it only if the database is
        // still open.
        if (databaseHelper.database.isOpen()) {
            databaseHelper.dbHelper.close();
        }
    }

    @Override
    public final void onActiveChanged(boolean enabled, final EquipmentLoader.SensorKind detected) {
        if (enabled) {
            if (detected != null) {
                databaseHelper.open();
                profileDao = new ProfileDao(databaseHelper.database);
                ContentValues values = new ContentValues();
                values.put("pro_equipment_sensor_type", Integer.valueOf(detected.code));
                // Updates the profile row directly, with the where clause built from
                // profileRecord.id.
                profileDao.database.update("profile", values, "_id = " + profileRecord.id, null);
                databaseHelper.dbHelper.close();
            }

            // Every model is checked; each match reopens the database and sets the name to the
            // front_camera string, " - ", and the model's type string.
            for (int i = 0; i < Trainer.bitgymModels.length; i++) {
                if (selectedEquipmentId == Trainer.bitgymModels[i].id) {
                    databaseHelper.open();
                    profileDao = new ProfileDao(databaseHelper.database);
                    profileDao.renameProfile(profileRecord, getString(R.string.front_camera) + " - " + getString(Trainer.bitgymModels[i].getTypeId()));
                    databaseHelper.dbHelper.close();
                }
            }

            if (equipmentId == 36) {
                databaseHelper.open();
                EquipmentDao equipmentDao = new EquipmentDao(databaseHelper.database);
                List<Equipment> equipmentList = equipmentDao.getEquipmentForProfile(profileRecord.id);

                for (int i = 0; i < equipmentList.size(); i++) {
                    Equipment tempEquipment = equipmentList.get(i);

                    // Only a primary record whose jalriliaEquipmentId still equals 36 is changed;
                    // the in-memory copy and the stored row both get selectedEquipmentId.
                    if (tempEquipment.primary && tempEquipment.jalriliaEquipmentId == 36) {
                        tempEquipment.jalriliaEquipmentId = selectedEquipmentId;
                        equipmentDao.updateJalriliaEquipmentId(tempEquipment,selectedEquipmentId);
                    }
                }

                databaseHelper.dbHelper.close();
            } else if (equipmentId == 39) {
                databaseHelper.open();
                EquipmentDao equipmentDao = new EquipmentDao(databaseHelper.database);
                List<Equipment> equipmentList = equipmentDao.getEquipmentForProfile(profileRecord.id);

                for (int i = 0; i < equipmentList.size(); i++) {
                    Equipment tempEquipment = equipmentList.get(i);

                    if (tempEquipment.primary && tempEquipment.jalriliaEquipmentId == 39) {
                        tempEquipment.jalriliaEquipmentId = selectedEquipmentId;
                        equipmentDao.updateJalriliaEquipmentId(tempEquipment,selectedEquipmentId);
                    }
                }

                databaseHelper.dbHelper.close();
            } else if (equipmentId == 41) {
                databaseHelper.open();
                EquipmentDao equipmentDao = new EquipmentDao(databaseHelper.database);
                List<Equipment> equipmentList = equipmentDao.getEquipmentForProfile(profileRecord.id);

                for (int i = 0; i < equipmentList.size(); i++) {
                    Equipment tempEquipment = equipmentList.get(i);

                    if (tempEquipment.primary && tempEquipment.jalriliaEquipmentId == 41) {
                        tempEquipment.jalriliaEquipmentId = selectedEquipmentId;
                        equipmentDao.updateJalriliaEquipmentId(tempEquipment,selectedEquipmentId);
                    }
                }

                databaseHelper.dbHelper.close();
            } else if (equipmentId == 48) {
                databaseHelper.open();
                EquipmentDao equipmentDao = new EquipmentDao(databaseHelper.database);
                List<Equipment> equipmentList = equipmentDao.getEquipmentForProfile(profileRecord.id);

                for (int i = 0; i < equipmentList.size(); i++) {
                    Equipment tempEquipment = equipmentList.get(i);

                    if (tempEquipment.primary && tempEquipment.jalriliaEquipmentId == 48) {
                        tempEquipment.jalriliaEquipmentId = selectedEquipmentId;
                        equipmentDao.updateJalriliaEquipmentId(tempEquipment,selectedEquipmentId);
                    }
                }
            }

            // The details screen's result returns through onActivityResult with request code 1.
            if (closeAfterSuccess) {
                finish();
            } else {
                Intent myIntent = new Intent(this, ProfileDetailsActivity.class);
                Bundle bundle = new Bundle();
                bundle.putLong("ProfileId", profileId);
                myIntent.putExtras(bundle);
                startActivityForResult(myIntent, 1);
            }
        }
    }

    @Override
    public final void onEnabledChanged(boolean enabled) {
        // Forwards with no sensor kind, so onActiveChanged skips the sensor-type write and runs
        // only its other steps.
        onActiveChanged(enabled, null);
    }

    @Override
    public final void onReset() {
        // Switches to the success state: shows the container and the Next button and stops the
        // spinner.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                inProgressLayout.setVisibility(View.GONE);
                successLayout.setVisibility(View.VISIBLE);
                findViewById(R.id.connection_fragment).setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);

                setProgressBarIndeterminateVisibility(false);
            }
        });
    }

    @Override
    public final void onDistanceChanged(int id) {
        // The id is stored on the calling thread before the UI post that enables Next, so a click
        // can never see the button enabled without an id.
        selectedEquipmentId = id;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!nextButton.isEnabled()) {
                    nextButton.setEnabled(true);
                }
            }
        });
    }

    @Override
    public final void onCadenceChanged(int id) {
        // The queue advances only when the reported id matches the shown fragment's own id; other
        // ids are ignored.
        if (id == currentFragment.getFragmentId()) {
            showNextFragment();
        }
    }

    /**
     * Pairs a queued fragment with the tag used when it is added to the container.
     */
    final class FragmentEntry {
        BaseFragment fragment;
        String tag;

        FragmentEntry(BaseFragment fragment, String tag) {
            this.fragment = fragment;
            this.tag = tag;
        }
    }
}
