/*
 * Shows a CARTO vector map in which the host activity is told about tapped points and a balloon
 * popup marks a chosen location with its reverse-geocoded address and coordinates. onAttach must
 * run before onCreateView, because it stores the activity and casts it to the listener interfaces
 * that the button and click handler call. onCreateView builds the base map and a local vector
 * layer for the popup, then starts a thread that loads a remote visualisation through VisBuilder.
 * It also restores the last saved location. Map clicks are converted to WGS84 and passed to the
 * host, and the search button forwards the location last shown by showLocation.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.Variant;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.CartoBaseMapStyle;
import com.carto.layers.CartoOnlineVectorTileLayer;
import com.carto.layers.Layer;
import com.carto.layers.VectorLayer;
import com.carto.projections.Projection;
import com.carto.services.CartoVisBuilder;
import com.carto.styles.BalloonPopupMargins;
import com.carto.styles.BalloonPopupStyleBuilder;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.MapView;
import com.carto.vectorelements.BalloonPopup;
import com.carto.vectorelements.Marker;
import com.google.android.gms.maps.model.LatLng;
import com.jalrilia.api.helper.JalriliaApplication;
import com.jalrilia.trainingapps.helper.preference.FragmentPreferences;
import unnamed.MapEvents.MapLocationListener;
import unnamed.MapEvents.PlaceCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import com.carto.services.CartoVisLoader;

public class MapFragment2 extends Fragment {
    private LinearLayout errorLayout;
    Activity activity;
    MapView mapView;
    private View rootView;
    /**
     * The single popup on the map; showLocation removes and deletes the previous one before
     * creating the next, so at most one is attached to localDataSource.
     */
    private BalloonPopup balloonPopup;
    private MapLocationListener mapLocationListener;
    private PlaceCallback placeCallback;
    private LocationPickListener pickListener;
    private Button searchButton;
    private Marker marker;
    private Projection projection;
    private LocalVectorDataSource localDataSource;
    VectorLayer vectorLayer;
    private PermissionRequester permissionRequester;
    /**
     * Set by showLocation or restored from preferences; while it is null the search button reports
     * nothing.
     */
    private LatLng selectedLocation;
    private MapEventHandler mapEventHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the activity stored in onAttach, so this fails if the fragment is not yet attached.
        permissionRequester = new PermissionRequester(activity);
        activity.setTitle(getString(R.string.menu_video_map));
        View view = inflater.inflate(R.layout.fragment_video_map, container, false);
        errorLayout = view.findViewById(R.id.error);
        searchButton = view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selectedLocation != null){
                    pickListener.onMapLocationSearched(selectedLocation);
                }

            }
        });

        JalriliaApplication apiKeyChooser = (JalriliaApplication)activity.getApplication();
        // The license is registered before the MapView from the inflated layout is used; the key
        // comes from the application object, whose cast throws if the application is another
        // class.
        MapView.registerLicense(apiKeyChooser.getCartoLicenseKey(), activity);
        mapView = view.findViewById(R.id.cartoMapView);
        if(mapView != null){
            CartoOnlineVectorTileLayer vectorTileLayer =
                    new CartoOnlineVectorTileLayer(CartoBaseMapStyle.CARTO_BASEMAP_STYLE_DEFAULT);
            mapView.getLayers().add(vectorTileLayer);

            // Converts between map coordinates and latitude/longitude; the click handler and
            // showLocation both rely on it being set here.
            projection = mapView.getOptions().getBaseProjection();

            // Holds the balloon popup; adding or removing elements here updates what vectorLayer
            // draws.
            localDataSource = new LocalVectorDataSource(projection);
            vectorLayer = new VectorLayer(localDataSource);
            mapView.getLayers().add(vectorLayer);

            // load the CARTO visualisation in the background, then add the vector layer again on top
            Thread loader = new Thread(new Runnable() {
                public void run() {
                    CartoVisLoader loader = new CartoVisLoader();
                    loader.setDefaultVectorLayerMode(true);
                    try {
                        JalriliaApplication apiKeyChooser = (JalriliaApplication)activity.getApplication();

                        // loadVis reports the visualisation's layers through VisBuilder.addLayer,
                        // which appends them to the map from this thread.
                        loader.loadVis(new VisBuilder(), apiKeyChooser.getCartoVisUrl());
                    }catch (IOException e){

                    }
                    mapView.getLayers().add(vectorLayer);
                 }
            });
            loader.start();
            mapEventHandler = new MapEventHandler();
            mapView.setMapEventListener(mapEventHandler);
            // Restoring a saved point draws its popup, enables the search button and centres the
            // map on it, animated over 1 second.
            selectedLocation = FragmentPreferences.getLastLocation(activity.getApplicationContext());
            if(selectedLocation != null){
                showLocation(selectedLocation);
                MapPos focusGps =  projection.fromLatLong(selectedLocation.latitude, selectedLocation.longitude);
                mapView.setFocusPos(focusGps,1);
            }



            // The zoom is set to 2 over 1 second even when a saved location was focused, giving a
            // wide view around it.
            mapView.setZoom(2f, 1f);
        }else{
            mapView.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
        }

        rootView = view;
        return view;
    }

    /**
     * Receives map clicks and reports the tapped point to the host's MapLocationListener when one
     * was set in onAttach.
     */
    final class MapEventHandler extends MapEventListener {
        @Override
        public void onMapClicked(MapClickInfo mapClickInfo) {
            super.onMapClicked(mapClickInfo);
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("balloon is ").append(balloonPopup);
            if(balloonPopup != null){
                MapBounds bounds = balloonPopup.getBounds();

                logBuilder.append("Bounds are ").append(bounds.getCenter().getX()).append(",").append(bounds.getCenter().getY());

                boolean contains = bounds.contains(mapClickInfo.getClickPos());
            }
            if(mapLocationListener != null){
                // Click positions arrive in the base projection; toWgs84 returns x as longitude
                // and y as latitude, so they are swapped into LatLng(latitude, longitude).
                MapPos clickPosWgs = projection.toWgs84(mapClickInfo.getClickPos());
                mapLocationListener.onMapLocationPicked(new LatLng(clickPosWgs.getY(), clickPosWgs.getX()));
            }

        }
    }

     /**
      * Builds the popup text from a reverse-geocoded address, replaces any previous popup with one
      * at the point, focuses the map there and records the point as selectedLocation. The button
      * is enabled through runOnUiThread, so this can be called off the UI thread.
      */
     public final void showLocation(LatLng location){
         String locationStr = "";
         Address result = geocode(location);
         if(result != null){
             // Each part is added only when present, and a separator only between present pairs:
             // subThoroughfare "12" and thoroughfare "Main St" give "12, Main St\r\n".
             if(result.getSubThoroughfare() != null) {
                 locationStr += result.getSubThoroughfare();
                 if (result.getThoroughfare() != null) {
                     locationStr += ", ";
                 }
             }
             if (result.getThoroughfare() != null) {
                 locationStr += result.getThoroughfare()+ "\r\n";
             }
             if(result.getCountryCode() != null){
                 locationStr +=result.getCountryCode();
                 if(result.getLocality() != null) {
                     locationStr += ", ";
                 }
             }
             if(result.getLocality() != null) {
                 locationStr += result.getLocality() + "\r\n";

             }
             if(result.getAdminArea() != null) {
                 locationStr += result.getAdminArea() + ",\r\n";
             }
             if(result.getCountryName() != null) {
                 locationStr += result.getCountryName() + "\r\n";
             }
         }
         // The coordinates are appended as floats even when geocoding found nothing, so the popup
         // always shows at least "lat, lng".
         String mark = locationStr +  ((float) location.latitude) + ", " + ((float)location.longitude);

        MapPos pos = projection.fromLatLong(location.latitude, location.longitude);
        BalloonPopupStyleBuilder styleBuilder = new BalloonPopupStyleBuilder();
        styleBuilder.setCornerRadius(10);
        BalloonPopupMargins margins = new BalloonPopupMargins(6,6,6,6);
        styleBuilder.setLeftMargins(margins);
        styleBuilder.setRightMargins(margins);
        styleBuilder.setTitleMargins(margins);
        styleBuilder.setPlacementPriority(1);
        // The old popup is detached from the data source and its native object released before the
        // replacement is built.
        if(balloonPopup != null){
            localDataSource.remove(balloonPopup);
            balloonPopup.delete();
        }
        balloonPopup = new BalloonPopup(pos, styleBuilder.buildStyle(), mark, "");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                searchButton.setEnabled(true);
            }
        });


        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("bounds: ").append(balloonPopup.getBounds().toString());
        // Adding to the data source is what makes the popup visible through vectorLayer.
        localDataSource.add(balloonPopup);
        mapView.setFocusPos(pos, 1);
        selectedLocation = location;

     }

    /**
     * Returns the first address for the point, or null when the geocoder throws an IOException or
     * finds no match.
     */
    private Address geocode(LatLng location){
        Address result = null;
        Geocoder geocoder= new Geocoder(activity.getApplicationContext(), Locale.getDefault());
        List<Address> addresses = null;
        try {
            addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
        } catch (IOException e) {
        }

        if (addresses != null && !addresses.isEmpty()) {
            result = addresses.get(0);
        }
        return result;
    }

    public interface LocationPickListener{
        void onMapLocationSearched(LatLng latLng);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Each cast throws ClassCastException if the host does not implement that interface, so
        // the activity must implement all three.
        placeCallback = (PlaceCallback) activity;
        mapLocationListener = (MapLocationListener)activity;
        pickListener = (LocationPickListener)activity;

    }

    @Override
    public void onResume() {
        super.onResume();
        // The MapView must get the fragment's lifecycle callbacks to resume and pause its
        // rendering.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        if(marker != null){
            marker.delete();
            marker = null;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Layers built from the visualisation are appended above the base map and the local layer
     * added in onCreateView.
     */
    final class VisBuilder extends CartoVisBuilder
    {
        @Override

        public void addLayer(Layer layer, Variant attributes) {
            mapView.getLayers().add(layer);
        }
    }
}
