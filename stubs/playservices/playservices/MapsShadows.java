/*
 * Robolectric shadows that replace play-services-maps' map classes with in-memory records.
 * getMapAsync makes one GoogleMap per MapView and posts its ready callback to the main looper.
 * Added markers, polylines and polygons sit in that map's lists, and each keeps its owning map so
 * that remove() can take it out again. A CameraUpdate carries only a target and an optional zoom:
 * a move replaces the camera and posts the started and idle events. Each Projection is a snapshot
 * of the camera and the view's size at the moment it is asked for.
 */
package playservices;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' map (a host program this machine lacks), as Robolectric shadows of
 * play-services-maps' public classes, registered in robolectric.properties. A MapView hands its callback a GoogleMap
 * that keeps in memory what the app gives it — markers, lines, camera, settings, listeners — and draws nothing.
 * Only what the app and maps-utils' clustering call is here, with the taps a user's finger would make.
 */
public class MapsShadows {
    /** A new map's camera looks at the whole world. */
    static final float INITIAL_ZOOM = 2;

    /** The map that this MapView has handed out, or null before getMapAsync. */
    public static GoogleMap mapOf(MapView view) {
        return ((ShadowMapView) Shadow.extract(view)).map;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Implements(MapView.class)
    public static class ShadowMapView extends ShadowViewGroup {
        @RealObject MapView view;
        GoogleMap map;

        /**
         * These lifecycle calls do nothing here, whereas the real MapView passes each one on to
         * its map.
         */
        @Implementation protected void onCreate(Bundle state) {}
        @Implementation protected void onStart() {}
        @Implementation protected void onResume() {}
        @Implementation protected void onPause() {}
        @Implementation protected void onStop() {}
        @Implementation protected void onDestroy() {}
        @Implementation protected void onLowMemory() {}
        @Implementation protected void onSaveInstanceState(Bundle state) {}

        @Implementation
        protected void getMapAsync(OnMapReadyCallback callback) {
            if (map == null) {
                map = Shadow.newInstanceOf(GoogleMap.class);
                ((ShadowGoogleMap) Shadow.extract(map)).view = view;
            }
            post(() -> callback.onMapReady(map));
        }
    }

    @Implements(GoogleMap.class)
    public static class ShadowGoogleMap {
        View view;
        CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), INITIAL_ZOOM);
        final List<Marker> markers = new ArrayList<>();
        final List<Polyline> polylines = new ArrayList<>();
        final List<Polygon> polygons = new ArrayList<>();
        final UiSettings uiSettings = Shadow.newInstanceOf(UiSettings.class);
        LocationSource locationSource;
        Location myLocation;
        boolean myLocationEnabled;
        Marker infoWindowMarker;
        View infoWindow;
        GoogleMap.InfoWindowAdapter infoWindowAdapter;
        GoogleMap.OnMarkerClickListener onMarkerClick;
        GoogleMap.OnInfoWindowClickListener onInfoWindowClick;
        GoogleMap.OnMapClickListener onMapClick;
        GoogleMap.OnCameraIdleListener onCameraIdle;
        GoogleMap.OnCameraMoveStartedListener onCameraMoveStarted;

        @Implementation protected CameraPosition getCameraPosition() { return camera; }
        @Implementation protected UiSettings getUiSettings() { return uiSettings; }
        @Implementation protected void setLocationSource(LocationSource source) { locationSource = source; }
        @Implementation protected void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
        @Implementation protected void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) { onMarkerClick = listener; }
        @Implementation protected void setOnInfoWindowClickListener(GoogleMap.OnInfoWindowClickListener listener) { onInfoWindowClick = listener; }
        @Implementation protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) { onMapClick = listener; }
        @Implementation protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) { onCameraIdle = listener; }
        @Implementation protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) { onCameraMoveStarted = listener; }

        @Implementation
        protected void setMyLocationEnabled(boolean enabled) {
            // No permission check is made, and without a LocationSource nothing happens; the real
            // map throws when location permission is missing and otherwise falls back to its own
            // location provider.
            if (enabled == myLocationEnabled || locationSource == null)
                return;
            myLocationEnabled = enabled;
            if (enabled)
                locationSource.activate(location -> myLocation = location);
            else
                locationSource.deactivate();
        }

        /** Applies what CameraUpdateFactory made, then reports the move as the map does: started, then idle. */
        @Implementation
        protected void moveCamera(CameraUpdate update) {
            ShadowCameraUpdate change = Shadow.extract(update);
            camera = CameraPosition.fromLatLngZoom(change.target, change.zoom == null ? camera.zoom : change.zoom);
            post(() -> {
                if (onCameraMoveStarted != null)
                    onCameraMoveStarted.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                if (onCameraIdle != null)
                    onCameraIdle.onCameraIdle();
            });
        }

        @Implementation
        protected void animateCamera(CameraUpdate update) {
            // The jump is instant and no onCameraMove calls come between started and idle, unlike
            // the real map, which animates over time.
            moveCamera(update);
        }

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            Marker marker = Shadow.newInstanceOf(Marker.class);
            ShadowMarker shadow = Shadow.extract(marker);
            shadow.owner = this;
            // Only position, title, snippet, icon and visibility are taken from the options;
            // z-index, anchor, alpha and the rest are dropped, though the real map keeps them.
            shadow.position = options.getPosition();
            shadow.title = options.getTitle();
            shadow.snippet = options.getSnippet();
            shadow.icon = options.getIcon();
            shadow.visible = options.isVisible();
            markers.add(marker);
            return marker;
        }

        @Implementation
        protected Polyline addPolyline(PolylineOptions options) {
            Polyline polyline = Shadow.newInstanceOf(Polyline.class);
            ShadowPolyline shadow = Shadow.extract(polyline);
            shadow.options = options;
            shadow.owner = this;
            polylines.add(polyline);
            return polyline;
        }

        @Implementation
        protected Polygon addPolygon(PolygonOptions options) {
            Polygon polygon = Shadow.newInstanceOf(Polygon.class);
            ShadowPolygon shadow = Shadow.extract(polygon);
            shadow.options = options;
            shadow.owner = this;
            polygons.add(polygon);
            return polygon;
        }

        @Implementation
        protected void clear() {
            markers.clear();
            polylines.clear();
            polygons.clear();
            infoWindowMarker = null;
            infoWindow = null;
        }

        @Implementation
        protected Projection getProjection() {
            Projection projection = Shadow.newInstanceOf(Projection.class);
            ShadowProjection shadow = Shadow.extract(projection);
            shadow.worldSize = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, camera.zoom);
            shadow.center = ShadowProjection.world(camera.target, shadow.worldSize);
            shadow.width = view.getWidth();
            shadow.height = view.getHeight();
            return projection;
        }

        void showInfoWindow(Marker marker) {
            infoWindowMarker = marker;
            // With no adapter, the real map shows a default window of title and snippet; here no
            // view is made, though the marker still counts as the one whose window shows.
            infoWindow = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
            if (infoWindow == null && infoWindowAdapter != null)
                infoWindow = infoWindowAdapter.getInfoContents(marker);
        }

        public List<Marker> getMarkers() {
            return new ArrayList<>(markers);
        }

        public List<Polyline> getPolylines() {
            return new ArrayList<>(polylines);
        }

        /** The user's finger on a marker: its listener, else the default, which shows the marker's info window. */
        public void tapMarker(Marker marker) {
            // The real default also centres the camera on the marker; this one leaves the camera
            // where it is.
            if (onMarkerClick == null || !onMarkerClick.onMarkerClick(marker))
                showInfoWindow(marker);
        }

        /** The user's finger on the info window that shows. */
        public void tapInfoWindow() {
            if (infoWindowMarker != null && onInfoWindowClick != null)
                onInfoWindowClick.onInfoWindowClick(infoWindowMarker);
        }

        /** The user's finger on the map, away from markers: the info window closes. */
        public void tapMap(LatLng position) {
            infoWindowMarker = null;
            infoWindow = null;
            if (onMapClick != null)
                onMapClick.onMapClick(position);
        }
    }

    @Implements(Marker.class)
    public static class ShadowMarker {
        @RealObject Marker marker;
        ShadowGoogleMap owner;
        LatLng position;
        String title, snippet;
        BitmapDescriptor icon;
        boolean visible;
        float zIndex;
        Object tag;

        @Implementation protected LatLng getPosition() { return position; }
        @Implementation protected void setPosition(LatLng position) { this.position = position; }
        @Implementation protected String getTitle() { return title; }
        @Implementation protected void setTitle(String title) { this.title = title; }
        @Implementation protected String getSnippet() { return snippet; }
        @Implementation protected void setSnippet(String snippet) { this.snippet = snippet; }
        @Implementation protected void setIcon(BitmapDescriptor icon) { this.icon = icon; }
        @Implementation protected void setVisible(boolean visible) { this.visible = visible; }
        @Implementation protected void setZIndex(float zIndex) { this.zIndex = zIndex; }
        @Implementation protected Object getTag() { return tag; }
        @Implementation protected void setTag(Object tag) { this.tag = tag; }
        @Implementation protected void showInfoWindow() { owner.showInfoWindow(marker); }

        @Implementation
        protected void remove() {
            owner.markers.remove(marker);
            if (owner.infoWindowMarker == marker)
                owner.infoWindowMarker = null;
        }

        @Override @Implementation
        public boolean equals(Object other) {
            return other == marker;
        }

        @Override @Implementation
        public int hashCode() {
            return System.identityHashCode(marker);
        }
    }

    @Implements(Polyline.class)
    public static class ShadowPolyline {
        @RealObject Polyline polyline;
        ShadowGoogleMap owner;
        PolylineOptions options;

        @Implementation protected void remove() { owner.polylines.remove(polyline); }
        @Implementation protected List<LatLng> getPoints() { return options.getPoints(); }
        @Override @Implementation public boolean equals(Object other) { return other == polyline; }
        @Override @Implementation public int hashCode() { return System.identityHashCode(polyline); }
    }

    @Implements(Polygon.class)
    public static class ShadowPolygon {
        @RealObject Polygon polygon;
        ShadowGoogleMap owner;
        PolygonOptions options;

        @Implementation protected void remove() { owner.polygons.remove(polygon); }
        @Override @Implementation public boolean equals(Object other) { return other == polygon; }
        @Override @Implementation public int hashCode() { return System.identityHashCode(polygon); }
    }

    @Implements(UiSettings.class)
    public static class ShadowUiSettings {
        boolean myLocationButton = true, zoomGestures = true, mapToolbar = true, compass = true;

        @Implementation protected void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }
        @Implementation protected void setZoomGesturesEnabled(boolean enabled) { zoomGestures = enabled; }
        @Implementation protected void setMapToolbarEnabled(boolean enabled) { mapToolbar = enabled; }
        @Implementation protected void setCompassEnabled(boolean enabled) { compass = enabled; }
    }

    /** Web Mercator: the world is a square of 256 dp at zoom 0, doubling with each zoom level; north is up. */
    @Implements(Projection.class)
    public static class ShadowProjection {
        double worldSize;
        double[] center;
        int width, height;

        static double[] world(LatLng position, double worldSize) {
            double sin = Math.sin(Math.toRadians(position.latitude));
            return new double[] { (position.longitude + 180) / 360 * worldSize,
                    (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize };
        }

        @Implementation
        protected Point toScreenLocation(LatLng position) {
            double[] point = world(position, worldSize);
            return new Point((int) Math.round(point[0] - center[0] + width / 2.0), (int) Math.round(point[1] - center[1] + height / 2.0));
        }

        @Implementation
        protected LatLng fromScreenLocation(Point point) {
            double x = (point.x - width / 2.0 + center[0]) / worldSize, y = (point.y - height / 2.0 + center[1]) / worldSize;
            return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
        }

        @Implementation
        protected VisibleRegion getVisibleRegion() {
            LatLng nearLeft = fromScreenLocation(new Point(0, height)), nearRight = fromScreenLocation(new Point(width, height));
            LatLng farLeft = fromScreenLocation(new Point(0, 0)), farRight = fromScreenLocation(new Point(width, 0));
            return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
        }
    }

    @Implements(CameraUpdate.class)
    public static class ShadowCameraUpdate {
        LatLng target;
        Float zoom;
    }

    @Implements(CameraUpdateFactory.class)
    public static class ShadowCameraUpdateFactory {
        static CameraUpdate update(LatLng target, Float zoom) {
            CameraUpdate update = Shadow.newInstanceOf(CameraUpdate.class);
            ShadowCameraUpdate shadow = Shadow.extract(update);
            shadow.target = target;
            shadow.zoom = zoom;
            return update;
        }

        @Implementation protected static CameraUpdate newLatLng(LatLng target) { return update(target, null); }
        @Implementation protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) { return update(target, zoom); }
    }

    @Implements(BitmapDescriptorFactory.class)
    public static class ShadowBitmapDescriptorFactory {
        @Implementation
        protected static BitmapDescriptor fromBitmap(Bitmap bitmap) {
            // The real factory fails until the maps library has been initialized; this one wraps
            // any bitmap at once.
            return new BitmapDescriptor(ObjectWrapper.wrap(bitmap));
        }
    }
}
