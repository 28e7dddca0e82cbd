/*
 * Last of four configurator steps: runs a ProtocolSession for the chosen brand, model and
 * protocol, lists each sensor the session reports as configured, and turns the user's pick into a
 * recorded sample and a profile. The session reports back through SensorConfigListener,
 * DeviceSearchListener and SessionListener, and the callbacks that touch views post that work with
 * runOnUiThread. A pick is recorded at once, except for a treadmill or elliptical with one of four
 * device numbers, which opens a calibration dialog whose shoe-down and shoe-up buttons lead to
 * finishSession and reset. When updateSample supplies a profile id, the profile details screen
 * opens with request code 1, and its return sets result 1 with that id and finishes. The session
 * is stopped in onPause and restarted in onResume with a cleared list.
 */
package com.jalrilia.trainingapps.helper.profile.configurator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrilia.trainingapps.helper.profile.ProfileDetailsActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.DeviceSearchListener;
import unnamed.Workout;
import unnamed.FootpodConnection;
import unnamed.Protocol;
import unnamed.ProtocolSession;
import unnamed.SensorConfig;
import unnamed.SensorConfigListener;
import unnamed.SessionListener;
import unnamed.Trainer;
import unnamed.TrainerBridge;
import unnamed.UsbServiceHelper;
import unnamed.WorkoutStep;

public class ProfileConfiguratorDiscoveryActivity extends Activity implements SensorConfigListener, DeviceSearchListener, SessionListener
{
    private TextView stepText;
    private TextView titleText;
    private ProgressBar progressBar;
    private TextView noEquipmentText;
    private TextView permissionErrorText;
    private TextView antPlusErrorText;

    private RecyclerView devicesList;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    private UsbServiceHelper usbHelper;

    /**
     * Created in onCreate and never replaced; the permission retry, the dialog buttons and the
     * lifecycle methods all act on this one instance.
     */
    ProtocolSession session;

    Workout brand;
    WorkoutStep model;
    private Protocol protocol;

    AlertDialog dialog;
    /**
     * Stays null until a calibration device is tapped, so setSearching and finishSession do
     * nothing before the dialog exists.
     */
    View dialogView;
    /**
     * The device tapped last; the retry button reconnects to it and reset records it.
     */
    SensorConfig selectedDevice;

    /**
     * Set once the profile details screen returns, after which onResume no longer restarts
     * discovery.
     */
    private boolean profileCreated;
    /**
     * Stays -1 until updateSample supplies an id.
     */
    private long profileId = -1;
    /**
     * Set in onPause, so onResume restarts the session only after a pause and not on the first
     * resume after onCreate.
     */
    private boolean paused;

    TrainerBridge.TrainerType equipmentType = TrainerBridge.TrainerType.NONE;
    private AppConfig config = AppConfig.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_configurator_discovery);

        Bundle extras = getIntent().getExtras();
        String equipmentTypeName = extras.getString("argEquipmentTypeName");
        equipmentType = (TrainerBridge.TrainerType)extras.getSerializable("argEquipmentType");
        brand = extras.getParcelable("argEquipmentBrand");
        model = extras.getParcelable("argEquipmentModel");
        protocol = extras.getParcelable("argEquipmentProtocol");
        String technoName = extras.getString("argEquipmentTechnoName");

        stepText = (TextView)findViewById(R.id.tvStep);
        titleText = (TextView)findViewById(R.id.tvTitleEquipmentTypeAndModelAndProtocol);
        progressBar = (ProgressBar)findViewById(R.id.pbDiscovery);
        noEquipmentText = (TextView)findViewById(R.id.tvErrorNoEquipment);
        permissionErrorText = (TextView)findViewById(R.id.tvErrorPermission);
        antPlusErrorText = (TextView)findViewById(R.id.tvErrorANTPlus);

        devicesList = (RecyclerView)findViewById(R.id.rvDiscoveredEquipments);

        stepText.setText(String.format(getString(R.string.profile_configurator_step), "4", "4"));
        // The title joins the type name, brand name, model label and technology name as A > B > C
        // (D).
        titleText.setText(String.format("%1$s > %2$s > %3$s (%4$s)", equipmentTypeName, brand.name, model.label, technoName));

        devicesList.setHasFixedSize(true);
        devicesList.setNestedScrollingEnabled(false);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        devicesList.setLayoutManager(layoutManager);

        session = new ProtocolSession(this, brand, model, protocol);
        usbHelper = new UsbServiceHelper(this);

        // Tapping the permission error asks for the permissions again
        permissionErrorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                if (session != null)
                    session.checkPermissions();
            }
        });

        // Cancelled until a profile has been created.
        setResult(RESULT_CANCELED);
        // For these two tilesUrl values, the discovery message is replaced with the
        // pedal-to-activate-sensor text.
        if(config.tilesUrl.equals("trainer") || config.tilesUrl.equals("btwinTraining") )
        {
            final TextView text=(TextView) findViewById(R.id.tvDiscoveryMessage);
            if (text!=null)
              text.setText(getResources().getString(R.string.profile_configurator_discovery_message_pedal_activate_sensor));
        }
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy()
    {
        session.stop();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            handled = true;
            finish();
        }

        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 1 is the profile details screen opened by updateSample. Whatever its result
        // code, the profile counts as created, so result 1 with profileId goes back to the caller.
        if (requestCode == 1)
        {
            profileCreated = true;
            Intent result = new Intent();
            result.putExtra("ProfileId", profileId);
            setResult(1, result);

            finish();
        }
        else if (requestCode == 4)
        {
            if (resultCode == RESULT_CANCELED)
            {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // For request code 0, each granted entry for coarse location or camera calls
        // startProtocol. Denied entries start nothing, so tapping the permission error text is the
        // way to ask again.
        switch (requestCode)
        {
            case 0:
            {
                for (int i=0; i<permissions.length; ++i)
                {
                    if (permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            session.startProtocol();
                    }
                    else if (permissions[i].equals(Manifest.permission.CAMERA))
                    {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            session.startProtocol();
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Paired with dismissDialog in onPause.
        usbHelper.showDialog();

        if (!profileCreated)
        {
            // On a resume after a pause, devices found earlier are cleared first so the new scan
            // repopulates the list from empty.
            if (session != null && paused)
            {
                if (adapter != null)
                {
                    ((DeviceAdapter)adapter).devices.clear();
                    adapter.notifyDataSetChanged();
                }

                session.startProtocol();
            }

            paused = false;
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Discovery is stopped while the screen is hidden; onResume restarts it unless a profile
        // was created.
        paused = true;
        usbHelper.dismissDialog();

        if (session != null)
            session.stop();
    }

    @Override
    public final void onSensorConfigured(final SensorConfig sensorConfig)
    {
        // Runs on the UI thread. The first sensor creates the adapter and hides the no-equipment
        // text. Each call appends, so a sensor reported twice appears twice.
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                noEquipmentText.setVisibility(View.GONE);
                if (adapter == null)
                {
                    adapter = new DeviceAdapter();
                    devicesList.setAdapter(adapter);
                }

                DeviceAdapter deviceAdapter = (DeviceAdapter)adapter;
                deviceAdapter.devices.add(sensorConfig);
                deviceAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Intentionally empty; the list is filled only through onSensorConfigured.
     */
    @Override
    public final void onDeviceFound(Trainer.ProtocolType device)
    {

    }

    @Override
    public final void onDeviceLost(Trainer.ProtocolType device)
    {

    }

    /**
     * Shows the ANT+ error text when the USB service is installed, and otherwise prompts the user
     * to install the service.
     */
    @Override
    public final void onSearchStarted()
    {
        if (usbHelper.isUsbServiceInstalled()) {
            antPlusErrorText.setVisibility(View.VISIBLE);
        } else {
            usbHelper.promptUsbServiceInstall();
        }
    }

    @Override
    public final void onDependencyMissing(String dependencyName, String link)
    {
        // Delegates to the USB helper, which shows the dependency name and its link.
        usbHelper.showMissingDependencyDialog(dependencyName, link);
    }

    @Override
    public final void updateSample(long profileId, int equipmentId)
    {
        // The session is stopped before leaving. The id is kept for onActivityResult, and profile
        // details opens with request code 1, flagged as the default profile for the given
        // equipment id.
        if (session != null)
            session.stop();

        this.profileId = profileId;

        Intent intent = new Intent(this, ProfileDetailsActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("ProfileId", this.profileId);
        bundle.putBoolean("ProfileSetDefault", true);
        bundle.putInt("EquipmentId", equipmentId);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);

        Toast.makeText(this, R.string.profile_equipment_created, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void setConnected(final boolean connected)
    {
        // The three status views change together on the UI thread: connected hides the
        // no-equipment text and the progress bar and shows the permission text, and not connected
        // does the reverse.
        runOnUiThread(new Runnable() {
            public final void run() {
                noEquipmentText.setVisibility(connected ? View.GONE : View.VISIBLE);
                progressBar.setVisibility(connected ? View.GONE : View.VISIBLE);
                permissionErrorText.setVisibility(connected ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public final void setSearching(final boolean isShoeUp)
    {
        // After a connection attempt the dialog leaves its connecting state and shows either the
        // shoe-down step, when isShoeUp is true, or the error panel with its Retry button.
        if (dialogView != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LinearLayout connectingLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodConnecting);
                    LinearLayout errorLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodError);
                    LinearLayout shoeDownLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodShoeDown);

                    connectingLayout.setVisibility(View.GONE);

                    if (isShoeUp)
                        shoeDownLayout.setVisibility(View.VISIBLE);
                    else
                        errorLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public final void finishSession()
    {
        // Moves the dialog from the shoe-down step to the shoe-up step; the shoe-down button calls
        // this after sending COMMAND_ZERO.
        if (dialogView != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    LinearLayout shoeDownLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodShoeDown);
                    LinearLayout shoeUpLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodShoeUp);

                    shoeDownLayout.setVisibility(View.GONE);
                    shoeUpLayout.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public final void reset()
    {
        // Reached from the shoe-up button after COMMAND_RESET: the footpod connection is dropped
        // and then selectedDevice is recorded with the current brand and model.
        session.disconnect();
        session.recordSample(selectedDevice, brand, model);
    }

    /**
     * devices starts empty, grows only through onSensorConfigured and is cleared by onResume after
     * a pause.
     */
    public final class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder>
    {
        List<SensorConfig> devices = new ArrayList<>();

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(
                R.layout.profile_configurator_found_device_line, viewGroup, false);


            return new ViewHolder(v);
        }

        public final class ViewHolder extends RecyclerView.ViewHolder
        {
            public LinearLayout deviceWithAddress;
            public TextView deviceName;
            public TextView deviceAddress;
            public TextView deviceNameWithoutAddress;

            public ViewHolder(View itemView)
            {
                super(itemView);
                deviceWithAddress = (LinearLayout)itemView.findViewById(R.id.llDeviceWithAddress);
                deviceName = (TextView)itemView.findViewById(R.id.tvDeviceName);
                deviceAddress = (TextView)itemView.findViewById(R.id.tvDeviceAddress);
                deviceNameWithoutAddress = (TextView)itemView.findViewById(R.id.tvDeviceNameWithoutAddress);
            }
        }

        @Override
        public final void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            final SensorConfig device = devices.get(position);

            // Bitgym-type devices show a single name line with the name-and-address row hidden;
            // other devices show the name with the description beneath it.
            if (Trainer.isBitgymType(device.deviceNumber))
            {
                viewHolder.deviceWithAddress.setVisibility(View.GONE);
                viewHolder.deviceNameWithoutAddress.setVisibility(View.VISIBLE);
                viewHolder.deviceNameWithoutAddress.setText(device.deviceName);
            }
            else
            {
                viewHolder.deviceName.setText(device.deviceName);
                viewHolder.deviceAddress.setText(device.description);
            }

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Remembered so the retry and reset steps use the device this dialog was
                    // opened for.
                    selectedDevice = device;

                    // These devices on a treadmill or elliptical go through the footpod calibration dialog first
                    if ((equipmentType == TrainerBridge.TrainerType.TREADMILL || equipmentType == TrainerBridge.TrainerType.ELLIPTICAL)
                        && (device.deviceNumber == 16 || device.deviceNumber == 22 || device.deviceNumber == 24 || device.deviceNumber == 23))
                    {
                        // Discovery stops before the calibration connection is opened.
                        session.stop();

                        // Inflated without a parent because the dialog supplies the window that
                        // holds it.
                        dialogView = LayoutInflater.from(ProfileConfiguratorDiscoveryActivity.this).inflate(R.layout.dialog_calibration_eunsung, null, false);
                        Button retryButton = (Button)dialogView.findViewById(R.id.btFootpodRetry);
                        Button shoeDownButton = (Button)dialogView.findViewById(R.id.btFootpodShoeDown);
                        Button shoeUpButton = (Button)dialogView.findViewById(R.id.btFootpodShoeUp);

                        retryButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                LinearLayout connectingLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodConnecting);
                                LinearLayout errorLayout = (LinearLayout)dialogView.findViewById(R.id.llFootpodError);

                                errorLayout.setVisibility(View.GONE);
                                connectingLayout.setVisibility(View.VISIBLE);

                                // Returns the dialog to its connecting state and reconnects using
                                // the device description, the same value shown in the address row.
                                session.connectSensor(selectedDevice.description);
                            }
                        });

                        shoeDownButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                // Acts only while the session has an open connection; otherwise
                                // the tap does nothing.
                                ProtocolSession currentSession = session;
                                if (currentSession.connection != null)
                                {
                                    currentSession.connection.sendData(FootpodConnection.COMMAND_ZERO);
                                    currentSession.view.finishSession();
                                }
                            }
                        });

                        shoeUpButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                ProtocolSession currentSession = session;
                                if (currentSession.connection != null)
                                {
                                    currentSession.connection.sendData(FootpodConnection.COMMAND_RESET);
                                    currentSession.view.reset();
                                }
                            }
                        });

                        dialog = new AlertDialog.Builder(ProfileConfiguratorDiscoveryActivity.this)
                            .setView(dialogView)
                            .setNeutralButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    setResult(RESULT_CANCELED);
                                    ProfileConfiguratorDiscoveryActivity.this.finish();
                                }
                            }).create();

                        // Requested before show, since window features must be set before the
                        // dialog's content is installed.
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.show();

                        // Opens the connection the shoe-down and shoe-up buttons send their
                        // commands over.
                        session.connectSensor(selectedDevice.description);
                    }
                    else
                        session.recordSample(device, brand, model);
                }
            });
        }

        @Override
        public final int getItemCount()
        {
            // Counts only the sensors appended since the last clear in onResume.
            return devices.size();
        }
    }
}
