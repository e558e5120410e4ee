/*
 * Shows other live users on a Google map as clustered pins, lets the own user start or stop a
 * stream from a marker's info window, and draws red arrowed lines from each listener to the stream
 * it listens to. New user lists arrive through updateWithData and are merged into the
 * ClusterManager by reloadData, which keeps the lines list in step. The own position comes from
 * UserLocationSource, which draws its own marker and redraws the own listening lines on each fix.
 * Nothing reaches the map until onMapReady has set map and clusterManager, so reloadData and
 * addMarker return early before then. Player callbacks and camera idle events redraw lines, and
 * the search box asks a geocoding request for an address and pans to the answer.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is also its own map, camera, search and audio player listener, so all of those
 * callbacks land on the members below and share the fields declared here.
 */
public class UserMapViewFragment extends Fragment implements
        OnMapReadyCallback,
        GoogleMap.OnCameraMoveStartedListener,
        GoogleMap.OnMapClickListener,
        GoogleMap.OnCameraIdleListener,
        SearchView.OnQueryTextListener,
        GoogleMap.OnInfoWindowClickListener,
        AudioPlayerManager.AudioPlayerListener {
    /**
     * Zoom used when the camera centers on the own position, both on the first location fix and
     * when the location button is pressed.
     */
    public final float USER_ZOOM_LEVEL = 15;

    private MapView mapView;
    private Activity context;
    private GoogleMap map;
    private UserLocationSource userLocation;

    /**
     * Camera saved in onDestroy and restored in onMapReady, so a recreated map opens where the old
     * one was.
     */
    private CameraPosition camera;
    /**
     * Marker whose info window was last clicked; player callbacks reopen its window to refresh the
     * play button, and a map click clears it.
     */
    private Marker selectedMarker;
    private UserClusterRenderer clusterRenderer;
    private ClusterManager<UserMapClusterItem> clusterManager;
    /**
     * Latest user list without the own stream; reloadData compares the cluster items against it.
     */
    private List<UserMapClusterItem> usersData;
    /**
     * Every drawn listening line, each linking a listener ID (source) to a stream ID (target).
     */
    private List<UserMapLine> lines;
    private SearchView searchView;
    /**
     * True between onResume and onPause; updateWithData only redraws while it is set, and onResume
     * catches up otherwise.
     */
    private boolean haveFocus;

    /**
     * Needs the hosting Activity for the location service, drawables and runOnUiThread; it
     * registers with AudioPlayerManager at once so player events reach the line and info window
     * code.
     */
    public UserMapViewFragment(Activity context) {
        this.context = context;
        haveFocus = false;
        userLocation = new UserLocationSource(this.context);
        usersData = new ArrayList<>();
        lines = new ArrayList<>();
        AudioPlayerManager.setAudioPlayerListener(this);
    }

    //Default methods
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_layout, container, false);
        v.setBackgroundColor(Color.TRANSPARENT);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupMapView(view, savedInstanceState);
        setupSearchView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) mapView.onResume();
        // Enabling the location layer activates the location source again, which restarts location
        // updates; data that arrived while paused is then applied.
        if (map != null) map.setMyLocationEnabled(true);
        haveFocus = true;
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) mapView.onPause();
        // Disabling the layer deactivates the location source, which stops updates and removes the
        // own marker.
        if (map != null) map.setMyLocationEnabled(false);
        searchView.clearFocus();
        haveFocus = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mapView != null) {
            mapView.onDestroy();
            // The camera is kept so onMapReady can restore it; there is none if the map never became ready.
            if (map != null) camera = map.getCameraPosition();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) mapView.onLowMemory();
    }

    //Class methods
    public void updateWithData(ArrayList<UserMapClusterItem> liveUserData) {
        // The shallow clone leaves the caller's list untouched while the own stream entry is taken
        // out, since the own user is drawn from the location marker instead. Only the first match
        // is removed, and the break ends the loop right after the removal.
        usersData = (ArrayList<UserMapClusterItem>) liveUserData.clone();
        for (UserMapClusterItem item : usersData) {
            if (LiveShout.isEqualToStreamID(item.ID)) {
                usersData.remove(item);
                break;
            }
        }
        if (haveFocus) reloadData();
    }

    /**
     * Compares usersData with the items the cluster manager holds: a known ID moves the held item
     * and its lines, an unknown ID becomes a new item, and held items with no match are removed
     * with every line touching them. For example, held items 1 and 2 and new data 2 and 3: item 2
     * moves, 3 is added and 1 is removed.
     */
    public void reloadData() {
        if (map == null) return;

        // Matched items are taken out of this collection as they are found, so whatever is left at
        // the end has no counterpart in usersData.
        Collection<UserMapClusterItem> items = clusterManager.getAlgorithm().getItems();
        Collection<UserMapClusterItem> newItems = new ArrayList<>();

        for (UserMapClusterItem newUser : usersData) {
            // Stays true when no held item has this ID, marking the user as new.
            boolean found = true;

            for (UserMapClusterItem item : items) {
                if (item.ID == newUser.ID) {
                    item.location = newUser.location;
                    setMarkerPosition(item);
                    // Runs after the move so the user's lines start at the new position; stream
                    // targets are looked up in the full new usersData.
                    updateAudioLinesForUser(newUser);
                    items.remove(item);
                    found = false;
                    break;
                }
            }

            if (found) {
                newItems.add(newUser);
            }
        }

        // Old users' lines go before new users' lines are added, and the own lines are rebuilt
        // last against the final usersData.
        removeAudioLinesForUsers(items);
        addAudioLinesForUsers(newItems);
        updateUserAudioLines();

        for (UserMapClusterItem item : items) {
            clusterManager.removeItem(item);
        }

        clusterManager.addItems(newItems);
        // Re-clustering is what makes added or removed items appear on or leave the map.
        clusterManager.cluster();
    }

    /**
     * Linear search of the latest data by ID; null when the ID is absent, which includes the own
     * stream that updateWithData removed.
     */
    public UserMapClusterItem searchUserWithID(int ID) {
        for (UserMapClusterItem usr : usersData) {
            if (usr.ID == ID) return usr;
        }
        return null;
    }

    public void removeAllData() {
        // map.clear() drops every marker, line and arrow, the own marker included;
        // userLocation.clear() runs after it so the own marker it puts back is not wiped.
        if (map != null) map.clear();
        if (clusterManager != null) clusterManager.clearItems();
        userLocation.clear();
        usersData.clear();
        lines.clear();
    }

    private void setupMapView(View view, Bundle savedInstanceState) {
        mapView = view.findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle calls forwarded, starting with onCreate; the map
        // itself arrives later in onMapReady.
        mapView.onCreate(savedInstanceState);
        mapView.setBackgroundResource(R.color.viewSemiTransparent);
        mapView.getMapAsync(this);

        Button button = view.findViewById(R.id.button);
        // The recenter button is only shown when location permission is held; a press zooms to the
        // own position and turns camera following back on.
        button.setVisibility(LiveShout.hasLocationPermission() ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userLocation.focusToUserLocation();
                userLocation.setUserTrackingEnabled(true);
            }
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The cluster manager must exist before the renderer, whose constructor hands map and
        // clusterManager to its superclass.
        clusterManager = new ClusterManager<>(context, map);
        clusterRenderer = new UserClusterRenderer();

        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setCompassEnabled(true);
        // The provider has to be chosen before the location layer is enabled, because enabling it
        // activates the source, which starts listening on that provider.
        userLocation.getBestAvailableProvider();
        map.setLocationSource(userLocation);
        map.setMyLocationEnabled(true);
        map.setInfoWindowAdapter(new CustomInfoWindow());
        map.setOnInfoWindowClickListener(this);
        map.setOnMapClickListener(this);
        map.setOnCameraIdleListener(this);
        map.setOnCameraMoveStartedListener(this);
        // Restores the camera kept by onDestroy, if any.
        if (camera != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(camera.target, camera.zoom));
        }

        clusterManager.setRenderer(clusterRenderer);
        // Earlier reloadData calls returned early without a map, so pending data is drawn now.
        reloadData();
    }

    @Override
    public void onCameraMoveStarted(int reason) {
        // A user drag stops the camera following the own position, and the location button turns
        // following back on.
        if (reason == REASON_GESTURE) userLocation.setUserTrackingEnabled(false);
    }

    @Override
    public void onCameraIdle() {
        // Lets the cluster manager recompute clusters for the new zoom; lines are redrawn because
        // their arrowheads are sized in screen pixels.
        clusterManager.onCameraIdle();
        for (UserMapLine line : lines) {
            line.onCameraIdle();
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Clearing the selection stops player callbacks from reopening an info window.
        selectedMarker = null;
        if (searchView != null) {
            searchView.setQuery("", false);
            searchView.clearFocus();
        }
    }

    public Marker addMarker(String title, LatLng position) {
        // Uses the standard pin; like the overload below, it returns null until the map is ready.
        return addMarker(title, position, bitmapDescriptorFromVector(R.drawable.map_pin));
    }

    public Marker addMarker(String title, LatLng position, BitmapDescriptor bitmap) {
        if (map == null) return null;
        MarkerOptions options = new MarkerOptions().position(position).title(title).icon(bitmap);
        return map.addMarker(options);
    }

    //Marker methods
    private boolean isUserMarker(Marker marker) {
        // True for any marker the cluster manager did not draw for a single item, which in this
        // class is the own location marker; cluster markers also pass, so getInfoWindow tests
        // isClusterMarker first.
        return !clusterManager.getMarkerCollection().getMarkers().contains(marker);
    }

    private boolean isClusterMarker(Marker marker) {
        return clusterManager.getClusterMarkerCollection().getMarkers().contains(marker);
    }

    /**
     * False when the ID is the own stream or an item with that ID has its own marker; true when no
     * single marker shows it, as when it sits inside a cluster.
     */
    private boolean isClustered(int ID) {
        if (ID == LiveShout.streamID()) return false;
        Collection<Marker> markers = clusterManager.getMarkerCollection().getMarkers();
        for (Marker marker : markers) {
            UserMapClusterItem item = getClusterItem(marker);
            if (item != null && item.ID == ID) return false;
        }
        return true;
    }

    private UserMapClusterItem getClusterItem(Marker marker) {
        // Markers not drawn for an item, such as the own marker, give null.
        if (isUserMarker(marker)) return null;
        return clusterRenderer.getClusterItem(marker);
    }

    private Marker getMarker(UserMapClusterItem item) {
        return clusterRenderer.getMarker(item);
    }

    private void setMarkerPosition(UserMapClusterItem item) {
        Marker marker = getMarker(item);
        if (marker != null) marker.setPosition(item.getPosition());
    }

    /**
     * Showing the info window again makes the map call getInfoWindow, which reads the listening
     * state into the play button anew. It is posted to the UI thread because player callbacks call
     * it too.
     */
    private void updateSelecttedMarkerView() {
        if (selectedMarker != null) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectedMarker.showInfoWindow();
                }
            });
        }
    }

    /**
     * One inflated view is reused for every marker's window; getInfoWindow fills it and tags the
     * marker with this adapter so the click handler can reach the view.
     */
    private class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {
        private final View mWindow;

        CustomInfoWindow() {
            mWindow = getLayoutInflater().inflate(R.layout.map_info_layout, null);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Returning null gives cluster markers the map's default window.
            if (isClusterMarker(marker)) return null;

            TextView nameText = mWindow.findViewById(R.id.title);
            ImageButton player = mWindow.findViewById(R.id.player);

            boolean isUserMarker = isUserMarker(marker);
            // The own marker maps to the own stream ID; any other non-cluster marker belongs to a
            // user item.
            int streamID = isUserMarker ? LiveShout.streamID() : getClusterItem(marker).ID;

            // Activated marks a stream that is being listened to.
            player.setActivated(AudioPlayerManager.isListening(streamID));
            nameText.setText(marker.getTitle());

            marker.setTag(this);

            return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // The tag is the adapter stored by getInfoWindow when this window was shown.
        CustomInfoWindow window = (CustomInfoWindow) marker.getTag();
        ImageButton player = window.mWindow.findViewById(R.id.player);

        UserMapClusterItem item = getClusterItem(marker);
        boolean isUserMarker = isUserMarker(marker);
        // item is null for the own marker, so each value comes from the own location, URL or
        // stream ID when isUserMarker is true.
        Location location = isUserMarker ? userLocation.getLocation() : item.location;
        String streamURL = isUserMarker ? LiveShout.getUrl() : item.url;
        int streamID = isUserMarker ? LiveShout.streamID() : item.ID;

        // Toggles: a stream being listened to is stopped, otherwise it is started with its
        // position passed to the player.
        if (AudioPlayerManager.isListening(streamID)) {
            AudioPlayerManager.stop(streamID);
        } else {
            AudioPlayerManager.addAndPlay(streamID, streamURL, location);
        }

        // Kept as selected so the window is refreshed now and again when a player later stops.
        selectedMarker = marker;
        updateSelecttedMarkerView();
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB bitmap, as marker icons take bitmaps
     * rather than vector drawables.
     */
    private BitmapDescriptor bitmapDescriptorFromVector(int vectorResourceId) {
        Drawable vectorDrawable = ContextCompat.getDrawable(context, vectorResourceId);
        vectorDrawable.setBounds(0, 0, vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(vectorDrawable.getIntrinsicWidth(), vectorDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    //Lines methods
    private class UserMapLine {
        int source, target;
        LatLng from, to;
        Polyline line;
        Polygon triangle;

        public UserMapLine(int source, int target, LatLng from, LatLng to) {
            this.source = source;
            this.target = target;
            this.from = from;
            this.to = to;
            add();
        }

        private void add() {
            // With a missing end, such as an own position not yet known, nothing is drawn and line
            // stays null.
            if (from == null || to == null) return;

            List<LatLng> arrow = getArrowPoints(from, to);
            // Too short for an arrowhead on screen, so the line is left out as well.
            if (arrow.isEmpty()) return;

            PolylineOptions lineOptions = new PolylineOptions();
            PolygonOptions arrowOptions = new PolygonOptions();

            lineOptions.color(getResources().getColor(R.color.designRed)).width(2F);
            arrowOptions.fillColor(getResources().getColor(R.color.designRed)).strokeColor(Color.TRANSPARENT);
            lineOptions.add(from, to);
            arrowOptions.addAll(arrow);

            line = map.addPolyline(lineOptions);
            triangle = map.addPolygon(arrowOptions);
        }

        public void update(LatLng newFrom, LatLng newTo) {
            from = newFrom;
            to = newTo;
            remove();
            add();
        }

        public void remove() {
            if (line != null) line.remove();
            if (line != null) triangle.remove();
        }

        /**
         * Works in screen pixels: angleA points from the end back toward the start, the tip sits
         * one sixth of the on-screen length back from the end, and the base lies 17 px further
         * back and about 17 px wide. With start (0,0) and end (120,0): length 120, tip (100,0),
         * corners (83,-8) and (83,8).
         */
        private List<LatLng> getArrowPoints(LatLng fromPos, LatLng toPos) {
            Projection projection = map.getProjection();
            List<LatLng> triangleList = new ArrayList<>();
            Point A = projection.toScreenLocation(fromPos); // Start
            Point B = projection.toScreenLocation(toPos); // End
            Point C = new Point();
            Point D = new Point();

            double lenghtA = Math.sqrt(Math.pow(Math.abs(A.x - B.x), 2) + Math.pow(Math.abs(A.y - B.y), 2));
            double sizeA = lenghtA / 6;
            double sizeB = 17;
            double sizeC = 8.5F;
            double angleA = Math.atan2(A.y - B.y, A.x - B.x);
            // sizeA below 8.5 means an on-screen length under 51 px, which gives an empty list.
            if (sizeA < sizeC) return triangleList;
            C.x = (int) Math.round(B.x + sizeA * Math.cos(angleA)); // Tip of arrow
            C.y = (int) Math.round(B.y + sizeA * Math.sin(angleA));
            D.x = (int) (C.x + sizeB * Math.cos(angleA) - sizeC * Math.sin(angleA));//Corner A
            D.y = (int) (C.y + sizeB * Math.sin(angleA) + sizeC * Math.cos(angleA));
            B.x = (int) (C.x + sizeB * Math.cos(angleA) + sizeC * Math.sin(angleA)); // Corner B
            B.y = (int) (C.y + sizeB * Math.sin(angleA) - sizeC * Math.cos(angleA));
            triangleList.add(projection.fromScreenLocation(C));
            triangleList.add(projection.fromScreenLocation(D));
            triangleList.add(projection.fromScreenLocation(B));
            // The tip is repeated to close the outline.
            triangleList.add(projection.fromScreenLocation(C));

            return triangleList;
        }

        public void onCameraIdle() {
            //Update line position and angle for change in projection
            update(from, to);
        }
    }

    private void addPolyline(int source, int target, LatLng lineStart, LatLng lineEnd) {
        // Lines are only created once the map exists, since drawing needs it.
        if (map != null) {
            lines.add(new UserMapLine(source, target, lineStart, lineEnd));
        }
    }

    /**
     * Collects the lines drawn from the given listener ID.
     */
    private List<UserMapLine> searchPolylinesForSource(int source) {
        List<UserMapLine> searchedLines = new ArrayList<>();
        for (UserMapLine line : lines) {
            if (line.source == source) searchedLines.add(line);
        }
        return searchedLines;
    }

    /**
     * Drops lines where the ID is either end, so a departed user loses both its own listening
     * lines and the lines of users listening to it.
     */
    private void removePolylinesForSource(int source) {
        Iterator<UserMapLine> iterator = lines.iterator();
        while (iterator.hasNext()) {
            UserMapLine line = iterator.next();
            if (line.source == source || line.target == source) {
                line.remove();
                iterator.remove();
            }
        }
    }

    /**
     * The parameter shadows the field, so this.lines is the list of drawn lines while the given
     * list is only read.
     */
    private void removePolylines(List<UserMapLine> lines) {
        for (UserMapLine line : lines) {
            line.remove();
            this.lines.remove(line);
        }
    }

    //Audio lines methods
    private void updateUserAudioLines() {
        // The own lines start at the own marker, so nothing is done before the first location fix.
        if (!userLocation.isInited()) return;

        int userID = LiveShout.streamID();
        LatLng userPosition = userLocation.getPosition();
        // Lines from the own stream ID out to the users being listened to.
        List<UserMapLine> userLines = searchPolylinesForSource(userID);

        for (UserMapClusterItem usr : usersData) {
            // A new line is needed only for a listened user that has none yet.
            boolean add = AudioPlayerManager.isListening(usr.ID);

            for (UserMapLine line : userLines) {
                if (line.target == usr.ID) {
                    if (add) {
                        line.update(userPosition, usr.getPosition());
                        // Passes the user's latest location to the player along with the redrawn
                        // line.
                        AudioPlayerManager.updateLocationForID(usr.ID, usr.location);
                        // Kept lines leave userLines, so the lines left over are deleted below.
                        // Lines to users no longer listened to stay in the list and are deleted
                        // too.
                        userLines.remove(line);
                    }
                    add = false;
                    break;
                }
            }

            if (add) addPolyline(userID, usr.ID, userPosition, usr.getPosition());
        }

        removePolylines(userLines);
    }

    /**
     * For each new user, draws one line per entry in its listening list: toward the own position
     * when the entry is the own stream and the own location is known, otherwise toward the listed
     * user if it is in usersData. Entries of 0 are skipped, and a non-numeric entry makes
     * Integer.parseInt throw out of this method.
     */
    private void addAudioLinesForUsers(Collection<UserMapClusterItem> users) {
        for (UserMapClusterItem usr : users) {
            String[] streams = usr.listening;

            for (String streamStr : streams) {
                int stream = Integer.parseInt(streamStr);
                if (stream == 0) continue;

                if (userLocation.isInited() && LiveShout.isEqualToStreamID(stream)) {
                    addPolyline(usr.ID, LiveShout.streamID(), usr.getPosition(), userLocation.getPosition());
                } else {
                    for (UserMapClusterItem streamUsr : usersData) {
                        if (streamUsr.ID == stream) {
                            addPolyline(usr.ID, streamUsr.ID, usr.getPosition(), streamUsr.getPosition());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Brings one moved user's lines up to date: an existing line to a listed stream is redrawn at
     * the current positions, a missing one is added, and lines to streams no longer listed are
     * removed at the end. A line whose target user is not in usersData is kept as drawn.
     */
    private void updateAudioLinesForUser(UserMapClusterItem user) {
        List<UserMapLine> oldLines = searchPolylinesForSource(user.ID);

        String[] streams = user.listening;

        for (String streamStr : streams) {
            int stream = Integer.parseInt(streamStr);
            if (stream == 0) continue;
            UserMapClusterItem streamUsr = searchUserWithID(stream);

            boolean add = true;

            for (UserMapLine line : oldLines) {
                if (line.target == stream) {
                    // The line goes to the own position only when that is known and the stream is
                    // the own one.
                    if (!userLocation.isInited() || !LiveShout.isEqualToStreamID(stream)) {
                        if (streamUsr != null) line.update(user.getPosition(), streamUsr.getPosition());
                    } else {
                        line.update(user.getPosition(), userLocation.getPosition());
                    }

                    oldLines.remove(line);
                    add = false;
                    break;
                }
            }

            if (add) {
                if (userLocation.isInited() && LiveShout.isEqualToStreamID(stream)) {
                    addPolyline(user.ID, stream, user.getPosition(), userLocation.getPosition());
                } else {
                    if (streamUsr != null) addPolyline(user.ID, streamUsr.ID, user.getPosition(), streamUsr.getPosition());
                }
            }
        }

        removePolylines(oldLines);
    }

    private void removeAudioLinesForUsers(Collection<UserMapClusterItem> users) {
        for (UserMapClusterItem usr : users) {
            removePolylinesForSource(usr.ID);
        }
    }

    //Cluster renderer class
    private class UserClusterRenderer extends DefaultClusterRenderer<UserMapClusterItem> {
        IconGenerator clusterIconGenerator;

        public UserClusterRenderer() {
            super(context, map, clusterManager);
            View clusterMarker = getLayoutInflater().inflate(R.layout.cluster_icon, null);
            clusterIconGenerator = new IconGenerator(context);
            clusterIconGenerator.setContentView(clusterMarker);
            clusterIconGenerator.setBackground(new ColorDrawable(Color.TRANSPARENT));
        }

        @Override
        protected void onBeforeClusterItemRendered(UserMapClusterItem item, MarkerOptions markerOptions) {
            markerOptions.icon(bitmapDescriptorFromVector(R.drawable.map_pin)).title(item.name);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<UserMapClusterItem> cluster, MarkerOptions markerOptions) {
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIconGenerator.makeIcon(String.valueOf(cluster.getSize()))));
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<UserMapClusterItem> cluster) {
            // Two users close together already form a cluster.
            return cluster.getSize() > 1;
        }
    }

    //Location methods
    private class UserLocationSource implements LocationSource, LocationListener {
        private OnLocationChangedListener locationListener;
        private LocationManager locationManager;
        private Marker marker;
        private Context context;
        private Criteria criteria;
        private String provider;
        /**
         * Set on the first fix; until then the own position is unknown and the line methods skip
         * the own user.
         */
        private boolean inited = false;
        /**
         * Whether the camera follows fixes; a drag turns it off and the location button turns it
         * back on.
         */
        private boolean tracking = true;

        private UserLocationSource(Context context) {
            this.context = context;
            // A failure to get the service leaves locationManager null and shows the error.
            try {
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            } catch (Exception e) {
                locationManager = null;
                LiveShout.displayError(e.getMessage());
            }
            // Low accuracy and power with speed support guide the choice in
            // getBestAvailableProvider.
            criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_LOW);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            criteria.setSpeedRequired(true);
        }

        private void getBestAvailableProvider() {
            // Only enabled providers are considered; provider stays null if none fits, and
            // startListening then reports it.
            if (locationManager != null) provider = locationManager.getBestProvider(criteria, true);
        }

        private void startListening() {
            // Without permission nothing is requested and no error is shown.
            if (LiveShout.hasLocationPermission()) {
                if (provider != null) {
                    // AppData.loctime and AppData.locdist are the least time in milliseconds and
                    // distance in metres between updates.
                    locationManager.requestLocationUpdates(provider, AppData.loctime, AppData.locdist, this);
                } else {
                    LiveShout.displayError("No Location Providers currently available");
                }
            }
        }

        @Override
        public void activate(OnLocationChangedListener listener) {
            locationListener = listener;
            startListening();
        }

        @Override
        public void deactivate() {
            locationManager.removeUpdates(this);
            locationListener = null;
            // The next fix after activate() adds the own marker again.
            if (marker != null) marker.remove();
            marker = null;
        }

        @Override
        public void onLocationChanged(Location location) {
            LatLng pos = new LatLng(location.getLatitude(), location.getLongitude());
            if (marker == null) {
                marker = addMarker(getString(R.string.map_user_marker), pos, bitmapDescriptorFromVector(R.drawable.map_pin_user));
            } else {
                marker.setPosition(pos);
            }
            // The first fix zooms to USER_ZOOM_LEVEL whatever the tracking flag; later fixes only
            // pan, and only while tracking.
            if (!inited) {
                focusToUserLocation();
                inited = true;
            } else if (tracking) {
                map.animateCamera(CameraUpdateFactory.newLatLng(pos));
            }
            AudioPlayerManager.updateUserLocation(location);
            updateUserAudioLines();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        /**
         * Built from the marker rather than kept from the fix, so it is null before the first fix
         * or after deactivate.
         */
        protected Location getLocation() {
            if (marker == null) return null;
            Location loc = new Location(getString(R.string.map_user_marker));
            loc.setLatitude(marker.getPosition().latitude);
            loc.setLongitude(marker.getPosition().longitude);
            return loc;
        }

        protected LatLng getPosition() {
            return marker == null ? null : marker.getPosition();
        }

        private void focusToUserLocation() {
            if (marker != null && map != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), USER_ZOOM_LEVEL));
            }
        }

        private void setUserTrackingEnabled(boolean enabled) {
            tracking = enabled;
        }

        /**
         * Called after map.clear() in removeAllData to put a new own marker on the map at the last
         * known position.
         */
        public void clear() {
            if (marker != null) {
                marker = addMarker(getString(R.string.map_user_marker), getPosition(), bitmapDescriptorFromVector(R.drawable.map_pin_user));
            }
        }

        public boolean isInited() {
            return inited;
        }
    }

    //AudioPlayer listener methods
    @Override
    public void playerDidUpdateNumberOfChannels(int count) {
    }

    @Override
    public void playerDidPlay() {
        // The line update is posted to the UI thread, where map objects must be changed.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUserAudioLines();
            }
        });
    }

    @Override
    public void playerDidStop() {
        // Also refreshes the selected info window so its play button shows the stop.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUserAudioLines();
                updateSelecttedMarkerView();
            }
        });
    }

    @Override
    public void playerHaveError(int playerID) {
        // An error is handled the same as a stop.
        playerDidStop();
    }

    //SerachView methods
    public void setupSearchView(View v) {
        // The box is 3/5 of the screen wide with a 1/5 left margin, which centers it; on a 1080 px
        // screen that is 648 px wide at 216 px, 20 px from the top.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(displayMetrics.widthPixels / 5 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(displayMetrics.widthPixels / 5, 20, 0, 0);

        searchView = v.findViewById(R.id.search);
        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setQueryHint(getString(R.string.search_map_query));
        searchView.setOnQueryTextListener(this);
        // Expanded and not iconified so the field stays open, then unfocused so it does not start
        // in focus.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        searchView.setLayoutParams(params);
        searchView.clearFocus();

        // Looks up the platform's search plate view by name to make its background transparent;
        // when it is not found the background is left as is.
        int id = context.getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(id);
        if (searchPlate != null) searchPlate.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Empty queries send nothing; others are URL-encoded into the address path.
        if (!query.isEmpty()) {
            try {
                LiveShout.askDatabase(String.format("address/%s", URLEncoder.encode(query, "UTF-8")), "Geocoding service", new LiveShout.RequestListener() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // A reply holds either a result object with lat and lng, to which the
                            // camera pans at the current zoom, or an error message.
                            if (result.has("result")) {
                                JSONObject loc = result.getJSONObject("result");
                                LatLng pos = new LatLng(loc.getDouble("lat"), loc.getDouble("lng"));
                                map.animateCamera(CameraUpdateFactory.newLatLng(pos));
                            } else {
                                LiveShout.displayError("Search error", result.getString("error"));
                            }
                        } catch (JSONException error) {
                            LiveShout.displayError("Search error", "Wrong result format");
                        }
                    }

                    @Override
                    public void onError(String description, int code) {

                    }
                });
            } catch (UnsupportedEncodingException error) {
                LiveShout.displayError(error.getMessage());
            }
        }
        searchView.clearFocus();
        // Returning false lets the SearchView also run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Typing alone does nothing; only a submit searches.
        return false;
    }
}
