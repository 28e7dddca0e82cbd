/*
 * Runs an ANT+ device search for as long as this screen lives: onCreate starts it and onDestroy
 * stops it. Search callbacks are handed to the UI thread with runOnUiThread before they touch any
 * view or list. The sensors list and the adapter's strings grow together, so a tapped row's
 * position indexes the matching SensorConfig. A tap writes the equipment and its link to the
 * profile, then this screen is replaced by the profile details.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AntPlusDeviceSearch;
import unnamed.DatabaseManager;
import unnamed.DeviceSearchListener;
import unnamed.Equipment;
import unnamed.EquipmentDao;
import unnamed.ProfileDao;
import unnamed.R;
import unnamed.SensorConfig;
import unnamed.SensorConfigListener;
import unnamed.Trainer;

/**
 * Finds an extra sensor (heart rate, cadence, power) for the profile given as "ProfileId". The
 * ANT+ search lists every sensor it finds; the tapped one is saved as a non-primary equipment of
 * the profile, whose details then open again.
 */
public class ProfileFindAdditionalSensorActivity extends Activity implements SensorConfigListener, DeviceSearchListener {

    /**
     * Runs parallel to the adapter: entry i is the sensor behind list row i. Both are only
     * appended to, and only inside the same UI-thread Runnable.
     */
    private final List<SensorConfig> sensors = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private AntPlusDeviceSearch search;
    private TextView statusText;
    private long profileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_find_additional_sensor);

        // -1 when the extra is missing; it is then passed unchanged to getProfile and to the
        // details screen.
        profileId = getIntent().getLongExtra("ProfileId", -1);
        statusText = (TextView) findViewById(R.id.tvSearchStatus);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView sensorList = (ListView) findViewById(R.id.lvSensors);
        sensorList.setAdapter(adapter);
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position can index sensors directly because each row was added together with
                // its SensorConfig.
                addSensor(sensors.get(position));
            }
        });

        search = new AntPlusDeviceSearch(this);
        // onStart is called before startScan, and onDestroy calls the matching onStop.
        search.onStart();
        search.startScan();
    }

    @Override
    protected void onDestroy() {
        // Ends the search begun in onCreate when the screen goes away.
        search.onStop();
        super.onDestroy();
    }

    private void addSensor(SensorConfig sensor) {
        DatabaseManager databaseManager = new DatabaseManager(this);
        databaseManager.open();
        EquipmentDao equipmentDao = new EquipmentDao(databaseManager.database);
        // Stores the tapped sensor's name, address, device number and description as a new
        // equipment row; the returned object is what gets linked.
        Equipment equipment = equipmentDao.addEquipment(sensor.deviceName, sensor.address, sensor.deviceNumber, sensor.description);
        // The false flag is what keeps the sensor from becoming the profile's primary equipment.
        equipmentDao.linkProfileEquipment(new ProfileDao(databaseManager.database).getProfile(profileId), equipment, false);
        databaseManager.dbHelper.close();

        Intent details = new Intent(this, ProfileDetailsActivity.class);
        details.putExtra("ProfileId", profileId);
        startActivity(details);
        // finish removes this screen from the back stack, so Back from the details does not return
        // to the search.
        finish();
    }

    @Override
    public void onSensorConfigured(final SensorConfig config) {
        // Both lists change in one Runnable on the UI thread, so the adapter never shows a row
        // without its SensorConfig. The row text is the name and the description joined by one
        // space.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sensors.add(config);
                adapter.add(config.deviceName + " " + config.description);
            }
        });
    }

    @Override
    public void onDeviceFound(Trainer.ProtocolType sensorInfo) {
        // Any found device sets the status to the searching text.
        showStatus(R.string.profile_sensor_searching);
    }

    @Override
    public void onDeviceLost(Trainer.ProtocolType sensorInfo) {
        // A lost device sets the search-ended text.
        showStatus(R.string.profile_sensor_search_ended);
    }

    @Override
    public void onSearchStarted() {
        showStatus(R.string.profile_sensor_no_ant);
    }

    @Override
    public void onDependencyMissing(String name, String storeUrl) {
        showStatus(R.string.profile_sensor_no_ant);
    }

    /**
     * Every status change goes through here so that views are only set on the UI thread; textId is
     * final so the anonymous Runnable can capture it.
     */
    private void showStatus(final int textId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusText.setText(textId);
            }
        });
    }
}
