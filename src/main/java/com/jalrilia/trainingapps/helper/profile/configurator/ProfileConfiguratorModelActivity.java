/*
 * Shows a screen that reads an equipment type name, a TrainerType and a Workout from the launching
 * intent. It lists the Workout's steps and cooldown steps in two RecyclerViews through
 * ModelAdapter. Each row expands into one line per Protocol from the step's getMetrics(), and
 * tapping a protocol line starts ProfileConfiguratorDiscoveryActivity for result with request code
 * 2. That call passes along everything received plus the chosen step, protocol and technology
 * label. The result stays RESULT_CANCELED until that child returns result code 1; then its
 * ProfileId is copied into this activity's result and the screen finishes.
 */
package com.jalrilia.trainingapps.helper.profile.configurator;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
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

import unnamed.AppConfig;
import unnamed.Workout;
import unnamed.ImageLoader;
import unnamed.ModelView;
import unnamed.Protocol;
import unnamed.ProtocolWrapper;
import unnamed.R;
import unnamed.TrainerBridge.TrainerType;
import unnamed.WorkoutStep;

public class ProfileConfiguratorModelActivity extends Activity implements ModelView {

    /**
     * Copied from the launching intent in onCreate and forwarded unchanged to the discovery screen
     * on each protocol click.
     */
    String equipmentTypeName;

    TrainerType equipmentType = TrainerType.NONE;

    /**
     * Read from the argEquipmentBrand parcelable; onCreate dereferences it with no null check, so
     * the caller must supply it.
     */
    Workout brand;

    private TextView stepText;
    private TextView titleText;

    private ImageView brandLogo;
    private TextView brandNameText;
    private TextView brandUrlText;

    private TextView noInteractiveErrorText;
    private TextView noSensorErrorText;

    private RecyclerView interactiveModelsList;
    /**
     * Kept as fields so onConfigurationChanged can reattach them; each stays null when its list
     * has no entries.
     */
    private RecyclerView.Adapter interactiveAdapter;
    private RecyclerView.LayoutManager interactiveLayoutManager;

    private RecyclerView sensorModelsList;
    private RecyclerView.Adapter sensorAdapter;
    private RecyclerView.LayoutManager sensorLayoutManager;

    private ProtocolWrapper presenter;

    private AppConfig settings = AppConfig.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_configurator_model);

        // Default result, so backing out, or a child that never reports code 1, gives the caller
        // RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        stepText = (TextView) findViewById(R.id.tvStep);

        titleText = (TextView) findViewById(R.id.tvTitleEquipmentTypeAndModel);

        brandLogo = (ImageView) findViewById(R.id.ivBrandLogo);
        brandNameText = (TextView) findViewById(R.id.tvBrandName);
        brandUrlText = (TextView) findViewById(R.id.tvBrandUrl);

        noInteractiveErrorText = (TextView) findViewById(R.id.tvErrorNoInteractive);
        noSensorErrorText = (TextView) findViewById(R.id.tvErrorNoWithSensor);

        interactiveModelsList = (RecyclerView) findViewById(R.id.rvInteractiveModels);

        sensorModelsList = (RecyclerView) findViewById(R.id.rvWithSensorModels);

        // getExtras() is used without a null check, so the intent must carry extras; a missing
        // argEquipmentType replaces the NONE default with null.
        Bundle arguments = getIntent().getExtras();
        equipmentTypeName = arguments.getString("argEquipmentTypeName");
        equipmentType = (TrainerType) arguments.getSerializable("argEquipmentType");
        brand = arguments.getParcelable("argEquipmentBrand");

        // Fills the step string's two placeholders with 3 and 4.
        stepText.setText(String.format(getString(R.string.profile_configurator_step), "3", "4"));

        // Joins the type name and the brand name with " > "; for example, type "X" and brand "Y"
        // give "X > Y".
        titleText.setText(String.format("%1$s > %2$s", equipmentTypeName, brand.name));

        brandNameText.setText(brand.name);
        // A null notes value, or the literal text "null", shows as an empty string.
        brandUrlText.setText((brand.notes != null) ? (!brand.notes.equals("null") ? brand.notes : "") : "");

        // The Workout's sport field is used as the logo image address; when it is null the logo
        // view keeps its layout default.
        String logoUrl = brand.sport;
        if (logoUrl != null) {
            ImageLoader.with(this)
                    .load(logoUrl)
                    .into(brandLogo, null);
        }

        // A null steps list becomes empty, so the error text stays visible and the list gets no
        // layout manager or adapter.
        List<WorkoutStep> models = (brand.steps != null) ? brand.steps : new ArrayList<>();
        if (models != null && models.size() > 0) {
            noInteractiveErrorText.setVisibility(View.GONE);

            // Nested scrolling is turned off so the list moves with its scrolling parent rather
            // than on its own.
            interactiveModelsList.setNestedScrollingEnabled(false);

            interactiveLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            interactiveModelsList.setLayoutManager(interactiveLayoutManager);

            // interactiveAdapter is always null on a fresh create, so only the first branch runs
            // here; the else branch would swap the list without notifying the adapter.
            if (interactiveAdapter == null) {
                interactiveAdapter = new ModelAdapter(models);
                interactiveModelsList.setAdapter(interactiveAdapter);
            } else {
                ((ModelAdapter) interactiveAdapter).models = models;
            }
        }

        // Same flow for the cooldown steps, feeding the second list and its own error text.
        models = (brand.cooldownSteps != null) ? brand.cooldownSteps : new ArrayList<>();
        if (models != null && models.size() > 0) {
            noSensorErrorText.setVisibility(View.GONE);

            sensorModelsList.setNestedScrollingEnabled(false);

            sensorLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            sensorModelsList.setLayoutManager(sensorLayoutManager);

            if (sensorAdapter == null) {
                sensorAdapter = new ModelAdapter(models);
                sensorModelsList.setAdapter(sensorAdapter);
            } else {
                ((ModelAdapter) sensorAdapter).models = models;
            }
        }

        presenter = new ProtocolWrapper(this);

        // Shows the extra message only when tilesUrl is btwinTraining and the Workout id is 28;
        // tilesUrl must be non-null for equals, and the null check allows layouts without
        // tvModelMessage.
        if (settings.tilesUrl.equals("btwinTraining") && brand.id == 28) {
            TextView modelMessage = (TextView) findViewById(R.id.tvModelMessage);
            if (modelMessage != null) {
                modelMessage.setText(getResources().getString(R.string.profile_configurator_model_message_btwin));
                modelMessage.setVisibility(View.VISIBLE);
            }
        }

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The up arrow finishes with the current result, which is still RESULT_CANCELED because a
     * success result is set only together with finish().
     */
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

        new StringBuilder("MODEL finish req ").append(requestCode).append(" res ").append(resultCode);

        // Only request code 2 with result code 1 is acted on; every other result leaves this
        // screen open so another protocol can be picked.
        if (requestCode == 2) {
            if (resultCode == 1) {

                Intent resultIntent = new Intent();
                if (data != null) {
                    // A missing ProfileId extra becomes -1; with a null data intent the result
                    // carries no ProfileId at all.
                    long profileId = data.getLongExtra("ProfileId", -1);
                    resultIntent.putExtra("ProfileId", profileId);
                }
                // Passing code 1 upward and finishing lets each earlier screen that waits for code
                // 1 close in turn.
                setResult(resultCode, resultIntent);
                finish();

            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reassigning the adapters rebinds the rows after a configuration change handled in place;
        // a list whose adapter is null stays empty.
        interactiveModelsList.setAdapter(interactiveAdapter);
        interactiveModelsList.invalidate();

        sensorModelsList.setAdapter(sensorAdapter);
        sensorModelsList.invalidate();
    }

    /**
     * Binds one WorkoutStep per row: a name with its protocol count, plus a collapsible block of
     * protocol lines, each of which opens discovery for that step and protocol.
     */
    public final class ModelAdapter extends RecyclerView.Adapter<ModelAdapter.ModelViewHolder> {

        /**
         * Replaced by the constructor argument, so a null list passed in would fail in
         * getItemCount.
         */
        List<WorkoutStep> models = new ArrayList<>();

        public ModelAdapter(List<WorkoutStep> models) {
            this.models = models;
        }

        @Override
        public final ModelViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.profile_configurator_model_line, parent, false);
            return new ModelViewHolder(v);
        }

        @Override
        public final void onBindViewHolder(final ModelViewHolder holder, int i) {
            final WorkoutStep model = models.get(i);

            // The label is followed by the protocol count; for example, label "A" with 3 metrics
            // shows "A (3)". getMetrics() must not return null, since size() is called on it.
            holder.nameText.setText(String.format("%1$s (%2$s)", model.label, String.valueOf(model.getMetrics().size())));

            final List<Protocol> protocols = model.getMetrics();
            // Recycled holders still hold the previous row's protocol views, so the block is
            // cleared before it is rebuilt.
            holder.protocolsLayout.removeAllViews();
            if (protocols.size() > 0) {

                // A divider with a 40 px left margin precedes the first protocol, and each later
                // protocol gets one with an 80 px margin. With 3 protocols this gives divider(40),
                // P1, divider(80), P2, divider(80), P3.
                holder.protocolsLayout.addView(createSpacer(40));

                for (int i2 = 0; i2 < protocols.size(); i2++) {
                    final Protocol protocol = protocols.get(i2);

                    View v = LayoutInflater.from(holder.itemView.getContext()).inflate(R.layout.profile_configurator_protocol_line, null, false);

                    final TextView technoNameText = (TextView) v.findViewById(R.id.tvTechnoName);

                    String technoName = null;
                    // Types 1 to 8 map to technology labels; any other type keeps the layout's
                    // default text and passes a null technology name to the discovery screen.
                    switch (protocol.type) {
                        case 1:
                            technoName = getString(R.string.techno_1_ant);
                            break;
                        case 2:
                            technoName = getString(R.string.techno_2_ant_plus);
                            break;
                        case 3:
                            technoName = getString(R.string.techno_3_btle);
                            break;
                        case 4:
                            technoName = getString(R.string.techno_4_bt);
                            break;
                        case 5:
                            technoName = getString(R.string.techno_5_wifi);
                            break;
                        case 6:
                            technoName = getString(R.string.techno_6_cable);
                            break;
                        case 7:
                            technoName = getString(R.string.techno_7_internal_sensor);
                            break;
                        case 8:
                            technoName = getString(R.string.techno_8_wasp);
                            break;
                    }

                    if (technoName != null) {
                        technoNameText.setText(technoName);
                    }

                    String protocolName = null;
                    // protocol.key must be non-null, because a switch on a null String throws.
                    // Names not listed here hide the protocol name view.
                    switch (protocol.key) {
                        case "bikeSpeed":
                            protocolName = getString(R.string.protocol_name_bike_speed);
                            break;
                        case "bikeCadence":
                            protocolName = getString(R.string.protocol_name_bike_cadence);
                            break;
                        case "bikePower":
                            protocolName = getString(R.string.protocol_name_bike_power);
                            break;
                        case "footpod":
                            protocolName = getString(R.string.protocol_name_footpod);
                            break;
                    }

                    TextView protocolNameText = (TextView) v.findViewById(R.id.tvProtocolName);
                    if (protocolName != null) {
                        protocolNameText.setText(protocolName);
                    } else {
                        protocolNameText.setVisibility(View.GONE);
                    }

                    if (i2 > 0) {
                        holder.protocolsLayout.addView(createSpacer(80));
                    }

                    // Copied into a final local so the anonymous listener can capture it.
                    final String finalTechnoName = technoName;
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            Intent intent = new Intent(ProfileConfiguratorModelActivity.this, ProfileConfiguratorDiscoveryActivity.class);
                            intent.putExtra("argEquipmentTypeName", equipmentTypeName);
                            intent.putExtra("argEquipmentType", equipmentType);
                            intent.putExtra("argEquipmentBrand", brand);
                            intent.putExtra("argEquipmentModel", model);
                            intent.putExtra("argEquipmentProtocol", protocol);
                            intent.putExtra("argEquipmentTechnoName", finalTechnoName);
                            // Request code 2 is the one onActivityResult checks.
                            startActivityForResult(intent, 2);
                        }
                    });

                    holder.protocolsLayout.addView(v);
                }

            }

            // The plus and minus views hold the expand state: a visible plus means collapsed, so a
            // tap shows minus and the protocol block, and the next tap reverses this. Binding
            // never resets them, so a recycled holder keeps its previous row's state.
            holder.clickableLine.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (holder.plusText.getVisibility() == View.VISIBLE) {
                        holder.plusText.setVisibility(View.GONE);
                        holder.minusText.setVisibility(View.VISIBLE);

                        holder.protocolsLayout.setVisibility(View.VISIBLE);
                    } else {
                        holder.minusText.setVisibility(View.GONE);
                        holder.plusText.setVisibility(View.VISIBLE);

                        holder.protocolsLayout.setVisibility(View.GONE);
                    }
                }
            });
        }

        @Override
        public final int getItemCount() {
            return models.size();
        }

        public final class ModelViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout clickableLine;
            public TextView plusText;
            public TextView minusText;
            public TextView nameText;
            public LinearLayout protocolsLayout;

            public ModelViewHolder(View v) {
                super(v);

                clickableLine = (LinearLayout) v.findViewById(R.id.llClickableLine);
                plusText = (TextView) v.findViewById(R.id.tvModelPlus);
                minusText = (TextView) v.findViewById(R.id.tvModelMinus);
                nameText = (TextView) v.findViewById(R.id.tvModelName);
                protocolsLayout = (LinearLayout) v.findViewById(R.id.llProtocols);
            }
        }

        /**
         * Builds a full-width divider 1 px tall, with the given left margin in pixels, a 10 px
         * right margin and the transparentWhite color.
         */
        private LinearLayout createSpacer(int marginLeft) {
            LinearLayout vSpace = new LinearLayout(ProfileConfiguratorModelActivity.this);
            vSpace.setBackgroundColor(getResources().getColor(R.color.transparentWhite));
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lParams.height = 1;
            lParams.leftMargin = marginLeft;
            lParams.rightMargin = 10;
            vSpace.setLayoutParams(lParams);
            return vSpace;
        }
    }
}
