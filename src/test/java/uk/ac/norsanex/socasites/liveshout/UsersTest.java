/*
 * Exercises the Users tab's list and map panels. Users are made live by posting to the web service
 * as other phones would, and through the Stream tab when a real Icecast mount is needed. Helpers
 * find rows among the list's laid-out children, and markers and polylines through the map's
 * Robolectric shadow. They poll with waitFor because the tab reloads asynchronously. Tests that
 * change the service's user records restore them in finally, and the after step deletes the
 * microphone file that goLiveAndOpenTheList writes.
 */
package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import playservices.MapsShadows;
import playservices.MapsShadows.ShadowGoogleMap;

/** The Users tab: the list and map panels, and listening to live users through the player. */
public class UsersTest extends AppTestCase {

    @After
    public void silence() {
        StreamTest.MICROPHONE.delete();
    }

    /** Taps the Users tab's bar item at index. */
    void openPanel(int index) {
        // The bar's first child is its menu view, whose children are the items in order.
        ViewGroup bar = activity.findViewById(R.id.user_navigation);
        tap(((ViewGroup) bar.getChildAt(0)).getChildAt(index));
        idle(200);
    }

    /** The list row of the user with this name, or null. */
    View row(String name) {
        ListView list = activity.findViewById(R.id.userlist);
        // Only rows that are laid out are children. A closed panel has no list, and the helper
        // then returns null.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.username)).getText().toString().equals(name))
                return row;
        }
        return null;
    }

    View waitForRow(String name) {
        // The row is looked up again after the wait, because rows may be rebound between polls.
        waitFor(() -> row(name) != null, name + "'s row");
        return row(name);
    }

    /** Bob goes live with a tone from the Stream tab, then opens the Users tab, where the list panel opens. */
    void goLiveAndOpenTheList() throws Exception {
        StreamTest.toneAsMicrophone();
        // Logs in as bob, so the app acts as user 1 throughout.
        goLive("bob");
        waitFor(() -> service.user(1).live, "bob to be live");
        openTab(0);
    }

    /** What another user's phone posts to the web service. */
    static void post(String path) throws IOException {
        // The app's own requests go to this port and prefix as well; for example, 2/live/1 marks
        // user 2 as live.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18089/liveshout/" + path).openConnection();
        connection.setRequestMethod("POST");
        // Any status other than 200 fails the test at once.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void listShowsLiveUsersFiltersThemAndDropsThoseWhoLeave() throws Exception {
        // User 2 is live before the app starts, so the first listing already has that row.
        post("2/live/1");
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();

        View alice = waitForRow("Alice");
        assertEquals("Botanic Gardens, Belfast", ((TextView) alice.findViewById(R.id.location)).getText().toString());
        // The player view stays hidden while the list panel is open.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.outView).getVisibility());

        SearchView search = activity.findViewById(R.id.search);
        // The filter hides rows with GONE rather than removing them, and matching ignores case, as
        // the query "ALI" shows.
        search.setQuery("zz", false);
        assertEquals(View.GONE, alice.getVisibility());
        search.setQuery("ALI", false);
        assertEquals(View.VISIBLE, alice.getVisibility());
        // Carol comes live while the query stands: her row is bound hidden, and shows once the query is cleared.
        post("3/live/1");
        waitFor(() -> row("Carol") != null, "Carol's row");
        assertEquals(View.GONE, row("Carol").getVisibility());
        assertEquals(View.VISIBLE, row("Alice").getVisibility());
        search.setQuery("", false);
        assertEquals(View.VISIBLE, row("Carol").getVisibility());

        // A listing whose record lacks a field is reported and leaves the list as it was.
        JSONObject carol = service.user(3).data;
        // Without its address, user 3's record makes the next listing fail. The field is put back
        // in finally, and the rows shown before stay in place.
        Object address = carol.remove("address");
        try {
            assertEquals("Error while collecting users data", dialogMessage());
        } finally {
            carol.put("address", address);
        }
        assertTrue(row("Alice") != null && row("Carol") != null);
        // User 3 leaves without a check; user 2's leaving is then waited for.
        post("3/live/0");

        post("2/live/0");
        waitFor(() -> row("Alice") == null, "Alice to leave the list");

        // Reselecting the open panel closes it and shows the player.
        openPanel(0);
        // With the list panel closed, its list view is gone as well.
        assertNull(activity.findViewById(R.id.userlist));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outView).getVisibility());

        // The player's level meter ends with the activity.
        UserPlayerViewFragment player = activity.userView.playerView;
        // The player's level meter runs as a thread while the player panel is shown.
        waitFor(() -> player.thread != null, "the level meter");
        controller.pause().stop().destroy();
        // A null controller makes closeApp skip its stop paths and its second destroy.
        controller = null;
        // Destroying the activity clears the meter's thread.
        waitFor(() -> player.thread == null, "the level meter to end");
    }

    /** The map panel's map, once it is ready. */
    GoogleMap openMap() {
        openPanel(1);
        // The helper returns a map only once the map view has one ready, so it is polled.
        waitFor(() -> MapsShadows.mapOf(activity.findViewById(R.id.mapView)) != null, "the map");
        idle(200);
        return MapsShadows.mapOf(activity.findViewById(R.id.mapView));
    }

    /** Where the user's finger touches the map. */
    static ShadowGoogleMap finger(GoogleMap map) {
        return Shadow.extract(map);
    }

    static Marker pin(GoogleMap map, String title) {
        // Returns the first marker with that title, or null, for example while the user is drawn
        // inside a cluster.
        for (Marker marker : finger(map).getMarkers())
            if (title.equals(marker.getTitle()))
                return marker;
        return null;
    }

    static Marker waitForPin(GoogleMap map, String title, double lat, double lon) {
        LatLng place = new LatLng(lat, lon);
        // LatLng equality compares coordinates, so the pin must sit at the listed position and not
        // merely exist.
        waitFor(() -> pin(map, title) != null && pin(map, title).getPosition().equals(place), title + "'s pin");
        return pin(map, title);
    }

    /** A location fix from every provider. */
    void fix(double lat, double lon) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The same fix goes to every enabled provider, so it reaches whichever provider the app
        // listens to.
        for (String provider : manager.getProviders(true)) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            shadowOf(manager).simulateLocation(fix);
        }
    }

    @Test
    public void mapPinsLiveUsersAndOneselfAndFindsKnownAddresses() throws Exception {
        // Users 1 to 3 are live, and user 3 plays user 2's stream, which the map draws as an
        // arrow.
        post("1/live/1");
        post("2/live/1");
        post("3/live/1");
        post("3/play/2");
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        GoogleMap map = openMap();
        // Seen from the whole world, Alice and Carol stand as one cluster.
        waitFor(() -> finger(map).getMarkers().size() == 1 && pin(map, "Alice") == null, "one cluster");
        // After this fix, the users are drawn as separate pins.
        fix(54.5844, -5.9342);

        waitForPin(map, "Alice", 54.5823, -5.9327);
        waitForPin(map, "Carol", 54.5964, -5.9301);
        // The phone's own position carries a marker with its own title, and user 1's listing gets
        // no pin of its own.
        String own = activity.getString(R.string.map_user_marker);
        waitForPin(map, own, 54.5844, -5.9342);
        assertNull(pin(map, "Bob"));
        // Leaving the app and coming back: one own pin, at the next fix.
        controller.pause().resume();
        fix(54.585, -5.934);
        waitForPin(map, own, 54.585, -5.934);
        assertEquals(1, finger(map).getMarkers().stream().filter(marker -> own.equals(marker.getTitle())).count());
        // Carol listens to Alice.
        waitFor(() -> finger(map).getPolylines().size() == 1, "the arrow");
        // The arrow runs from the listener's position to the position of the user being heard.
        assertEquals(Arrays.asList(new LatLng(54.5964, -5.9301), new LatLng(54.5823, -5.9327)),
                finger(map).getPolylines().get(0).getPoints());

        SearchView search = activity.findViewById(R.id.search);
        // A submitted query is looked up as an address and the camera is moved onto the result; an
        // unknown place gets a dialog instead.
        search.setQuery("Titanic Belfast", true);
        waitFor(() -> map.getCameraPosition().target.equals(new LatLng(54.6081, -5.9099)), "the camera to move");
        search.setQuery("Nowhere Street", true);
        assertEquals("No place called \"Nowhere Street\"", dialogMessage());
    }

    @Test
    public void aPinsInfoWindowPlaysThatUserWithAnArrowFromOneselfAndStopsIt() throws Exception {
        // User 2's record is changed on the running service and restored in finally.
        JSONObject alice = service.user(2).data;
        // Alice's phone sends what this one does: her listing points at the mount that Bob goes live on.
        alice.put("login", "bob");
        try {
            goLiveAndOpenTheList();
            post("2/live/1");
            GoogleMap map = openMap();
            fix(54.5844, -5.9342);
            Marker pin = waitForPin(map, "Alice", 54.5823, -5.9327);

            // Tapping the pin opens its info window, and tapping that window plays the user, which
            // is posted as user 1 playing stream 2.
            finger(map).tapMarker(pin);
            finger(map).tapInfoWindow();
            waitFor(() -> service.posts().contains("1/play/2") && AudioPlayerManager.isPlaying(), "Alice's stream");
            waitFor(() -> finger(map).getPolylines().size() == 1, "the arrow");
            // This arrow starts at the phone's own fix, because the phone is now the listener.
            assertEquals(Arrays.asList(new LatLng(54.5844, -5.9342), new LatLng(54.5823, -5.9327)),
                    finger(map).getPolylines().get(0).getPoints());

            // A second tap on the same info window stops playback, posts play 0 and removes the
            // arrow.
            finger(map).tapInfoWindow();
            waitFor(() -> service.user(1).play.equals("0") && !AudioPlayerManager.isListening(2), "the stream to stop");
            waitFor(() -> finger(map).getPolylines().isEmpty(), "the arrow to go");
        } finally {
            alice.put("login", "alice");
        }
    }

    @Test
    public void playingAUserStartsThePlayerAndItsButtonStopsIt() throws Exception {
        goLiveAndOpenTheList();
        // User 1 plays its own live stream from its list row.
        View play = waitForRow("Bob").findViewById(R.id.player);

        tap(play);
        assertTrue(play.isActivated());
        waitFor(() -> service.posts().contains("1/play/1"), "play/1");
        // The tone is mono, so the player reports one channel, and the RMS on channel 0 follows
        // the half-scale tone.
        waitFor(() -> AudioPlayerManager.getChannels() == 1, "the stream's channel count");
        waitFor(() -> AudioPlayerManager.getRMSOutputLevel(0) > 7000, "the stream's level");

        // Reselecting the list panel closes it and shows the player, whose button stays activated
        // while playing.
        openPanel(0);
        View button = activity.findViewById(R.id.outButton);
        assertTrue(button.isEnabled());
        assertTrue(button.isActivated());
        tap(button);
        waitFor(() -> service.user(1).play.equals("0") && AudioPlayerManager.isStopped(), "play/0");
        assertFalse(button.isActivated());
    }

    @Test
    public void aStreamThatCannotOpenIsStoppedAndOneThatLeavesIsStopped() throws Exception {
        // User 3 is marked live without ever sending to Icecast, so its mount cannot be opened.
        service.user(3).live = true;
        goLiveAndOpenTheList();

        View carol = waitForRow("Carol").findViewById(R.id.player);
        tap(carol);
        waitFor(() -> service.posts().contains("1/play/3"), "play/3");
        // The failed open stops the player and posts play 0 for user 1.
        waitFor(() -> !AudioPlayerManager.isListening(3) && service.user(1).play.equals("0"), "Carol's player to stop");
        waitFor(() -> !row("Carol").findViewById(R.id.player).isActivated(), "Carol's button");

        tap(row("Bob").findViewById(R.id.player));
        waitFor(() -> AudioPlayerManager.isPlaying(), "Bob's stream");
        // Taking user 1 off the service's live list drops its row at the next poll and stops its
        // playback.
        service.user(1).live = false;
        waitFor(() -> row("Bob") == null && !AudioPlayerManager.isListening(1), "Bob to leave and be stopped");
    }

    @Test
    public void multiplayerPansAMonoStreamByTheUsersBearing() throws Exception {
        // With multiplayer on, a mono stream is output on two channels and panned by the
        // listener's bearing to the user.
        preferences().edit().putBoolean("kStreamMultiPlayer", true).commit();
        StreamTest.toneAsMicrophone();
        goLive("bob");
        fix(54.6, -5.93);
        // The latitude is compared exactly because the service keeps the value the app posted.
        waitFor(() -> service.user(1).lat == 54.6, "the location");
        // The stream is heard from due east of the listener.
        service.user(1).lon = -5.8;
        openTab(0);

        tap(waitForRow("Bob").findViewById(R.id.player));
        waitFor(() -> AudioPlayerManager.getRMSOutputLevel(1) > 7000, "the stream on the right");
        assertEquals(2, AudioPlayerManager.getChannels());
        // The left channel stays close to silence.
        assertTrue(AudioPlayerManager.getRMSOutputLevel(0) < 1000);
    }
}
