/*
 * Inflates the details layout once in onCreateView and fills its four text fields from the
 * database. onCreateView does this for the id in the arguments, and a caller can later call
 * showProfile with another id to refill the same view. showProfile writes into the view kept from
 * onCreateView, so it can only run after onCreateView.
 */
package com.jalrilia.trainingapps.helper.profile;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import unnamed.R;
import unnamed.DatabaseManager;
import unnamed.Equipment;
import unnamed.EquipmentDao;
import unnamed.Profile;
import unnamed.ProfileDao;

/**
 * Details pane of ProfileActivity: the name, manufacturer and model of a profile and the names
 * of its equipment. It shows the profile given as "ProfileId" in its arguments, or the one
 * passed to showProfile.
 */
public class ProfileDetailsFragment extends Fragment {
    /**
     * Inflated root kept for showProfile, which may run again long after onCreateView.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile_details, container, false);

        Bundle bundle = getArguments();
        // Without arguments nothing is loaded, and the fields stay as the layout inflated them
        // until showProfile is called.
        if (bundle != null) {
            // A bundle without the key still gets here: Bundle.getLong then yields 0, and profile
            // 0 is looked up.
            showProfile(bundle.getLong("ProfileId"));
        }

        return view;
    }

    public void showProfile(long profileId) {
        // Each call opens its own DatabaseManager, and both DAOs below read through the same open
        // database.
        DatabaseManager databaseManager = new DatabaseManager(getActivity());
        databaseManager.open();
        Profile profile = new ProfileDao(databaseManager.database).getProfile(profileId);

        StringBuilder equipmentNames = new StringBuilder();
        for (Equipment equipment : new EquipmentDao(databaseManager.database).getEquipmentForProfile(profileId)) {
            // Each name gets a trailing newline, and the trim when the text is set drops the last
            // one, so "A\nB\n" shows as "A\nB". With no equipment the field becomes empty.
            equipmentNames.append(equipment.name).append('\n');
        }
        // Closed once both queries have returned their results, before any view is touched.
        databaseManager.dbHelper.close();

        ((TextView) view.findViewById(R.id.profileName)).setText(profile.name);
        ((TextView) view.findViewById(R.id.primaryEquipmentManufacturer)).setText(profile.manufacturerName);
        ((TextView) view.findViewById(R.id.primaryEquipmentModel)).setText(profile.modelName);
        ((TextView) view.findViewById(R.id.profileEquipment)).setText(equipmentNames.toString().trim());
    }
}
