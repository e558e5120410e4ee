package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The Users tab: the list and map panels, and listening to live users through the player. */
public class UsersTest extends AppTestCase {

    @After
    public void silence() {
        StreamTest.MICROPHONE.delete();
    }

    /** Taps the Users tab's bar item at index. */
    void openPanel(int index) {
        ViewGroup bar = activity.findViewById(R.id.user_navigation);
        tap(((ViewGroup) bar.getChildAt(0)).getChildAt(index));
        idle(200);
    }

    /** The list row of the user with this name, or null. */
    View row(String name) {
        ListView list = activity.findViewById(R.id.userlist);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.username)).getText().toString().equals(name))
                return row;
        }
        return null;
    }

    View waitForRow(String name) {
        waitFor(() -> row(name) != null, name + "'s row");
        return row(name);
    }

    /** Bob goes live with a tone from the Stream tab, then opens the Users tab, where the list panel opens. */
    void goLiveAndOpenTheList() throws Exception {
        StreamTest.toneAsMicrophone();
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        openTab(1);
        tap(activity.findViewById(R.id.inButton));
        waitFor(() -> service.user(1).live, "bob to be live");
        openTab(0);
    }

    /** What another user's phone posts to the web service. */
    static void post(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18089/liveshout/" + path).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    @Test
    public void listShowsLiveUsersFiltersThemAndDropsThoseWhoLeave() throws Exception {
        post("2/live/1");
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();

        View alice = waitForRow("Alice");
        assertEquals("Botanic Gardens, Belfast", ((TextView) alice.findViewById(R.id.location)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.outView).getVisibility());

        SearchView search = activity.findViewById(R.id.search);
        search.setQuery("zz", false);
        assertEquals(View.GONE, alice.getVisibility());
        search.setQuery("ALI", false);
        assertEquals(View.VISIBLE, alice.getVisibility());
        search.setQuery("", false);

        post("2/live/0");
        waitFor(() -> row("Alice") == null, "Alice to leave the list");

        // Reselecting the open panel closes it and shows the player.
        openPanel(0);
        assertNull(activity.findViewById(R.id.userlist));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.outView).getVisibility());
    }

    @Test
    public void mapPanelOpensAndAnUnknownAddressIsReported() {
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        openPanel(1);
        View map = activity.findViewById(R.id.mapView);
        assertNotNull(map);
        assertTrue(texts(map).contains("Google Play services"));

        SearchView search = activity.findViewById(R.id.search);
        search.setQuery("Nowhere Street", true);
        assertEquals("No place called \"Nowhere Street\"", dialogMessage());
    }

    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            all.append(texts(((ViewGroup) view).getChildAt(i))).append('\n');
        return all.toString();
    }

    @Test
    public void playingAUserStartsThePlayerAndItsButtonStopsIt() throws Exception {
        goLiveAndOpenTheList();
        View play = waitForRow("Bob").findViewById(R.id.player);

        tap(play);
        assertTrue(play.isActivated());
        waitFor(() -> service.posts().contains("1/play/1"), "play/1");
        waitFor(() -> AudioPlayerManager.getChannels() == 1, "the stream's channel count");
        waitFor(() -> AudioPlayerManager.getRMSOutputLevel(0) > 7000, "the stream's level");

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
        service.user(3).live = true;
        goLiveAndOpenTheList();

        View carol = waitForRow("Carol").findViewById(R.id.player);
        tap(carol);
        waitFor(() -> service.posts().contains("1/play/3"), "play/3");
        waitFor(() -> !AudioPlayerManager.isListening(3) && service.user(1).play.equals("0"), "Carol's player to stop");
        waitFor(() -> !row("Carol").findViewById(R.id.player).isActivated(), "Carol's button");

        tap(row("Bob").findViewById(R.id.player));
        waitFor(() -> AudioPlayerManager.isPlaying(), "Bob's stream");
        service.user(1).live = false;
        waitFor(() -> row("Bob") == null && !AudioPlayerManager.isListening(1), "Bob to leave and be stopped");
    }

    @Test
    public void multiplayerPansAMonoStreamByTheUsersBearing() throws Exception {
        preferences().edit().putBoolean("kStreamMultiPlayer", true).commit();
        StreamTest.toneAsMicrophone();
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        openTab(1);
        tap(activity.findViewById(R.id.inButton));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.6);
        fix.setLongitude(-5.93);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> service.user(1).lat == 54.6, "the location");
        // The stream is heard from due east of the listener.
        service.user(1).lon = -5.8;
        openTab(0);

        tap(waitForRow("Bob").findViewById(R.id.player));
        waitFor(() -> AudioPlayerManager.getRMSOutputLevel(1) > 7000, "the stream on the right");
        assertEquals(2, AudioPlayerManager.getChannels());
        assertTrue(AudioPlayerManager.getRMSOutputLevel(0) < 1000);
    }
}
