/*
 * Launches MainActivity under different stored logins and permission grants and checks what the
 * start does. It covers autoconfig from a stored login, the first tab that opens, the permission
 * request and the app's answer to it, and headset broadcasts switching input monitoring. Each test
 * grants all permissions or only a subset before launch, because the start asks for whatever is
 * missing.
 */
package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.NetworkDispatcher;

import org.junit.Test;

/** Start, permissions, audio session and headset. */
public class StartTest extends AppTestCase {

    @Test
    public void storedLoginIsConfiguredAndOpensTheUsersTab() {
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();

        // The configuration screen is gone and the Users tab is open. Autoconfig for login bob
        // gives stream 1 and a mount URL on Icecast's port 18000.
        assertEquals(View.GONE, activity.confView.getVisibility());
        assertTrue(activity.fragment instanceof UserViewFragment);
        assertEquals(5, activity.navbar.getMenu().size());
        assertEquals(1, LiveShout.streamID());
        assertEquals("Bob", LiveShout.getName());
        assertEquals("http://localhost:18000/bob.ogg", LiveShout.getUrl());
        // At start the app tells the service that user 1 plays nothing and is not live.
        waitFor(() -> service.posts().contains("1/play/0") && service.posts().contains("1/live/0"), "play/0 and live/0");
        // Every request goes through one Volley queue and its four network threads.
        assertTrue(Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count() <= 4);

        openTab(1);
        assertEquals("Bob", ((TextView) activity.findViewById(R.id.inUsername)).getText().toString());
        // The Stream tab's button is enabled because recording audio was granted.
        assertTrue(activity.findViewById(R.id.inButton).isEnabled());
    }

    @Test
    public void withoutLoginTheConfigTabOpens() {
        grantPermissions();
        launch();

        assertTrue(activity.fragment instanceof ConfigViewFragment);
    }

    @Test
    public void refusedAudioDisablesTheStreamButton() {
        storeLogin("bob", "bob-secret");
        // With location granted and audio not, the start asks for all three at once.
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // The request uses the app's own code for asking all permissions together.
        assertEquals(LiveShout.REQUEST_ALL_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        openTab(1);
        ImageButton button = activity.findViewById(R.id.inButton);

        int denied = PackageManager.PERMISSION_DENIED;
        // Denying all three permissions disables the Stream button at once.
        activity.onRequestPermissionsResult(LiveShout.REQUEST_ALL_PERMISSIONS, PERMISSIONS, new int[] { denied, denied, denied });
        assertFalse(button.isEnabled());

        // Granted again for the tests that follow in this process.
        int granted = PackageManager.PERMISSION_GRANTED;
        activity.onRequestPermissionsResult(LiveShout.REQUEST_ALL_PERMISSIONS, PERMISSIONS, new int[] { granted, granted, granted });
        // Granting them registers the activity's receiver.
        assertTrue(activity.receiver != null);
    }

    @Test
    public void headsetPlugSwitchesInputMonitoring() {
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        // The Stream tab loads the audio settings, and meters (monitors) only while it is open.
        openTab(1);
        // Opening and then leaving the Stream tab leaves monitoring off, so the broadcasts below
        // are what turn it on.
        openTab(0);
        waitFor(() -> !AudioPlayerManager.isMonitoringInput(), "monitoring to stop with the Stream tab");

        // A state of 1 reports a headset plugged in, and a state of 0 reports it unplugged.
        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        waitFor(AudioPlayerManager::isMonitoringInput, "monitoring to start");

        activity.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitFor(() -> !AudioPlayerManager.isMonitoringInput(), "monitoring to stop");
    }
}
