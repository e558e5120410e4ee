/*
 * Drives the Config tab through its real views. Seek bars and switches change their labels at
 * once, but preferences are written only when a drag is released, and Reset puts both the views
 * and the preferences back. A second test types a login and fires Done on the password field. It
 * then waits for the fragment's check thread to end before it reads the dialog and the stored
 * values. Each test launches MainActivity without a stored login, so the Config tab is the one
 * that opens.
 */
package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Config tab: settings with their labels, Reset, and the login check. */
public class ConfigTest extends AppTestCase {

    /** Moves a bar as a drag would: start, progress, release. */
    void drag(SeekBar bar, int progress) {
        // The fragment itself is the bars' listener. Calling its touch callbacks around
        // setProgress gives the order a finger would, while setProgress on its own only previews
        // the value.
        SeekBar.OnSeekBarChangeListener listener = activity.configView;
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onStopTrackingTouch(bar);
    }

    String label(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheirLabelsSaveOnReleaseAndReset() {
        grantPermissions();
        launch();
        SeekBar quality = activity.findViewById(R.id.auquality);
        SeekBar buffer = activity.findViewById(R.id.aubuffersize);
        SeekBar time = activity.findViewById(R.id.loctime);
        SeekBar distance = activity.findViewById(R.id.locdist);
        // These are the defaults before anything is saved: quality step 3 and buffer step 2.
        assertEquals(3, quality.getProgress());
        assertEquals(2, buffer.getProgress());

        quality.setProgress(7);
        assertEquals("224 kbit/s", label(R.id.auqualityT));
        buffer.setProgress(4);
        assertEquals("3,750 samples (5 seconds)", label(R.id.aubuffersizeT));
        time.setProgress(75);
        assertEquals("01 minute 15 seconds", label(R.id.loctimeT));
        distance.setProgress(0);
        assertEquals("all movements", label(R.id.locdistT));
        distance.setProgress(2500);
        assertEquals("2 kilometers", label(R.id.locdistT));
        // Moving the bars without a touch has changed their labels but has saved nothing yet.
        assertFalse(preferences().contains("kAudioQuality"));

        drag(quality, 7);
        drag(buffer, 4);
        drag(time, 75);
        drag(distance, 2500);
        ((Switch) activity.findViewById(R.id.auchannel)).setChecked(true);
        ((Switch) activity.findViewById(R.id.multiplayer)).setChecked(true);
        // After the release, the quality label falls back to its unit hint.
        assertEquals("in Kbps", label(R.id.auqualityT));
        // Quality step 7 is stored as 0.7, buffer step 4 is stored as 5, and the stereo switch is
        // stored as channel count 2.
        assertEquals(0.7f, preferences().getFloat("kAudioQuality", 0), 0.001);
        assertEquals(5, preferences().getInt("kAudioBufferSize", 0));
        assertEquals(2, preferences().getInt("kAudioChannel", 0));

        // A restart shows what was saved.
        controller.pause().stop().destroy();
        // A fresh launch reads the preferences written above into new views, so every lookup after
        // this goes through the new activity.
        launch();
        assertEquals(7, ((SeekBar) activity.findViewById(R.id.auquality)).getProgress());
        assertEquals(75, ((SeekBar) activity.findViewById(R.id.loctime)).getProgress());
        assertEquals(2500, ((SeekBar) activity.findViewById(R.id.locdist)).getProgress());
        assertTrue(((Switch) activity.findViewById(R.id.multiplayer)).isChecked());

        // Reset rewrites the preferences as well as the views: the channel becomes -1 and the
        // location time becomes 10.
        tap(activity.findViewById(R.id.reset));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.auquality)).getProgress());
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.aubuffersize)).getProgress());
        assertEquals(100, ((SeekBar) activity.findViewById(R.id.locdist)).getProgress());
        assertFalse(((Switch) activity.findViewById(R.id.auchannel)).isChecked());
        assertFalse(((Switch) activity.findViewById(R.id.multiplayer)).isChecked());
        assertEquals("in meters (set 0 to specify all movements)", label(R.id.locdistT));
        assertEquals(-1, preferences().getInt("kAudioChannel", 0));
        assertEquals(10, preferences().getInt("kLocationTime", 0));
    }

    /**
     * Fills both fields, then fires Done on the password field to start the check. The wait ends
     * when the fragment clears its thread, and the extra idle lets the resulting dialog or saved
     * preferences reach the main thread.
     */
    void login(String name, String password) {
        ((EditText) activity.findViewById(R.id.logname)).setText(name);
        EditText pass = activity.findViewById(R.id.logpass);
        pass.setText(password);
        pass.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ConfigViewFragment config = activity.configView;
        // waitFor gives up after 300 rounds of idle(50), which is about 15 seconds of real time.
        waitFor(() -> config.thread == null, "the login check");
        idle(200);
    }

    @Test
    public void doneChecksTheLoginThroughAutoconfig() {
        grantPermissions();
        launch();

        login("bob", "wrong");
        // A refused login shows the service's message and stores no name.
        assertEquals("Unknown login or wrong password", dialogMessage());
        assertEquals("", preferences().getString("kLogname", ""));

        // Clearing the recorded dialogs lets the next check prove that an empty name raises no
        // dialog and stores nothing.
        ShadowAlertDialog.reset();
        login("", "bob-secret");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("", preferences().getString("kLogname", ""));

        // An accepted login is stored with its password, and the autoconfig reply sets the stream
        // ID and the display name that LiveShout reports.
        login("alice", "alice-secret");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("alice", preferences().getString("kLogname", ""));
        assertEquals("alice-secret", preferences().getString("kLogpass", ""));
        assertEquals(2, LiveShout.streamID());
        assertEquals("Alice", LiveShout.getName());
    }
}
