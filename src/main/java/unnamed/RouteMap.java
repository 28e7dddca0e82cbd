/*
 * Shows a route on a Google map: a polyline decoded from an encoded string, start and end flag
 * markers, and two round avatar markers that move as tracking updates arrive. init has to run
 * first, since it stores the Activity context, the icon size and the preferred map type. drawRoute
 * and refreshMarkers return early until both the map (from onMapReady) and the route (from
 * setRoute) are present. refreshMarkers also waits for setReady, so these calls may arrive in any
 * order. Every marker change is posted through the Activity's runOnUiThread.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class RouteMap implements OnMapReadyCallback {
	public Context context;
	public GoogleMap map;
	private List<LatLng> route;
	/**
	 * routeMarker is moved to startPoint, and startMarker to endPoint or highlightPoint.
	 */
	public Marker startMarker, routeMarker;
	public BitmapTarget startImageTarget, endImageTarget;
	public BitmapDescriptor startIcon, endIcon;
	Bitmap startBitmap, endBitmap;
	/**
	 * Only tested for null, as a gate in refreshMarkers.
	 */
	private Trainer.EquipmentType readyListener;
	/**
	 * ready makes setReady refresh the markers only on its first call; stravaStyle picks the flag
	 * images and anchors.
	 */
	private boolean ready, stravaStyle;
	/**
	 * Holds a MapType constant, not a GoogleMap type; toMapType converts it.
	 */
	public int mapType = MapType.NORMAL;
	public TrainingController.TrainingMode mode = TrainingController.TrainingMode.DEFAULT;
	private final int iconDp = 45;
	private float density;
	private int iconSize;
	/**
	 * Last positions received, reapplied with force whenever the markers are rebuilt.
	 */
	private DistanceData startPoint = null, endPoint = null,
			highlightPoint = null;

	public final void init(Context context) {
		this.context = context;
		this.density = context.getResources().getDisplayMetrics().density;
		// E.g. density 2.0 gives 90-pixel icons.
		this.iconSize = (int) (this.iconDp * this.density);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		// stored values: 1 normal, 2 satellite, 3 terrain, 4 hybrid
		int mapTypeID = prefs.getInt("preference_map_type", 1);
		// Stored IDs outside 1 to 4 keep NORMAL. The IDs differ from the MapType constants, e.g.
		// stored 2 becomes SATELLITE, which is 3.
		int mapType = MapType.NORMAL;
		switch (mapTypeID) {
		case 1:
			mapType = MapType.NORMAL;
			break;
		case 2:
			mapType = MapType.SATELLITE;
			break;
		case 3:
			mapType = MapType.TERRAIN;
			break;
		case 4:
			mapType = MapType.HYBRID;
			break;
		default:
			break;
		}
		this.mapType = mapType;
	}

	/**
	 * A null URL or a failed download falls back to the default avatar. A loaded bitmap triggers
	 * refreshMarkers, which shows it once the map, route and ready listener exist.
	 */
	public final void loadStartImage(String url) {
		if (url != null) {
			startImageTarget = new BitmapTarget() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					startBitmap = bitmap;
					refreshMarkers();
				}

				@Override
				public void onBitmapFailed() {
					loadDefaultAvatar(false);
				}
			};
			ImageLoader.with(context).load(url).resize(iconSize, iconSize)
					.transform(new CircleTransformation(0xFFE67E22)).into(startImageTarget);
		} else {
			loadDefaultAvatar(false);
		}
	}

	/**
	 * Same as loadStartImage, for the end avatar and with its own ring colour.
	 */
	public final void loadEndImage(String url) {
		if (url != null) {
			endImageTarget = new BitmapTarget() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					endBitmap = bitmap;
					refreshMarkers();
				}

				@Override
				public void onBitmapFailed() {
					loadDefaultAvatar(true);
				}
			};
			ImageLoader.with(context).load(url).resize(iconSize, iconSize)
					.transform(new CircleTransformation(0xFF848383)).into(endImageTarget);
		} else {
			loadDefaultAvatar(true);
		}
	}

	/**
	 * The default-avatar targets ignore failure, so a missing default image ends the fallback
	 * instead of retrying.
	 */
	final void loadDefaultAvatar(boolean end) {
		if (end) {
			endImageTarget = new BitmapTarget() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					endBitmap = bitmap;
					refreshMarkers();
				}

				@Override
				public void onBitmapFailed() {
				}
			};
			ImageLoader.with(context)
					.load(AppResources3.DrawableIds.user_avatar_default)
					.resize(iconSize, iconSize)
					.transform(new CircleTransformation(0xFF848383)).into(endImageTarget);
		} else {
			startImageTarget = new BitmapTarget() {
				@Override
				public void onBitmapLoaded(Bitmap bitmap) {
					startBitmap = bitmap;
					refreshMarkers();
				}

				@Override
				public void onBitmapFailed() {
				}

			};
			ImageLoader.with(context)
					.load(AppResources3.DrawableIds.user_avatar_default)
					.resize(iconSize, iconSize)
					.transform(new CircleTransformation(0xFFE67E22)).into(startImageTarget);
		}
	}

	public final void setMap(GoogleMap map) {
		if (map != null) {
			this.map = map;
			AppConfig appConfig = AppConfig.getInstance();
			appConfig.loadMapPreferences();
			if (appConfig.useOsm) {
				// no base map under the custom tile layer
				this.map.setMapType(0);
				final String OPEN_MAP_URL = "http://maps.example/%d/%d/%d.png";

				// Tiles are 256 pixels square, and the URL takes zoom, x and y in that order.
				// Zooms outside 3 to 21 return null, so no tile is drawn there.
				UrlTileProvider provider = new UrlTileProvider(256, 256) {
					@Override
					public URL getTileUrl(int x, int y, int zoom) {
						String s = String.format(OPEN_MAP_URL,
								zoom, x, y);
						if (zoom < 3
								|| zoom > 21) {
							return null;
						} else {
							try {
								return new URL(s);
							} catch (MalformedURLException ex) {
								// The format string is fixed and only the numbers vary, so a
								// malformed URL is turned into an unchecked error.
								throw new AssertionError(ex);
							}
						}
					}
				};
				TileOverlayOptions layerOptions = new TileOverlayOptions().tileProvider(provider);
				TileOverlay layer = this.map.addTileOverlay(layerOptions);

				// A z-index of -1 puts this layer below tile overlays with the default index of 0.
				layer.setZIndex(-1.0F);
			}
			// Drawn both here and from setRoute, so whichever of map and route arrives last does
			// the drawing.
			drawRoute();
		}
	}

	public final void setRoute(String encodedPoly, boolean stravaStyle) {
		this.route = AppUtils.decodePolyline(encodedPoly);
		this.stravaStyle = stravaStyle;
		drawRoute();
	}

	private void drawRoute() {
		if (map == null || route == null) {
			return;
		}

		final int startFlag, endFlag;
		if (stravaStyle) {
			startFlag = AppResources3.DrawableIds.flag_strava_start;
			endFlag = AppResources3.DrawableIds.flag_strava_end;
		} else {
			startFlag = AppResources3.DrawableIds.flag_start;
			endFlag = AppResources3.DrawableIds.flag_end;
		}

		// The polyline and the camera are set on the calling thread; only the markers are posted.
		PolylineOptions lineOptions = new PolylineOptions();
		for (LatLng point : route) {
			lineOptions.add(point);
		}
		lineOptions.color(-65536);
		lineOptions.width(5.0F);
		map.addPolyline(lineOptions);

		UiSettings settings = map.getUiSettings();
		settings.setMapToolbarEnabled(false);

		fitBounds();

		final MarkerOptions startOptions = new MarkerOptions();
		// route must hold at least one point; the flags use its first and last entries.
		startOptions.position(this.route.get(0));
		startOptions.icon(BitmapDescriptorFactory.fromResource(startFlag));

		final MarkerOptions endOptions = new MarkerOptions();
		endOptions.position(this.route.get(this.route.size() - 1));
		endOptions.icon(BitmapDescriptorFactory.fromResource(endFlag));

		// Anchor (0.5, 1) puts the icon's bottom centre on the point, and (0, 1) its bottom-left
		// corner.
		if (stravaStyle) {
			startOptions.anchor(0.5f, 1.0f);
			endOptions.anchor(0.5f, 1.0f);
		} else {
			startOptions.anchor(0, 1.0f);
			endOptions.anchor(0, 1.0f);
		}

		((Activity) context).runOnUiThread(new Runnable() {
			public final void run() {
				map.addMarker(startOptions);
				map.addMarker(endOptions);
			}
		});
	}

	/**
	 * Builds bounds point by point. A longitude range may wrap across the antimeridian. A point
	 * outside it widens whichever side is nearer.
	 */
	public final void fitBounds() {
		if (map == null || route == null) {
			return;
		}

		LatLngBounds.Builder latlngs = new LatLngBounds.Builder();
		for (LatLng latLng : route) {
			latlngs.include(latLng);
		}
		// The form with padding only needs the map view already laid out, otherwise Maps throws
		// IllegalStateException; the fallback passes the display's full width and height in pixels
		// instead.
		try {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngs.build(), 0));
		} catch (IllegalStateException e) {
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(latlngs.build(), context.getResources().getDisplayMetrics().widthPixels,
					context.getResources().getDisplayMetrics().heightPixels, 0));
		}
	}

	/**
	 * Later calls only replace the listener, without redrawing.
	 */
	public final void setReady(Trainer.EquipmentType readyListener) {
		this.readyListener = readyListener;
		if (!ready) {
			refreshMarkers();
		}
		ready = true;
	}

	/**
	 * Rebuilds both avatar markers at the route start and then reapplies the last known positions,
	 * so a marker recreated for a new bitmap lands where tracking last put it.
	 */
	final void refreshMarkers() {
		if (map == null || route == null || readyListener == null) {
			return;
		}
		// The removal and the later additions are both posted through runOnUiThread in this order,
		// so the old markers go before the fields take the new ones.
		if (routeMarker != null || startMarker != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				public final void run() {
					if (routeMarker != null) {
						routeMarker.remove();
					}
					if (startMarker != null) {
						startMarker.remove();
					}
				}
			});
		}

		// Without a newly loaded bitmap the previous descriptor is kept, which is null until one
		// loads.
		if (startBitmap != null) {
			startIcon = BitmapDescriptorFactory.fromBitmap(startBitmap);
		}

		if (endBitmap != null) {
			this.endIcon = BitmapDescriptorFactory.fromBitmap(this.endBitmap);
		}
		final MarkerOptions startOptions = new MarkerOptions().position(route.get(0));
		startOptions.icon(startIcon);
		startOptions.anchor(0.5f, 0.5f).alpha(1.0f);

		final MarkerOptions routeOptions = new MarkerOptions().position(route.get(0));
		// The half-transparent route marker exists only in DEFAULT mode; in other modes
		// routeOptions is built but not added.
		if (mode == TrainingController.TrainingMode.DEFAULT) {
			routeOptions.icon(endIcon);
			routeOptions.anchor(0.5F, 0.5F).alpha(0.5F);
		}
		if (map != null) {
			((Activity) context).runOnUiThread(new Runnable() {
				public final void run() {

					if (mode == TrainingController.TrainingMode.DEFAULT) {
						routeMarker = map.addMarker(routeOptions);
					}
					startMarker = map.addMarker(startOptions);
				}
			});
		}
		// Forced updates bypass the equality check, since the stored point already equals the
		// argument.
		if (startPoint != null) {
			updateStartPoint(startPoint, true);
		}
		if (mode == TrainingController.TrainingMode.SHOWCASE) {
			if (highlightPoint != null) {
				updateHighlightPoint(highlightPoint, true);
			}
		} else {
			if (endPoint != null) {
				updateEndPoint(endPoint, true);
			}
		}
	}

	/**
	 * A point equal to the stored one is ignored unless forced; the position is set on the UI
	 * thread from the captured point.
	 */
	private void updateStartPoint(final DistanceData point, boolean forceUpdate) {
		if (point == null) {
			return;
		}
		if (!point.equals(startPoint) || forceUpdate) {
			startPoint = point;
			((Activity) context).runOnUiThread(new Runnable() {
				public final void run() {
					if (routeMarker != null) {
						routeMarker.setPosition(point.toLatLng());
					}
				}
			});
		}
	}

	/**
	 * Moves startMarker, the same marker that updateHighlightPoint moves in SHOWCASE mode.
	 */
	private void updateEndPoint(final DistanceData point, boolean forceUpdate) {
		if (point == null) {
			return;
		}
		if (!point.equals(endPoint) || forceUpdate) {
			endPoint = point;
			((Activity) context).runOnUiThread(new Runnable() {
				public final void run() {
					if (startMarker != null) {
						startMarker.setPosition(point.toLatLng());
					}
				}
			});
		}
	}

	private void updateHighlightPoint(final DistanceData point,
			boolean forceUpdate) {
		if (point == null) {
			return;
		}
		if (!point.equals(highlightPoint) || forceUpdate) {
			highlightPoint = point;
			((Activity) context).runOnUiThread(new Runnable() {
				public final void run() {
					if (startMarker != null) {
						startMarker.setPosition(point.toLatLng());
					}
				}
			});
		}
	}

	/**
	 * SHOWCASE mode tracks only the current marker. Other modes move both avatars, from the time
	 * marker and from the distance marker.
	 */
	public final void onTrackUpdate(WorkoutTracker tracker) {
		if (mode == TrainingController.TrainingMode.SHOWCASE) {
			updateHighlightPoint(tracker.currentMarker, false);
		} else {
			updateStartPoint(tracker.timeMarker, false);
			updateEndPoint(tracker.distanceMarker, false);
		}
	}

	/**
	 * Values 1 to 5 local to this class; toMapType maps them to GoogleMap map types.
	 */
	public final static class MapType {

		public static final int NONE = 1;
		public static final int NORMAL = 2;
		public static final int SATELLITE = 3;
		public static final int HYBRID = 4;
		public static final int TERRAIN = 5;
		private static final int[] ALL = new int[] { NONE, NORMAL, SATELLITE, HYBRID, TERRAIN };

		public static int[] values() {
			// Returns a copy, so callers can't change ALL.
			return (int[]) ALL.clone();
		}

		protected MapType() {
		}

	}

	@Override
	public final void onMapReady(GoogleMap newMap) {

		if (context != null) {
			// Initialising Maps first lets BitmapDescriptorFactory build the flag and avatar
			// icons.
			MapsInitializer.initialize(context.getApplicationContext());
		}
		setMap(newMap);
		newMap.setMapType(toMapType(this.mapType));
		refreshMarkers();

	}

	/**
	 * NONE, NORMAL and any unknown value give 1.
	 */
	public static int toMapType(int mapType) {
		int layerType = 1; // 1 = NORMAL
		switch (mapType) {
		case MapType.SATELLITE:
			layerType = 2; // 2 = SATELLITE
			break;
		case MapType.HYBRID:
			layerType = 4; // 4 = HYBRID
			break;
		case MapType.TERRAIN:
			layerType = 3; // 3 = TERRAIN
			break;
		}
		return layerType;
	}
}
