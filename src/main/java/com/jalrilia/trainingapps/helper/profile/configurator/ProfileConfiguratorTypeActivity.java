/*
 * Shows up to five equipment type buttons, filtered by AppConfig.tilesUrl, and opens
 * ProfileConfiguratorBrandActivity for result with request code 0 for the chosen TrainerType.
 * onEquipmentButtonClick maps a clicked view's id to that type. In some configurations it instead
 * shows a dialog that points to another app's store page. When the brand screen returns result
 * code 1, its ProfileId is copied into this activity's result and the screen finishes.
 */
package com.jalrilia.trainingapps.helper.profile.configurator;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.AppConfig;
import unnamed.R;
import unnamed.TrainerBridge;
import unnamed.TrainerBridge.TrainerType;
import unnamed.TypeView;

public class ProfileConfiguratorTypeActivity extends Activity implements TypeView {

    private TextView stepText;

    private LinearLayout homeTrainerButton;
    private LinearLayout exerciseBikeButton;
    private LinearLayout treadmillButton;
    private LinearLayout ellipticalButton;
    private LinearLayout rowingMachineButton;

    private TrainerBridge presenter;

    /**
     * tilesUrl decides which buttons are hidden and which clicks open the store dialog instead of
     * navigating.
     */
    private AppConfig settings = AppConfig.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_configurator_type);

        stepText = (TextView) findViewById(R.id.tvStep);

        homeTrainerButton = (LinearLayout) findViewById(R.id.llWideButtonHomeTrainer);
        exerciseBikeButton = (LinearLayout) findViewById(R.id.llWideButtonExerciseBike);
        treadmillButton = (LinearLayout) findViewById(R.id.llWideButtonTreadmill);
        ellipticalButton = (LinearLayout) findViewById(R.id.llWideButtonElliptical);
        rowingMachineButton = (LinearLayout) findViewById(R.id.llWideButtonRowingMachine);

        // Set only in the btwinTraining case, where one button remains, so that onCreate can go
        // straight to the brand screen.
        TrainerType preselectedEquipmentType = TrainerType.NONE;

        settings = AppConfig.getInstance();
        // tilesUrl must be non-null, since a switch on a null String throws. btwinTraining shows
        // only the home trainer and preselects it, while bhByJalrilia and kettmaps hide the home
        // trainer. Any other value keeps all five buttons.
        switch (settings.tilesUrl) {
            case "btwinTraining":
                exerciseBikeButton.setVisibility(View.GONE);
                treadmillButton.setVisibility(View.GONE);
                ellipticalButton.setVisibility(View.GONE);
                rowingMachineButton.setVisibility(View.GONE);

                preselectedEquipmentType = TrainerType.HOME_TRAINER;
                break;
            // trainer and fitness keep all buttons visible; their differences appear only on
            // click.
            case "trainer":
                break;
            case "fitness":
                break;
            case "bhByJalrilia":
            case "kettmaps":
                homeTrainerButton.setVisibility(View.GONE);
                break;
        }

        // Fills the step string's two placeholders with 1 and 4.
        stepText.setText(String.format(getString(R.string.profile_configurator_step), "1", "4"));

        presenter = new TrainerBridge(this);

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Auto open next activity when only one device is available to create a profile
        if (preselectedEquipmentType != TrainerType.NONE) {
            // Runs after the rest of setup, so backing out of the brand screen returns to this
            // screen showing only the home trainer button.
            openBrandScreen(preselectedEquipmentType);
        }
    }

    /**
     * In the fitness configuration the home trainer, and in the trainer configuration the exercise
     * bike, open the store dialog and return without navigating. An unrecognized id leaves NONE.
     */
    public void onEquipmentButtonClick(View v) {
        TrainerType clickedEquipmentType = TrainerType.NONE;

        int itemId = v.getId();

        if (itemId == R.id.llWideButtonHomeTrainer) {
            if (settings.tilesUrl.equals("fitness")) {
                // The market link is tried first, with the https store page as the fallback.
                showUnavailableDialog("Acme Trainer", "market://details?id=com.jalrilia.trainer", "https://play.google.com/store/apps/details?id=com.jalrilia.trainer");
                return;
            }

            clickedEquipmentType = TrainerType.HOME_TRAINER;
        } else if (itemId == R.id.llWideButtonExerciseBike) {
            if (settings.tilesUrl.equals("trainer")) {
                showUnavailableDialog("Acme Fitness", "market://details?id=com.jalrilia.fitness", "https://play.google.com/store/apps/details?id=com.jalrilia.fitness");
                return;
            }

            clickedEquipmentType = TrainerType.EXERCISE_BIKE;
        } else if (itemId == R.id.llWideButtonTreadmill) {
            clickedEquipmentType = TrainerType.TREADMILL;
        } else if (itemId == R.id.llWideButtonElliptical) {
            clickedEquipmentType = TrainerType.ELLIPTICAL;
        } else if (itemId == R.id.llWideButtonRowingMachine) {
            clickedEquipmentType = TrainerType.ROWING_MACHINE;
        }

        openBrandScreen(clickedEquipmentType);
    }

    /**
     * The NONE guard means an unrecognized id or an absent preselection never starts the brand
     * screen.
     */
    private void openBrandScreen(TrainerType clickedEquipmentType) {
        if (clickedEquipmentType != TrainerType.NONE) {
            Intent intent = new Intent(ProfileConfiguratorTypeActivity.this, ProfileConfiguratorBrandActivity.class);
            intent.putExtra("argEquipmentType", clickedEquipmentType);
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;
        if (item.getItemId() == android.R.id.home) {
            finish();
            bReturn = true;
        } else {
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        new StringBuilder("TYPE finish req ").append(requestCode).append(" res ").append(resultCode);

        // Only request 0 with result code 1 is passed on; a missing ProfileId extra becomes -1,
        // and a null data intent yields a result with no ProfileId.
        if (requestCode == 0) {
            if (resultCode == 1) {

                Intent resultIntent = new Intent();
                if (data != null) {
                    long profileId = data.getLongExtra("ProfileId", -1);
                    resultIntent.putExtra("ProfileId", profileId);
                }
                setResult(resultCode, resultIntent);
                finish();

            }
        }
    }

    /**
     * Builds and shows the dialog on the UI thread; setCancelable(false) blocks the back key and
     * outside touches, so the user must pick one of the buttons.
     */
    private void showUnavailableDialog(final String appName, final String marketUrl, final String webUrl) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                android.app.AlertDialog.Builder adb = new android.app.AlertDialog.Builder(ProfileConfiguratorTypeActivity.this)
                        .setTitle(getString(R.string.profile_configurator_type_not_available_title))
                        .setMessage(String.format(getString(R.string.profile_configurator_type_not_available_message), appName))
                        .setPositiveButton(getString(R.string.error_launch_app_recommended_update_available_goto_playstore), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Open Play Store app in market mode
                                try {
                                    // If no app handles the market link, startActivity throws
                                    // ActivityNotFoundException, which the catch block answers by
                                    // opening the web address.
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                                    startActivity(marketIntent);
                                } catch (ActivityNotFoundException anfe) {
                                    // Open web browser mode
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                                    startActivity(webIntent);
                                }
                            }
                        })
                        .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .setIcon(android.R.drawable.ic_dialog_alert);

                adb.show();
            }
        });
    }
}
