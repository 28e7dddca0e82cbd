/*
 * Second of four configurator steps: shows a grid of brands for the equipment type passed in the
 * launching intent. A SensorListPresenter feeds the grid by calling back through SensorListView:
 * setScanning toggles the loading view and showSensors delivers the list. Tapping a brand, or
 * receiving a list with exactly one brand, starts the model step for result and passes the type,
 * its display name and the brand. When that step returns result code 1, the profile id it carries
 * is passed back up and this screen finishes; any other outcome leaves the cancelled result set in
 * onCreate.
 */
package com.jalrilia.trainingapps.helper.profile.configurator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.R;
import unnamed.Workout;
import unnamed.ImageLoader;
import unnamed.SensorListPresenter;
import unnamed.SensorListView;
import unnamed.TrainerBridge;

public class ProfileConfiguratorBrandActivity extends Activity implements SensorListView
{
    private RecyclerView brandsList;
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;
    private LinearLayout loadingLayout;
    private TextView stepText;
    private TextView titleText;

    /**
     * Created once at the end of onCreate with this view and the equipment type.
     */
    private SensorListPresenter presenter;

    private String equipmentTypeName;
    /**
     * Replaced in onCreate by the "argEquipmentType" extra; the NONE default only holds before
     * that.
     */
    TrainerBridge.TrainerType equipmentType = TrainerBridge.TrainerType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_configurator_brand);

        // Cancelled by default, so backing out at any point reports RESULT_CANCELED; only
        // onActivityResult replaces it.
        setResult(Activity.RESULT_CANCELED);

        stepText = (TextView)findViewById(R.id.tvStep);
        // Fills the step format with "2" and "4".
        stepText.setText(String.format(getString(R.string.profile_configurator_step), "2", "4"));

        titleText = (TextView)findViewById(R.id.tvTitleEquipmentType);

        loadingLayout = (LinearLayout)findViewById(R.id.llLoadingBrand);

        // The column count comes from an integer resource, so it can differ by configuration;
        // onConfigurationChanged reads it again.
        int columnNumber = getResources().getInteger(R.integer.profile_configurator_brand_columns);
        brandsList = (RecyclerView)findViewById(R.id.rvBrandsList);
        brandsList.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(this, columnNumber);
        brandsList.setLayoutManager(layoutManager);

        Bundle extras = getIntent().getExtras();
        equipmentType = (TrainerBridge.TrainerType)extras.getSerializable("argEquipmentType");
        // Maps the type to its display string; for a type not listed here, such as NONE,
        // equipmentTypeName stays null, and that null is also forwarded to the model step.
        if (equipmentType == TrainerBridge.TrainerType.HOME_TRAINER)
            equipmentTypeName = getString(R.string.equipmentTypeHomeTrainer);
        else if (equipmentType == TrainerBridge.TrainerType.EXERCISE_BIKE)
            equipmentTypeName = getString(R.string.equipmentTypeExerciseBike);
        else if (equipmentType == TrainerBridge.TrainerType.TREADMILL)
            equipmentTypeName = getString(R.string.equipmentTypeTreadmill);
        else if (equipmentType == TrainerBridge.TrainerType.ELLIPTICAL)
            equipmentTypeName = getString(R.string.equipmentTypeElliptical);
        else if (equipmentType == TrainerBridge.TrainerType.ROWING_MACHINE)
            equipmentTypeName = getString(R.string.equipmentTypeRowingMachine);

        titleText.setText(equipmentTypeName);

        presenter = new SensorListPresenter(this, equipmentType);

        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public final void setScanning(boolean isScanning)
    {
        if (loadingLayout != null)
        {
            if (isScanning)
                loadingLayout.setVisibility(View.VISIBLE);
            else
                loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public final void showSensors(List<Workout> brands)
    {
        // Receiving a list ends the loading state.
        setScanning(false);

        // The first delivery creates the adapter; later ones only swap the adapter's list
        // reference and redraw every cell, so the adapter holds the caller's list itself.
        if (adapter == null)
        {
            adapter = new BrandAdapter(brands);

            brandsList.setAdapter(adapter);
        }
        else
        {
            ((BrandAdapter) adapter).brands = brands;
            adapter.notifyDataSetChanged();
        }

        // A single brand is opened directly
        if (brands.size() == 1)
            openModels(brands.get(0));
    }

    /**
     * Uses request code 1, which is the only code onActivityResult acts on, and passes the type,
     * its display name and the brand as extras.
     */
    private void openModels(Workout brand)
    {
        Intent intent = new Intent(ProfileConfiguratorBrandActivity.this, ProfileConfiguratorModelActivity.class);
        intent.putExtra("argEquipmentTypeName", equipmentTypeName);
        intent.putExtra("argEquipmentType", equipmentType);
        intent.putExtra("argEquipmentBrand", brand);
        startActivityForResult(intent, 1);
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

        // Only the Up button is consumed here; every other item goes to the default handler.
        return handled ? handled : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1)
        {
            // Result code 1 marks a created profile. The id defaults to -1 if the extra is absent,
            // and if data is null the result intent carries no id at all.
            if (resultCode == 1)
            {
                Intent result = new Intent();
                if (data != null)
                    result.putExtra("ProfileId", data.getLongExtra("ProfileId", -1));
                setResult(resultCode, result);
                finish();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the grid manager whenever this activity receives a configuration change itself,
        // because the column resource may resolve to a different value.
        int columnNumber = getResources().getInteger(R.integer.profile_configurator_brand_columns);
        layoutManager = new GridLayoutManager(this, columnNumber);
        brandsList.setLayoutManager(layoutManager);
    }

    /**
     * Binds each brand to a cell showing a logo and a name; brands is package-visible so
     * showSensors can replace it without recreating the adapter.
     */
    public final class BrandAdapter extends RecyclerView.Adapter<BrandAdapter.ViewHolder>
    {
        List<Workout> brands = new ArrayList<>();

        public BrandAdapter(List<Workout> brands)
        {
            this.brands = brands;
        }

        @Override
        public final ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType)
        {
            View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.profile_configurator_brand_cell, viewGroup, false);

            return new ViewHolder(v);
        }

        public final class ViewHolder extends RecyclerView.ViewHolder
        {
            public ImageView logo;
            public TextView name;

            public ViewHolder(View itemView)
            {
                super(itemView);
                logo = (ImageView)itemView.findViewById(R.id.ivBrandLogo);
                name = (TextView)itemView.findViewById(R.id.tvBrandName);
            }
        }

        @Override
        public final void onBindViewHolder(ViewHolder viewHolder, int position)
        {
            // Final, so the click listener opens the brand bound at this position rather than
            // reading the list again later.
            final Workout brand = brands.get(position);

            // The logo image is loaded from brand.sport, and no callback is passed.
            ImageLoader.with(ProfileConfiguratorBrandActivity.this).load(brand.sport).into(viewHolder.logo, null);
            viewHolder.name.setText(brand.name);

            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openModels(brand);
                }
            });
        }

        @Override
        public final int getItemCount()
        {
            // Follows whatever list showSensors last assigned.
            return brands.size();
        }
    }
}
