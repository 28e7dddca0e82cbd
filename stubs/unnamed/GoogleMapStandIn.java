/*
 * Stand-in for the map renderer of Google Play services, which no machine here has. The app talks
 * to the served play-services-maps API (GoogleMap, Marker, CameraUpdateFactory,
 * BitmapDescriptorFactory); this class is the delegate behind those types. It draws nothing and
 * keeps what the app draws: each added polyline, marker and tile overlay with the options it was
 * added with and the last value given to each of its setters, the camera moves and the map type.
 */
package unnamed;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zze;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class GoogleMapStandIn implements InvocationHandler {
    /** The options this item was added with (PolylineOptions, MarkerOptions...), null for the map. */
    public final Object options;
    /** The last value given to each setter, by setter name (setPosition, setMapType, moveCamera...). */
    public final Map<String, Object> state = new HashMap<>();
    public final List<GoogleMapStandIn> polylines = new ArrayList<>();
    public final List<GoogleMapStandIn> markers = new ArrayList<>();
    public final List<GoogleMapStandIn> tileOverlays = new ArrayList<>();
    private GoogleMapStandIn uiSettings;

    private GoogleMapStandIn(Object options) {
        this.options = options;
    }

    /** A new map, as Play services hands one to OnMapReadyCallback, with its factories set up. */
    public static GoogleMap create(GoogleMapStandIn[] recorder) {
        GoogleMapStandIn factories = new GoogleMapStandIn(null);
        CameraUpdateFactory.zza(proxy(ICameraUpdateFactoryDelegate.class, factories));
        BitmapDescriptorFactory.zza(proxy(zze.class, factories));
        recorder[0] = new GoogleMapStandIn(null);
        return new GoogleMap(proxy(IGoogleMapDelegate.class, recorder[0]));
    }

    /** What the last camera move was made from: the factory call and its arguments. */
    public Object[] camera() {
        return (Object[]) ObjectWrapper.unwrap((IObjectWrapper) state.get("moveCamera"));
    }

    private static <T> T proxy(Class<T> type, GoogleMapStandIn handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        Class<?> type = method.getReturnType();
        switch (name) {
            case "addPolyline":
                return add(polylines, type, args[0]);
            case "addMarker":
                return add(markers, type, args[0]);
            case "addTileOverlay":
                return add(tileOverlays, type, args[0]);
            case "getUiSettings":
                if (uiSettings == null) {
                    uiSettings = new GoogleMapStandIn(null);
                }
                return proxy(type, uiSettings);
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "GoogleMapStandIn" + state;
        }
        if (type == IObjectWrapper.class) {
            // a camera update or a bitmap descriptor: it keeps how it was made
            Object[] made = new Object[(args == null ? 0 : args.length) + 1];
            made[0] = name;
            if (args != null) {
                System.arraycopy(args, 0, made, 1, args.length);
            }
            return ObjectWrapper.wrap(made);
        }
        if (name.startsWith("set") || name.equals("moveCamera") || name.equals("animateCamera") || name.equals("remove")) {
            state.put(name, args == null ? Boolean.TRUE : args[0]);
        } else if (name.startsWith("get") || name.startsWith("is")) {
            Object value = state.get("set" + name.substring(name.startsWith("get") ? 3 : 2));
            if (value != null && type.isInstance(value) || value != null && type.isPrimitive()) {
                return value;
            }
        }
        if (type == boolean.class) {
            return false;
        } else if (type == int.class) {
            return 0;
        } else if (type == float.class) {
            return 0f;
        }
        return null;
    }

    private Object add(List<GoogleMapStandIn> items, Class<?> type, Object options) {
        GoogleMapStandIn item = new GoogleMapStandIn(options);
        items.add(item);
        return proxy(type, item);
    }
}
