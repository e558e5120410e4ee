/*
 * Goes live through the Stream tab to Icecast on port 18000. It checks the mount over HTTP, the
 * input meter, location posts, and settings changed while live. It also covers each way a stream
 * ends: the button, low memory, and a lost server with and without reconnect. The microphone is
 * fed either from a WAV file written to the path in OPENSLES_RECORD_WAV or from a Robolectric
 * AudioRecord source. After each test the file is deleted and Icecast is started again, because
 * some tests stop it.
 */
package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Switch;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

import webservice.WebService;

/** Going live from the Stream tab, to icecast2. */
public class StreamTest extends AppTestCase {
    /**
     * System.getenv returns null when the variable is unset, and new File(null) throws
     * NullPointerException, so this class needs the variable set in order to load.
     */
    static final File MICROPHONE = new File(System.getenv("OPENSLES_RECORD_WAV"));

    /** One second of a 440 Hz tone at half scale, as the microphone's WAV file. */
    static void toneAsMicrophone() throws IOException {
        // This matches the 48 kHz rate that AppTestCase stores for the app.
        int rate = 48000;
        // 48000 mono samples of 16 bits each take 96000 bytes.
        ByteBuffer data = ByteBuffer.allocate(rate * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < rate; i++)
            data.putShort((short) (16384 * Math.sin(2 * Math.PI * 440 * i / rate)));
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // Builds the standard 44-byte PCM WAV header. It holds the RIFF size 36 + 96000, an fmt
        // chunk of 16 bytes, format 1 for PCM, one channel, the rate, a byte rate of 96000, block
        // align 2, 16 bits per sample, and then the data chunk's length.
        header.put("RIFF".getBytes()).putInt(36 + rate * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(rate * 2);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(MICROPHONE))) {
            out.write(header.array());
            out.write(data.array());
        }
    }

    /** The status of the user's Icecast mount, and its first bytes when it answers. */
    static String mount(String login) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18000/" + login + ".ogg").openConnection();
        connection.setReadTimeout(10000);
        try {
            // Any status other than 200 is returned in place of content, for example 404 once the
            // stream has stopped.
            if (connection.getResponseCode() != 200)
                return String.valueOf(connection.getResponseCode());
            try (InputStream in = connection.getInputStream()) {
                byte[] magic = new byte[4];
                // read may return fewer bytes than asked for, so it loops until four are in; an
                // Ogg stream begins with OggS.
                for (int n = 0; n < 4; )
                    n += in.read(magic, n, 4 - n);
                return new String(magic);
            }
        } finally {
            connection.disconnect();
        }
    }

    @After
    public void silence() throws Exception {
        MICROPHONE.delete();
        // Some tests below stop Icecast, so it is started again for the next test.
        WebService.startIcecast();
    }

    @Test
    public void startGoesLiveOnIcecastAndStopEndsIt() throws Exception {
        toneAsMicrophone();
        ImageButton button = goLive("bob");
        ImageView meter = activity.findViewById(R.id.inCH1Level);
        // The activated state is the button's sign that the stream is live.
        assertTrue(button.isActivated());
        assertTrue(LiveShout.streamIsRunning());
        waitFor(() -> service.posts().contains("1/live/1"), "live/1");
        assertTrue(service.user(1).live);
        assertEquals("OggS", mount("bob"));
        // A drawable's level runs up to 10000 in Android, and the half-scale tone must lift the
        // meter above 7000.
        waitFor(() -> meter.getBackground().getLevel() > 7000, "the meter to show the tone");

        // On a phone set to German, where numbers take a decimal comma.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(54.6);
        fix.setLongitude(-5.93);
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            // The expected path has points and six decimals, so the posted coordinates must not
            // follow the German default locale.
            waitFor(() -> service.posts().contains("1/location/54.600000/-5.930000"), "the location");
        } finally {
            Locale.setDefault(locale);
        }

        // Settings changed while live apply at the next start, and leaving the Config tab says so.
        openTab(3);
        ((Switch) activity.findViewById(R.id.multiplayer)).toggle();
        openTab(1);
        assertEquals("changes will take effect when stream restarts", dialogMessage());
        // The tab's views are built anew on return, so the button is looked up again.
        button = activity.findViewById(R.id.inButton);
        assertTrue(button.isActivated());

        tap(button);
        assertFalse(button.isActivated());
        assertFalse(LiveShout.streamIsEncoding());
        waitFor(() -> service.posts().contains("1/live/0") && !service.user(1).live, "live/0");
        // Once the source disconnects, the mount no longer answers with 200.
        assertEquals("404", mount("bob"));
        // The stop refreshes the Users tab's list once; not shown, the tab polls no more.
        idle(1000);
        UserViewFragment users = activity.userView;
        // Either the Users tab never made its scheduler, or no loader run is still queued on it.
        assertTrue(users.scheduler == null || !users.scheduler.hasCallbacks(users.loader));
    }

    @Test
    public void theMeterRisesWithTheGainPastFullScale() {
        // Android's microphone hears a square wave at 10000 on both channels, a 20 ms buffer at a time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // (i / 2) % 2 gives +10000 for samples 0 and 1 and -10000 for samples 2 and 3, and
                // so on. Both channels of a frame share one value, and the sign flips every frame.
                for (int i = 0; i < size; i++)
                    data[offset + i] = (short) ((i / 2) % 2 == 0 ? 10000 : -10000);
                try {
                    // The pause makes each buffer arrive at about real time instead of the reads
                    // spinning.
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so the reading thread can still see it.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        openTab(1);
        ImageView meter = activity.findViewById(R.id.inCH1Level);
        SeekBar slider = activity.findViewById(R.id.inGainSlider);
        waitFor(() -> meter.getBackground().getLevel() > 0, "the meter");
        idle(500);
        // The level once settled at the starting gain, kept as the baseline for comparison.
        int unity = meter.getBackground().getLevel();

        // A gain of about 6 drives the samples past full scale: they clip, and the meter rises.
        slider.setProgress(60);
        waitFor(() -> meter.getBackground().getLevel() != unity, "the meter to move");
        assertTrue(meter.getBackground().getLevel() > unity);
    }

    @Test
    public void lowMemoryStopsTheStream() {
        ImageButton button = goLive("bob");
        waitFor(() -> service.user(1).live, "live/1");

        // Calls the callback directly, as the system would under memory pressure.
        activity.onLowMemory();
        assertTrue(dialogMessage().startsWith("Memory warning."));
        waitFor(() -> !button.isActivated() && !service.user(1).live, "the stream to stop");
    }

    @Test
    public void watchdogReportsALostServer() throws Exception {
        // With reconnect off, a lost server is reported and the stream stops instead of retrying.
        preferences().edit().putBoolean("kStreamAutoReconnect", false).commit();
        ImageButton button = goLive("bob");
        assertTrue(button.isActivated());

        WebService.stopIcecast();
        assertEquals("Broken connection", dialogMessage());
        waitFor(() -> !button.isActivated() && !LiveShout.streamIsRunning(), "the stream to stop");
    }

    @Test
    public void aStreamWhoseReconnectFailsEndsAndIsNoLongerLive() throws Exception {
        // The reconnect preference is left as stored, so losing Icecast ends in a failed remount,
        // reported with the mount's host and path.
        ImageButton button = goLive("carol");
        waitFor(() -> service.user(3).live, "live/1");

        WebService.stopIcecast();
        assertTrue(dialogMessage().startsWith("Cannot mount the stream on localhost:18000/carol.ogg"));
        // The app also posts live/0 for user 3, so the service no longer counts it as live.
        waitFor(() -> !button.isActivated() && service.posts().contains("3/live/0") && !service.user(3).live, "live/0");
    }
}
