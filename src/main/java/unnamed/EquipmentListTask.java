/*
 * Queries equipment/list with protocol, type and optional manufacturer filters, and maps each
 * returned equipment into a Workout through its builder. Each equipment's "interactive" entries
 * become steps and its "no-interactive" entries become cooldown steps, and each step carries its
 * protocols as metrics. The listener receives the list whenever the response is non-null, even
 * when it is empty, and receives nothing when it is null. A JSONException stops parsing, and the
 * equipments built so far are still delivered.
 */
package unnamed;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EquipmentListTask extends AsyncTask
{

    private EquipmentListListener listener;

    private final ApiClient apiClient = ApiClient.getInstance();

    private String protocols;

    private String manufacturers;

    private String types;

    @Override
    protected final Object doInBackground(final Object... params)
    {
        final List nvps = new ArrayList();
        nvps.add(new BasicNameValuePair("protocols", protocols));
        // An empty or null manufacturers string omits that parameter entirely, while protocols and
        // types are always added, even when null.
        if (manufacturers != null && ! manufacturers.equals("")) {
            nvps.add(new BasicNameValuePair("manufacturers", manufacturers));
        }
        nvps.add(new BasicNameValuePair("types", types));

        new StringBuilder("call with ").append(protocols).append(" | ").append(manufacturers).append(" | ")
                .append(types);

        return (JSONArray) apiClient.request("equipment/list", nvps, null);
    }

    @Override
    protected final void onPostExecute(final Object oResponse) {

        final JSONArray response = (JSONArray) oResponse;
        // hasListener becomes true only when both the response and the listener are non-null, and
        // it gates the final callback.
        boolean hasListener = false;
        List<Workout> equipments = new ArrayList();
        if (response != null && listener != null) {
            hasListener = true;
            if (response.length() > 0) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        final JSONObject equipmentData = response.getJSONObject(i);

                        Workout.WorkoutBuilder b = new Workout.WorkoutBuilder();
                        // id, name, slug, logo and url are required; if any one is missing, the
                        // getter throws and parsing of all remaining equipment ends.
                        b.id = equipmentData.getInt("id");
                        b.name = equipmentData.getString("name");
                        // The JSON fields map across unchanged: slug into label, logo into sport
                        // and url into notes.
                        b.label = equipmentData.getString("slug");
                        b.sport = equipmentData.getString("logo");
                        b.notes = equipmentData.getString("url");

                        List<WorkoutStep> steps = new ArrayList<WorkoutStep>();
                        if (! equipmentData.isNull("interactive")) {

                            final JSONArray interactiveSteps = equipmentData.getJSONArray("interactive");

                            for (int j = 0; j < interactiveSteps.length(); j++) {

                                final JSONObject stepData = interactiveSteps.getJSONObject(j);

                                // A missing or null levels value leaves the step's durationSec at
                                // 0.
                                int durationSec = 0;
                                if (! stepData.isNull("levels"))
                                    durationSec = stepData.getInt("levels");

                                WorkoutStep.WorkoutStepBuilder subB = new WorkoutStep.WorkoutStepBuilder();
                                subB.enabled = true;
                                // id, name and type are required for each step, and type is stored
                                // as the repeat count.
                                subB.order = stepData.getInt("id");
                                subB.label = stepData.getString("name");
                                subB.durationSec = durationSec;
                                subB.repeatCount = stepData.getInt("type");

                                // This local list shadows the field named protocols for the rest
                                // of the step block.
                                List<Protocol> protocols = new ArrayList<Protocol>();
                                if (! stepData.isNull("protocols")) {

                                    final JSONArray protocolData = stepData.getJSONArray("protocols");

                                    for (int k = 0; k < protocolData.length(); k++) {

                                        final JSONObject protocolDatum = protocolData.getJSONObject(k);

                                        Protocol.ProtocolBuilder pb = new Protocol.ProtocolBuilder();
                                        // Each protocol entry needs techno_id, protocol and
                                        // protocolPretty, or parsing stops.
                                        pb.technoId = protocolDatum.getInt("techno_id");
                                        pb.protocol = protocolDatum.getString("protocol");
                                        pb.protocolPretty = protocolDatum.getString("protocolPretty");

                                        protocols.add(pb.build());
                                    }
                                }

                                // metrics is assigned only for a non-empty list, so a step without
                                // protocols keeps the builder's own default.
                                if (protocols.size() > 0) {
                                    subB.metrics = protocols;
                                }

                                steps.add(subB.build());
                            }
                        }
                        List<WorkoutStep> cooldownSteps = new ArrayList<WorkoutStep>();
                        if (! equipmentData.isNull("no-interactive")) {

                            // Same step mapping as the interactive block, but the results go to
                            // cooldownSteps.
                            final JSONArray interactiveSteps = equipmentData.getJSONArray("no-interactive");

                            for (int j = 0; j < interactiveSteps.length(); j++) {

                                final JSONObject stepData = interactiveSteps.getJSONObject(j);

                                int durationSec = 0;
                                if (! stepData.isNull("levels"))
                                    durationSec = stepData.getInt("levels");

                                WorkoutStep.WorkoutStepBuilder subB = new WorkoutStep.WorkoutStepBuilder();
                                subB.enabled = true;
                                subB.order = stepData.getInt("id");
                                subB.label = stepData.getString("name");
                                subB.durationSec = durationSec;
                                subB.repeatCount = stepData.getInt("type");

                                List<Protocol> protocols = new ArrayList<Protocol>();
                                if (! stepData.isNull("protocols")) {

                                    final JSONArray protocolData = stepData.getJSONArray("protocols");

                                    for (int k = 0; k < protocolData.length(); k++) {

                                        final JSONObject protocolDatum = protocolData.getJSONObject(k);

                                        Protocol.ProtocolBuilder pb = new Protocol.ProtocolBuilder();
                                        pb.technoId = protocolDatum.getInt("techno_id");
                                        pb.protocol = protocolDatum.getString("protocol");
                                        pb.protocolPretty = protocolDatum.getString("protocolPretty");

                                        protocols.add(pb.build());
                                    }
                                }

                                if (protocols.size() > 0) {
                                    subB.metrics = protocols;
                                }

                                cooldownSteps.add(subB.build());
                            }
                        }
                        // Empty step lists are not assigned, which leaves the builder's defaults
                        // for steps and cooldownSteps.
                        if (steps.size() > 0)
                            b.steps = steps;
                        if (cooldownSteps.size() > 0)
                            b.cooldownSteps = cooldownSteps;

                        equipments.add(new Workout(b));
                    }
                }
                catch (JSONException e) {
                    // After the stack trace the method carries on, so the partly filled list still
                    // reaches the listener.
                    e.printStackTrace();
                }
            }
        }

        // A null response leaves hasListener false and so skips the callback; an empty array still
        // delivers an empty list.
        if (listener != null && hasListener)
            listener.onEquipmentsLoaded(equipments);

    }

    /**
     * Filter strings are stored as given; they are only checked for emptiness when the request is
     * built.
     */
    public EquipmentListTask (EquipmentListListener listener, String protocols, String manufacturers, String types)
    {
        this.listener = listener;
        this.protocols = protocols;
        this.manufacturers = manufacturers;
        this.types = types;
    }

}
