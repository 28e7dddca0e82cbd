/*
 * Lets the user pick one discovered training device and creates a profile with linked equipment
 * for it. onCreate sorts the supported-id array and, for each equipment model whose id is in it,
 * adds one discovery fragment per protocol; the tilesUrl setting decides which BLE fragments
 * appear. The fragments report back through the listener callbacks. onDeviceFound drops a
 * protocol's old rows and marks it as scanning, onSensorConfigured appends matching sensors to the
 * discoveredDevices list that DeviceAdapter renders, and onDeviceLost hides the progress once no
 * protocol is scanning. Tapping a row sets selectedPosition and enables Next; onClickNext stops
 * the scans, stores a Profile and an Equipment, links them and opens a follow-up activity with
 * request code 1. Any result from it other than 2 closes this screen and returns the profile id.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.Manifest;
import android.app.Fragment;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BitGymFindFragment;
import unnamed.DeviceDiscoveryFragment;
import unnamed.ConnectionManager;
import unnamed.DatabaseManager;
import unnamed.DeviceSearchListener;
import unnamed.DiscoveryFragment;
import unnamed.Equipment;
import unnamed.EquipmentDao;
import unnamed.EquipmentLoader;
import unnamed.FindAntPlusFragment;
import unnamed.FindBleEndexFragment;
import unnamed.FindBleFragment;
import unnamed.FindBleKettlerFragment;
import unnamed.FindBleSunwayFragment;
import unnamed.FindBtleFragment;
import unnamed.FindBleSunwayFragment;
import unnamed.LoginDialog;
import unnamed.PermissionRequester;
import unnamed.Profile;
import unnamed.ProfileDao;
import unnamed.R;
import unnamed.Trainer;
import unnamed.SensorConfig;
import unnamed.SensorConfigListener;
import unnamed.AppUtils;
import unnamed.UsbServiceHelper;
import unnamed.AppConfig;

public class ProfileFindDeviceActivity extends ListActivity
        implements SensorConfigListener, DeviceSearchListener {
    private static final String TAG = ProfileFindDeviceActivity.class.getSimpleName();

    private DeviceAdapter deviceAdapter;

    private LinearLayout noDeviceLayout;
    /**
     * Equipment model ids this screen accepts. It is the same array object as
     * appSettings.routeColors, so the in-place Arrays.sort calls below also reorder the settings
     * array; binarySearch needs that sorted order.
     */
    private int[] supportedIds;
    /**
     * Backing list for DeviceAdapter, so a list index is also the adapter position stored in
     * selectedPosition.
     */
    private List<SensorConfig> discoveredDevices = new ArrayList<>();
    /**
     * -1 means no row is chosen; while it is -1 the adapter leaves each row's radio button
     * untouched.
     */
    private int selectedPosition = -1;
    /**
     * Stays -1 until onClickNext or onClickBitGym adds a profile; onActivityResult returns it to
     * the caller.
     */
    private long profileId = -1;

    // Devices fragments
    private DeviceDiscoveryFragment btFragment;
    /**
     * These fragment fields, like btFragment above, stay null unless onCreate added that fragment,
     * and every later use checks for null first. pafersBleFragment and bleSunwayFragment are two
     * instances of the same class held in separate containers.
     */
    private FindBtleFragment bleFragment;
    private FindBleFragment bleScanFragment;
    private FindBleSunwayFragment pafersBleFragment;
    private FindBleEndexFragment bleEndexFragment;
    private FindBleKettlerFragment bleKettlerFragment;
    private FindBleSunwayFragment bleSunwayFragment;
    private DiscoveryFragment compuTrainerFragment;
    private FindAntPlusFragment antPlusFragment;
    private BitGymFindFragment bitGymFragment;

    private DatabaseManager dbHelper;
    private AppConfig appSettings = AppConfig.getInstance();
    private Button nextButton;
    private ScrollView scrollView;
    private PermissionRequester permissionHelper;
    private TextView activateEquipmentView;
    private UsbServiceHelper antPlusController;

    /**
     * Protocols whose search is in progress, added in onDeviceFound and removed in onDeviceLost.
     * Because it is a List, a type added twice needs two removals before the progress spinner is
     * hidden.
     */
    private List<Trainer.ProtocolType> activeScanTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView; this enables the title-bar
        // spinner that onDeviceFound and onDeviceLost switch on and off.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_profile_find_device);

        permissionHelper = new PermissionRequester(this);
        activateEquipmentView = (TextView) findViewById(R.id.discoveryActivateEquipment);
        antPlusController = new UsbServiceHelper(this);

        supportedIds = appSettings.routeColors;

        dbHelper = new DatabaseManager(this);
        // Opened here and reopened in onResume after each close in onPause.
        dbHelper.open();

        deviceAdapter = new DeviceAdapter(this);
        setListAdapter(deviceAdapter);

        // Distinct protocol types that got a visible fragment; used further down to start a search
        // on its own when there is exactly one.
        List<Trainer.ProtocolType> networkTypes = new ArrayList<>();

        // binarySearch returns a negative value for an absent key. For example, with {3, 7, 12}, a
        // model with id 7 is found at index 1 and kept, while id 5 gives a negative value and is
        // skipped.
        Arrays.sort(supportedIds);
        for (Trainer.EquipmentModel model : Trainer.EquipmentModel.values()) {
            if (Arrays.binarySearch(supportedIds, model.id) < 0) {
                continue;
            }

            // The null check in each case ensures that several models sharing a protocol still add
            // that protocol's fragment only once.
            switch (model.protocol) {
                case BT:
                    if (btFragment == null) {
                        btFragment =
                                (DeviceDiscoveryFragment)
                                        Fragment.instantiate(this, DeviceDiscoveryFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_bh, btFragment, DeviceDiscoveryFragment.class.getName())
                                .commit();

                        if (!networkTypes.contains(Trainer.ProtocolType.BT)) {
                            networkTypes.add(Trainer.ProtocolType.BT);
                        }

                        findViewById(R.id.fragment_bh).setVisibility(View.VISIBLE);

                        // Only these two tilesUrl values set a discovery mode; any other value
                        // leaves the fragment's own defaults.
                        if (appSettings.tilesUrl.equals("fitness")) {
                            btFragment.mode = DeviceDiscoveryFragment.DiscoveryMode.STANDARD;
                            btFragment.showDescription = true;
                        } else if (appSettings.tilesUrl.equals("kettmaps")) {
                            btFragment.mode = DeviceDiscoveryFragment.DiscoveryMode.KETTLER;
                            btFragment.showDescription = true;
                        }
                    }

                    break;
                case BTLE:
                    // The generic BTLE fragment appears only when tilesUrl is none of the three
                    // listed values. "fitness" instead gets the scan, Endex, Pafers and Sunway
                    // fragments below, "kettmaps" the Kettler one and "bhByJalrilia" the Pafers
                    // one.
                    if (bleFragment == null && !appSettings.tilesUrl.equals("fitness")
                            && !appSettings.tilesUrl.equals("kettmaps")
                            && !appSettings.tilesUrl.equals("bhByJalrilia")) {
                        bleFragment =
                                (FindBtleFragment)
                                        Fragment.instantiate(this, FindBtleFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_btle, bleFragment, FindBtleFragment.class.getName())
                                .commit();

                        if (appSettings.pendingUpdate) {
                            bleFragment.cadenceEnabled = true;
                        }

                        // Receives the same array object that onCreate sorted above.
                        bleFragment.allowedTypes = appSettings.routeColors;

                        if (!networkTypes.contains(Trainer.ProtocolType.BTLE)) {
                            networkTypes.add(Trainer.ProtocolType.BTLE);
                        }

                        findViewById(R.id.fragment_btle).setVisibility(View.VISIBLE);
                    }

                    if (bleScanFragment == null && appSettings.tilesUrl.equals("fitness")) {
                        bleScanFragment =
                                (FindBleFragment)
                                        Fragment.instantiate(this, FindBleFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_ble, bleScanFragment, FindBleFragment.class.getName())
                                .commit();

                        bleScanFragment.showDescription = true;

                        if (appSettings.tilesUrl.equals("fitness")) {
                            bleScanFragment.showDescription = true;
                        }

                        // The contains checks keep networkTypes free of duplicates, so several
                        // BTLE fragments still count as one type for the size() == 1 test.
                        if (!networkTypes.contains(Trainer.ProtocolType.BTLE)) {
                            networkTypes.add(Trainer.ProtocolType.BTLE);
                        }

                        findViewById(R.id.fragment_ble).setVisibility(View.VISIBLE);
                    }

                    if (bleEndexFragment == null && appSettings.tilesUrl.equals("fitness")) {
                        bleEndexFragment =
                                (FindBleEndexFragment)
                                        Fragment.instantiate(this, FindBleEndexFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(
                                        R.id.fragment_ble_endex,
                                        bleEndexFragment,
                                        FindBleEndexFragment.class.getName())
                                .commit();

                        bleEndexFragment.showDescription = true;

                        if (!networkTypes.contains(Trainer.ProtocolType.BTLE)) {
                            networkTypes.add(Trainer.ProtocolType.BTLE);
                        }

                        findViewById(R.id.fragment_ble_endex).setVisibility(View.VISIBLE);
                    }

                    if (bleKettlerFragment == null && appSettings.tilesUrl.equals("kettmaps")) {
                        bleKettlerFragment =
                                (FindBleKettlerFragment)
                                        Fragment.instantiate(this, FindBleKettlerFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(
                                        R.id.fragment_ble_kettler,
                                        bleKettlerFragment,
                                        FindBleKettlerFragment.class.getName())
                                .commit();

                        bleKettlerFragment.showDescription = true;

                        if (!networkTypes.contains(Trainer.ProtocolType.BTLE)) {
                            networkTypes.add(Trainer.ProtocolType.BTLE);
                        }

                        findViewById(R.id.fragment_ble_kettler).setVisibility(View.VISIBLE);
                    }

                    if (pafersBleFragment == null
                            && (appSettings.tilesUrl.equals("bhByJalrilia")
                            || appSettings.tilesUrl.equals("fitness"))) {
                        pafersBleFragment =
                                (FindBleSunwayFragment)
                                        Fragment.instantiate(this, FindBleSunwayFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(
                                        R.id.fragment_pafers_ble,
                                        pafersBleFragment,
                                        FindBleSunwayFragment.class.getName())
                                .commit();

                        findViewById(R.id.fragment_pafers_ble).setVisibility(View.VISIBLE);

                        if (appSettings.tilesUrl.equals("fitness")) {
                            pafersBleFragment.descriptionVisible = true;
                        }

                        if (!networkTypes.contains(Trainer.ProtocolType.BTLE)) {
                            networkTypes.add(Trainer.ProtocolType.BTLE);
                        }
                    }

                    if (bleSunwayFragment == null && appSettings.tilesUrl.equals("fitness")) {
                        bleSunwayFragment =
                                (FindBleSunwayFragment)
                                        Fragment.instantiate(this, FindBleSunwayFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(
                                        R.id.fragment_ble_sunway,
                                        bleSunwayFragment,
                                        FindBleSunwayFragment.class.getName())
                                .commit();

                        findViewById(R.id.fragment_ble_sunway).setVisibility(View.VISIBLE);

                        bleSunwayFragment.descriptionVisible = true;

                        if (!networkTypes.contains(Trainer.ProtocolType.BTLE)) {
                            networkTypes.add(Trainer.ProtocolType.BTLE);
                        }
                    }

                    break;
                case COMPU_TRAINER:
                    if (compuTrainerFragment == null) {
                        compuTrainerFragment =
                                (DiscoveryFragment)
                                        Fragment.instantiate(this, DiscoveryFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_compu_trainer, compuTrainerFragment, DiscoveryFragment.class.getName())
                                .commit();

                        if (!networkTypes.contains(Trainer.ProtocolType.COMPU_TRAINER)) {
                            networkTypes.add(Trainer.ProtocolType.COMPU_TRAINER);
                        }

                        findViewById(R.id.fragment_compu_trainer).setVisibility(View.VISIBLE);
                    }

                    break;
                // FEC and ANTPLUS models share one ANT+ fragment, and both register as ANTPLUS.
                case FEC:
                case ANTPLUS:
                    if (antPlusFragment == null) {
                        antPlusFragment =
                                (FindAntPlusFragment)
                                        Fragment.instantiate(this, FindAntPlusFragment.class.getName());

                        getFragmentManager()
                                .beginTransaction()
                                .add(R.id.fragment_ant_plus, antPlusFragment, FindAntPlusFragment.class.getName())
                                .commit();

                        if (appSettings.pendingUpdate) {
                            antPlusFragment.speedCadenceMode = true;
                        }

                        if (appSettings.tilesUrl.equals("fitness")) {
                            antPlusFragment.descriptionVisible = true;
                        }

                        if (!networkTypes.contains(Trainer.ProtocolType.ANTPLUS)) {
                            networkTypes.add(Trainer.ProtocolType.ANTPLUS);
                        }

                        findViewById(R.id.fragment_ant_plus).setVisibility(View.VISIBLE);
                    }

                    break;
            }
        }

        // Check for BitGym
        if (appSettings.showTutorial) {
            if (bitGymFragment == null) {
                bitGymFragment =
                        (BitGymFindFragment)
                                Fragment.instantiate(this, BitGymFindFragment.class.getName());

                getFragmentManager()
                        .beginTransaction()
                        .add(
                                R.id.fragment_bitgym,
                                bitGymFragment,
                                BitGymFindFragment.class.getName())
                        .commit();

                if (appSettings.tilesUrl.equals("fitness")) {
                    bitGymFragment.showDescription = true;
                }

                findViewById(R.id.fragment_bitgym).setVisibility(View.VISIBLE);

                if (!networkTypes.contains(Trainer.ProtocolType.BITGYM)) {
                    networkTypes.add(Trainer.ProtocolType.BITGYM);
                }
            }
        }

        ListView lv = getListView();
        lv.setItemsCanFocus(false);
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // nextButton is assigned further down, but this listener only runs after
                        // onCreate has returned, so the field is set by then.
                        if (!nextButton.isEnabled()) {
                            nextButton.setEnabled(true);
                        }

                        selectedPosition = position;
                        // Redraws the rows so that the radio buttons show the new selection.
                        resizeListView();
                    }
                });

        nextButton = (Button) findViewById(R.id.next);
        noDeviceLayout = (LinearLayout) findViewById(R.id.noDeviceFound);
        scrollView = (ScrollView) findViewById(R.id.find_device_scrollview);

        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        // A search starts without user action only when location is already granted and one
        // protocol is present. Only the BT fragment and the generic BTLE fragment are started this
        // way; other setups wait for the user.
        if (permissionHelper != null && permissionHelper.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
                && networkTypes.size() == 1) {
            switch (networkTypes.get(0)) {
                case BT:
                    if (btFragment != null) {
                        btFragment.requestStart();
                    }
                    break;

                case BTLE:
                    if (bleFragment != null) {
                        bleFragment.requestScan();
                    }
            }
        }

        // Missing permissions are collected first and then asked for in a single request;
        // onRequestPermissionsResult handles the answer under request code 0.
        if (permissionHelper != null) {
            if (!permissionHelper.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                permissionHelper.addPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (!permissionHelper.isGranted(Manifest.permission.CAMERA)) {
                permissionHelper.addPermission(Manifest.permission.CAMERA);
            }

            if (permissionHelper.pendingCount() > 0) {
                permissionHelper.requestPending();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration with ConnectionManager happens only on non-tablet devices, and onStop
        // mirrors this check when unregistering.
        if (!AppUtils.isTablet(this)) {
            ConnectionManager.getInstance(this).register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop fragments
        stopFragments();

        if (!AppUtils.isTablet(this)) {
            ConnectionManager.getInstance(this).unregister();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with showDialog in onResume, so the ANT+ dialog is only up while the activity is
        // in the foreground.
        antPlusController.dismissDialog();

        // Stop fragments
        stopFragments();

        // Closes the database that onResume reopens. onClickNext and onClickBitGym also reopen it
        // if they find it closed.
        dbHelper.dbHelper.close();
    }

    @Override
    protected void onResume() {
        super.onResume();

        antPlusController.showDialog();

        dbHelper.open();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 comes from both onClickNext and onClickBitGym. A result code of 2 keeps
        // this screen open so another device can be picked. Any other result, such as RESULT_OK
        // (-1) or RESULT_CANCELED (0), finishes this screen with result 1 and the new ProfileId.
        switch (requestCode) {
            case 1:
                switch (resultCode) {
                    case 2:
                        break;
                    default:
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("ProfileId", profileId);

                        setResult(1, returnIntent);
                        finish();
                }

                break;
        }
    }

    /**
     * Stops the searches of the fragments that exist, skipping null ones. It is called from
     * onPause, onStop and onClickNext, so it may run more than once in a row.
     */
    private void stopFragments() {
        if (bleFragment != null) {
            bleFragment.stopScan();
        }

        if (bleScanFragment != null) {
            bleScanFragment.stopDiscovery();
        }

        if (pafersBleFragment != null) {
            pafersBleFragment.stopScan();
        }

        if (bleKettlerFragment != null) {
            bleKettlerFragment.stopDiscovery();
        }

        if (bleSunwayFragment != null) {
            bleSunwayFragment.stopScan();
        }

        if (compuTrainerFragment != null) {
            compuTrainerFragment.finishScan();
        }

        if (btFragment != null) {
            btFragment.stopDiscovery();
        }

        if (antPlusFragment != null) {
            antPlusFragment.stopSearch();
        }
    }

    public void onClickNext(View view) {
        // Without this check an empty list would reach discoveredDevices.get. Next is enabled only
        // by a row tap, and onDeviceFound disables it again whenever it resets selectedPosition to
        // -1.
        if (discoveredDevices.size() <= 0) {
            return;
        }

        stopFragments();

        SensorConfig device = discoveredDevices.get(selectedPosition);

        // 31 is the equipment number that onClickBitGym stores for the camera entry, so such a row
        // takes that path instead.
        if (device.deviceNumber == 31) {
            onClickBitGym(view);
            return;
        }

        if (!dbHelper.database.isOpen()) {
            dbHelper.open();
        }

        int channel, deviceNumber, index;

        channel = device.channel;
        deviceNumber = device.deviceNumber;

        // In LoginDialog.Mode.FIRST, lastFetchId is used as the profile index; otherwise the
        // device's channel is used.
        index = appSettings.retryCount == LoginDialog.Mode.FIRST ? appSettings.lastFetchId : channel;

        ProfileDao profileDao = new ProfileDao(dbHelper.database);

        Profile profile =
                profileDao.addProfile(index, device.enabled, device.note, device.sensorKind);

        // Stored so that onActivityResult can return it.
        profileId = profile.id;

        EquipmentDao equipmentDao = new EquipmentDao(dbHelper.database);

        Equipment equipment =
                equipmentDao.addEquipment(device.deviceName, device.address, deviceNumber, device.description);

        equipmentDao.linkProfileEquipment(profile, equipment, true);

        Intent i = new Intent(this, ProfileDetailsActivity.class);

        boolean showPopup = true;

        // Looks up the model whose id matches the new equipment and stops at the first match. A
        // generic model goes to EquipmentDetectionAdvanced without the toast. With no match, or a
        // non-generic match, ProfileDetailsActivity opens and the toast is shown.
        Trainer.EquipmentModel[] models = Trainer.EquipmentModel.values();
        for (Trainer.EquipmentModel model : models) {
            if (model.id == equipment.jalriliaEquipmentId) {
                if (model.generic) {
                    showPopup = false;
                    i = new Intent(this, EquipmentDetectionAdvanced.class);
                }

                break;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putLong("ProfileId", profileId);
        bundle.putBoolean("ProfileSetDefault", true);
        bundle.putInt("EquipmentId", equipment.jalriliaEquipmentId);

        i.putExtras(bundle);
        // Request code 1 routes the result to onActivityResult, which may finish this screen.
        startActivityForResult(i, 1);

        // Notify user if equipment was created automatically
        if (showPopup) {
            Toast.makeText(this, R.string.profile_equipment_created, Toast.LENGTH_LONG).show();
        }
    }

    public void onClickBitGym(View view) {
        if (!dbHelper.database.isOpen()) {
            dbHelper.open();
        }

        // Outside first-login mode the index is fixed at 1.
        long id = 1;

        int index = appSettings.retryCount == LoginDialog.Mode.FIRST ? appSettings.lastFetchId : (int) id;

        ProfileDao profileDao = new ProfileDao(dbHelper.database);

        // The camera profile is always stored with an empty note and CADENCE as its sensor kind.
        Profile profile = profileDao.addProfile(index, false, "", EquipmentLoader.SensorKind.CADENCE);

        profileId = profile.id;

        EquipmentDao equipmentDao = new EquipmentDao(dbHelper.database);

        // Equipment number 31 is the value that onClickNext checks to send camera rows here.
        Equipment equipment =
                equipmentDao.addEquipment(getString(R.string.front_camera), "", 31, "");

        equipmentDao.linkProfileEquipment(profile, equipment, true);

        Intent i = new Intent(this, EquipmentDetectionAdvanced.class);

        Bundle bundle = new Bundle();
        bundle.putLong("ProfileId", profileId);
        // Tells EquipmentDetectionAdvanced that the profile uses camera detection; equipment ids
        // are not passed.
        bundle.putBoolean("ProfileBitGym", true);

        i.putExtras(bundle);
        startActivityForResult(i, 1);
    }

    @Override
    public void onSensorConfigured(SensorConfig sensor) {
        new StringBuilder("onDeviceDiscovered ").append(sensor.deviceName);

        // The array is sorted again on each call because binarySearch needs sorted input.
        Arrays.sort(supportedIds);
        // Sensors whose deviceNumber is not in supportedIds are ignored, and the list stays
        // unchanged.
        if (Arrays.binarySearch(supportedIds, sensor.deviceNumber) >= 0) {
            discoveredDevices.add(sensor);

            // The rows are redrawn on the UI thread because this callback may arrive on another
            // thread.
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            resizeListView();
                        }
                    });

            // Posted so that the scroll runs after the list's new height has been laid out, which
            // brings the newest row into view.
            scrollView.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            scrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    });
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // permissions and grantResults are parallel arrays, so index i ties each name to
                // its result.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;

                        // Each search button is checked for null as well as its fragment, since
                        // the button may not exist until the fragment's view has been created.
                        if (btFragment != null && btFragment.discoveryButton != null) {
                            btFragment.discoveryButton.setEnabled(granted);
                        }

                        if (bleFragment != null && bleFragment.searchButton != null) {
                            bleFragment.searchButton.setEnabled(granted);
                        }

                        if (bleScanFragment != null && bleScanFragment.discoveryButton != null) {
                            bleScanFragment.discoveryButton.setEnabled(granted);
                        }

                        if (pafersBleFragment != null && pafersBleFragment.searchButton != null) {
                            pafersBleFragment.searchButton.setEnabled(granted);
                        }

                        if (bleKettlerFragment != null && bleKettlerFragment.discoveryButton != null) {
                            bleKettlerFragment.discoveryButton.setEnabled(granted);
                        }

                        if (bleEndexFragment != null && bleEndexFragment.discoveryButton != null) {
                            bleEndexFragment.discoveryButton.setEnabled(granted);
                        }

                        if (bleSunwayFragment != null && bleSunwayFragment.searchButton != null) {
                            bleSunwayFragment.searchButton.setEnabled(granted);
                        }
                    } else if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        // The camera answer only affects the BitGym button, turning it on or off.
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            if (bitGymFragment != null) {
                                bitGymFragment.setButtonEnabled(true);
                            }
                        } else {
                            if (bitGymFragment != null) {
                                bitGymFragment.setButtonEnabled(false);
                            }
                        }
                    }
                }

                break;
        }
    }

    @Override
    public void onDeviceFound(Trainer.ProtocolType networkType) {
        // Rebuilds the list without the rows of this protocol. For example, [BT a, BTLE b, BT c]
        // with networkType BT becomes [BTLE b].
        List<SensorConfig> copyList = new ArrayList<SensorConfig>(discoveredDevices);

        discoveredDevices.clear();
        for (int i = 0; i < copyList.size(); i++) {
            SensorConfig info = copyList.get(i);
            if (info.sensorInfo != networkType) {
                discoveredDevices.add(info);
            }
        }

        noDeviceLayout.setVisibility(View.GONE);

        // Removing rows shifts positions, so the selection is cleared and Next is disabled until
        // the user taps again.
        selectedPosition = -1;
        nextButton.setEnabled(false);
        setProgressBarIndeterminateVisibility(Boolean.TRUE);
        activateEquipmentView.setVisibility(View.VISIBLE);

        // Marks the protocol as searching; onDeviceLost removes it again.
        activeScanTypes.add(networkType);

        resizeListView();
    }

    /**
     * The list sits inside a ScrollView, so its height is set to the sum of its rows. For example,
     * three rows of 100 px with a 2 px divider give 300 + 2 * 2 = 304.
     */
    private void resizeListView() {
        deviceAdapter.notifyDataSetChanged();

        ListView lv = getListView();
        ListAdapter adapter = lv.getAdapter();

        int totalHeight = 0;

        for (int i = 0; i < adapter.getCount(); i++) {
            // A fresh row view is built for each position because only its measured height is
            // needed.
            View listItem = adapter.getView(i, null, lv);

            // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
            // natural height.
            listItem.measure(0, 0);

            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + (lv.getDividerHeight() * (adapter.getCount() - 1));

        lv.setLayoutParams(params);
    }

    @Override
    public void onDeviceLost(Trainer.ProtocolType networkType) {
        // List.remove(Object) removes only the first matching entry.
        activeScanTypes.remove(networkType);
        // The spinner and the hint hide only once no protocol is still searching. The "no device"
        // view appears only if nothing was found by then.
        if (activeScanTypes.size() == 0) {
            setProgressBarIndeterminateVisibility(Boolean.FALSE);
            activateEquipmentView.setVisibility(View.GONE);

            if (discoveredDevices.size() == 0) {
                noDeviceLayout.setVisibility(View.VISIBLE);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSearchStarted() {
        // If the USB service is installed, a toast reports the ANT adapter as not available;
        // otherwise the user is asked to install the service.
        if (antPlusController.isUsbServiceInstalled()) {
            Toast.makeText(
                    ProfileFindDeviceActivity.this, R.string.ant_adapter_not_available, Toast.LENGTH_LONG).show();
        } else {
            antPlusController.promptUsbServiceInstall();
        }
    }

    @Override
    public void onDependencyMissing(String name, String url) {
        antPlusController.showMissingDependencyDialog(name, url);
    }

    /**
     * Reads the outer discoveredDevices list directly, so the count and rows follow that list.
     * notifyDataSetChanged in resizeListView is what refreshes the rows.
     */
    final class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public DeviceAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return discoveredDevices.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself; the device is looked up from discoveredDevices where
            // needed.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and every field set below is overwritten for the
            // current device.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.profile_find_device_activity_row, parent, false);
            }

            SensorConfig sensorInfo = discoveredDevices.get(position);

            TextView nameView = (TextView) convertView.findViewById(R.id.name);
            nameView.setText(sensorInfo.deviceName);

            TextView uniqueId = (TextView) convertView.findViewById(R.id.uniqueId);
            // An empty description hides the second line of the row instead of showing a blank
            // one.
            if (sensorInfo.description.equals("")) {
                uniqueId.setVisibility(View.GONE);
            } else {
                uniqueId.setVisibility(View.VISIBLE);
                uniqueId.setText(sensorInfo.description);
            }

            ImageView networkView = (ImageView) convertView.findViewById(R.id.networkType);
            // The icon comes from the device's protocol type.
            networkView.setBackgroundResource(sensorInfo.sensorInfo.iconRes);

            // Radio states are changed only once a row has been selected; before that, each row
            // keeps the layout's default state.
            if (selectedPosition != -1) {
                RadioButton radio = (RadioButton) convertView.findViewById(R.id.choice);
                if (selectedPosition == position) {
                    radio.setChecked(true);
                } else {
                    radio.setChecked(false);
                }
            }

            return convertView;
        }
    }
}
