/*
 * Shows the profile list and profile details, in one pane when the layout has fragment_container
 * and in two panes otherwise. In one pane, onCreate adds ProfileListFragment, and a selection
 * replaces it with ProfileDetailsFragment on the back stack. In two panes, both fragments are
 * looked up by id and a selection updates them in place. The menu creates profiles through
 * ProfileFindDeviceActivity, deletes the selected profile with its equipment links, and saves the
 * selection as the default under the currentProfileId preference. onProfileSelected shows the
 * set-as-default item only when the selection differs from currentProfileId.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.github.amlcurran.showcaseview.ShowcaseView;

import unnamed.R;
import unnamed.AppUtils;
import unnamed.ConnectionManager;
import unnamed.DatabaseManager;
import unnamed.EquipmentDao;
import unnamed.ProfileDao;
import unnamed.ProfileSelectionListener;

public class ProfileActivity extends FragmentActivity implements ProfileSelectionListener {
    private static final String logTag = ProfileActivity.class.getSimpleName();
    private ShowcaseView showcaseView;
    /**
     * The default profile as this activity knows it, starting from the ProfileId extra.
     */
    private long currentProfileId = -1;
    /**
     * Last id passed to onProfileSelected; the delete and set-default actions act on it.
     */
    private long selectedProfileId = -1;
    private ProfileDao profileDao;
    private DatabaseManager databaseHelper;
    private AlertDialog deleteDialog;
    /**
     * Null until onCreateOptionsMenu runs, so every use checks it first.
     */
    private MenuItem setAsDefaultItem = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_activity_profile);

        // Open database.
        databaseHelper = new DatabaseManager(this);
        databaseHelper.open();
        // The DAO is rebuilt every time the database is opened, because it wraps the handle that
        // is current when it is created.
        openProfileDao();

        Bundle bundle = getIntent().getExtras();
        currentProfileId = bundle.getLong("ProfileId");

        StringBuilder output = new StringBuilder();
        output.append("EXTRA_PROFILE_ID ");
        output.append(currentProfileId);

        // A layout containing fragment_container is the single-pane one.
        if (findViewById(R.id.fragment_container) != null) {
            // After recreation the fragment manager restores the list itself, so adding it again
            // would stack a duplicate.
            if (savedInstanceState != null) {
                return;
            }

            ProfileListFragment profileListFragment = new ProfileListFragment();
            profileListFragment.setArguments(getIntent().getExtras());

            getFragmentManager().beginTransaction().add(R.id.fragment_container, profileListFragment).commit();
        } else {
            // In two panes, the starting profile is selected and highlighted straight away.
            onProfileSelected(currentProfileId);
            refreshProfileList(currentProfileId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // ConnectionManager is registered only on non-tablets; onStop applies the same check, so
        // register and unregister stay paired.
        if (!AppUtils.isTablet(this)) {
            ConnectionManager.getInstance((Context) this).register(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (!AppUtils.isTablet(this)) {
            ConnectionManager.getInstance((Context) this).unregister();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Close database.
        databaseHelper.dbHelper.close();

        if (showcaseView != null && showcaseView.isShown()) {
            showcaseView.hide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Open database.
        databaseHelper.open();
        // onPause closed the database, so it is reopened here and the DAO rebuilt on the new
        // handle.
        openProfileDao();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        final int itemId = item.getItemId();

        if (itemId == R.id.profileCreate) {
            // Request code 0 routes the result to the first case in onActivityResult.
            startActivityForResult(new Intent(this, ProfileFindDeviceActivity.class), 0);
        } else if (itemId == R.id.profileRemove) {
            deleteDialog = new AlertDialog.Builder(this).setTitle(R.string.dialog_title_delete_entry)
                                                        .setMessage(R.string.dialog_message_delete_entry)
                                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ProfileActivity.this);

                    // The default-profile preference is removed only when it holds
                    // selectedProfileId, so a stale default is not left behind.
                    if (sharedPreferences.contains("currentProfileId") && sharedPreferences.getLong("currentProfileId", -1) == selectedProfileId) {
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.remove("currentProfileId");
                        editor.commit();
                    }

                    // Deletes the profile row and its profile_equipment rows by id, then reloads
                    // the list fragment if one is on screen.
                    profileDao.database.delete("profile", "_id = " + selectedProfileId, null);
                    new EquipmentDao(databaseHelper.database).database.delete("profile_equipment", "pre_pro_id = " + selectedProfileId, null);

                    ProfileListFragment profileListFragment = (ProfileListFragment) getFragmentManager().findFragmentById(R.id.profile_list_fragment);

                    if (profileListFragment != null) {
                        profileListFragment.profiles = profileListFragment.profileManager.getAllProfiles();
                        profileListFragment.adapter.notifyDataSetChanged();
                    }
                }
            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).setIcon(android.R.drawable.ic_dialog_alert).show();
        } else if (itemId == R.id.profileSetAsDefault) {
            // Makes the selection the default in memory, in the DAO and in preferences;
            // refreshProfileList then hides the menu item.
            currentProfileId = selectedProfileId;
            profileDao.markUsed(selectedProfileId);

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putLong("currentProfileId", selectedProfileId);
            editor.commit();

            refreshProfileList(currentProfileId);
        }
        else if (itemId == android.R.id.home) {
            finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile_list, menu);
        setAsDefaultItem = menu.findItem(R.id.profileSetAsDefault);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 0:
                // Result code 1 carries the new profile's id in the ProfileId extra.
                if (resultCode == 1) {
                    long newProfileId = data.getLongExtra("ProfileId", -1);

                    // onActivityResult runs before onResume, so the database may still be closed
                    // from onPause.
                    if (!databaseHelper.database.isOpen()) {
                        databaseHelper.open();
                    }
                    openProfileDao();

                    // When the new profile is the only one, it becomes the default. Example: the
                    // first profile created gives a count of 1 and is stored as currentProfileId.
                    if (profileDao.getAllProfiles().size() == 1) {
                        currentProfileId = newProfileId;

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putLong("currentProfileId", newProfileId);
                        editor.commit();
                    }

                    onProfileSelected(newProfileId);
                }
        }
    }

    private void openProfileDao() {
        profileDao = new ProfileDao(databaseHelper.database);
    }

    /**
     * Hides the set-as-default item and tells the list fragment which id to highlight before it
     * redraws.
     */
    private void refreshProfileList(long profileId) {
        if (setAsDefaultItem != null) {
            setAsDefaultItem.setVisible(false);
        }

        ProfileListFragment profileListFragment = (ProfileListFragment) getFragmentManager().findFragmentById(R.id.profile_list_fragment);

        if (profileListFragment != null) {
            profileListFragment.selectedProfileId = profileId;
            profileListFragment.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onProfileSelected(long profileId) {
        selectedProfileId = profileId;

        if (setAsDefaultItem != null) {
            if (selectedProfileId == currentProfileId) {
                setAsDefaultItem.setVisible(false);
            } else {
                setAsDefaultItem.setVisible(true);
            }
        }

        ProfileListFragment profileListFragment = (ProfileListFragment) getFragmentManager().findFragmentById(R.id.profile_list_fragment);
        ProfileDetailsFragment profileDetailsFragment = (ProfileDetailsFragment) getFragmentManager().findFragmentById(R.id.profile_details_fragment);

        if (profileDetailsFragment != null) {
            // A selection of -1 leaves the details pane unchanged.
            if (selectedProfileId != -1) {
                for (int i = 0; i < profileListFragment.profiles.size(); i++) {
                    if (profileListFragment.profiles.get(i).id == profileId) {
                        // If the list view does not exist yet, the position is stored in
                        // checkedPosition for the fragment to apply later.
                        if (profileListFragment.listView != null) {
                            profileListFragment.getListView().setItemChecked(i, true);
                        } else {
                            profileListFragment.checkedPosition = i;
                        }

                        break;
                    }
                }

                profileDetailsFragment.showProfile(profileId);
            }
        } else {
            // In one pane, the details replace the list, and adding to the back stack lets Back
            // return to the list.
            profileDetailsFragment = new ProfileDetailsFragment();

            Bundle bundle = new Bundle();
            bundle.putLong("ProfileId", profileId);
            profileDetailsFragment.setArguments(bundle);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, profileDetailsFragment);
            fragmentTransaction.addToBackStack(null);

            fragmentTransaction.commit();
        }
    }
}
