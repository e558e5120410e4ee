/*
 * Runs one live audio stream from a screen with a start/stop button, a gain slider and one or two
 * level meters. When idle, a metering thread reads input levels through AudioPlayerManager and
 * draws them every 50 ms. Starting a stream stops that metering and starts LiveShout, the
 * chronometer and location updates. It also spawns two watcher threads: one stops or reconnects
 * the stream on errors, and one draws levels and warns about buffer trouble. Both threads loop on
 * the shared isRunning flag, so streamStop ends them by clearing it and then resumes idle
 * metering. While streaming, location fixes are saved through LiveShout.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

public class StreamViewFragment extends Fragment
        implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        LocationListener,
        LiveShout.OnStreamListener,
        LiveShout.HeadsetListener,
        LiveShout.OnPermissionListener {

    /**
     * Host activity, used for system services and to post meter and button updates onto the UI
     * thread from background threads.
     */
    Activity context;

    ImageView level1, level2;
    SeekBar slider;
    ImageButton button;
    View inView, topView;
    TextView username;
    Chronometer chrono;

    /**
     * True when the channel count is 2; it decides whether the second meter is shown and fed, and
     * is refreshed from LiveShout on each start and stop.
     */
    boolean isStereo;
    /**
     * Set by the headset listener; while true, stopping the meter leaves input monitoring running.
     */
    boolean isHeadsetPlugged;

    /**
     * Read by the watcher and metering threads, which keep looping while it is true and end once
     * streamStop clears it.
     */
    boolean isRunning;
    /**
     * Normalized input gain from the slider, 1 until the slider moves; each metering loop applies
     * it again when it starts.
     */
    float gain;

    /**
     * Current metering thread, or null when none is recorded; startInputMetering creates a thread
     * only when this is null.
     */
    Thread thread;

    //for locations purpose
    LocationManager locationManager;
    String locationProvider;

    //used for autoreconnect
    int currentStreamID;
    /**
     * Reconnects made during the current stream, reset to 0 when its watcher starts and compared
     * against MAX_AUTO_RECONNECTION.
     */
    int reconnectCount;

    /**
     * Takes the host activity directly and registers this instance as LiveShout's stream, headset
     * and permission listener; streamSetup and locationSetup run here, before any view exists.
     */
    public StreamViewFragment(Activity con) {
        context = con;

        chrono = new Chronometer(context);

        streamSetup();
        locationSetup();

        LiveShout.setOnStreamListener(this);
        LiveShout.setHeadsetListener(this);
        LiveShout.setOnPermissionListener(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Permissions are requested first; autoconfiguration from the saved login runs only when
        // LiveShout has no configuration yet.
        LiveShout.askForAllRequiredPermissions();

        if(!LiveShout.isConfigured())
            streamGetConfiguration();

        AppData.loadLogin();
        AppData.loadAudioSettings();
        AppData.loadStreamSettings();
        AppData.loadLocationSettings();

        // The audio settings loaded above are pushed into LiveShout so the next streamInit uses
        // them.
        LiveShout.setChannel(AppData.auchannel);
        LiveShout.setQuality(AppData.auquality);
        LiveShout.setSampleRate(AppData.ausamplerate);
        LiveShout.setBufferDuration(AppData.aubuffersize);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Tab width sets the horizontal padding: the full width on each side of the main view,
        // half of it on each side of the top bar.
        final int padding = LiveShout.getTabWidth();

        final View view = inflater.inflate(R.layout.stream_layout, container, false);

        topView = view.findViewById(R.id.inTopView);
        username = view.findViewById(R.id.inUsername);
        inView = view.findViewById(R.id.inView);

        level1 = view.findViewById(R.id.inCH1Level);
        level2 = view.findViewById(R.id.inCH2Level);

        slider = view.findViewById(R.id.inGainSlider);
        button = view.findViewById(R.id.inButton);

        view.setBackgroundColor(Color.TRANSPARENT);

        // Runs after layout so real heights are known; if inView still has height 0 the margins
        // are left alone. Each slider margin is clamped between 20 and a quarter of inView's
        // height less half the button's height. For example, height 800 and button height 120 give
        // a max of 140, so a margin of 200 becomes 140 and one of 10 becomes 20.
        view.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) slider.getLayoutParams();

                if(inView.getHeight() == 0)
                    return;

                int max = (inView.getHeight() / 4) - (button.getHeight() / 2);

                params.setMargins(0, Math.max(20, Math.min(max, params.topMargin)), 0, Math.max(20, Math.min(max, params.bottomMargin)));
                slider.setLayoutParams(params);
            }
        });

        chrono.setTargetTextView(view.findViewById(R.id.inChrono));

        topView.setPadding(padding / 2, 0, padding / 2, 0);
        inView.setPadding(padding, 0, padding, 0);

        username.setText(LiveShout.getName());

        // Meters start empty; later the level of their clip drawable is set from the RMS input
        // level.
        level1.setBackgroundResource(R.drawable.level_clip);
        level2.setBackgroundResource(R.drawable.level_clip);

        level1.getBackground().setLevel(0);
        level2.getBackground().setLevel(0);

        slider.setOnSeekBarChangeListener(this);

        // The button works only with a saved login, a LiveShout configuration and audio
        // permission; setActivated shows a stream that is already running when the view is
        // rebuilt.
        button.setEnabled(!AppData.isEmpty() && LiveShout.isConfigured() && LiveShout.hasAudioPermission());
        button.setActivated(isRunning);
        button.setOnClickListener(this);

        return view;
    }

    @Override
    public void OnGrantedAudioPermission(boolean granted) {
        // A denied audio permission disables the button; the null check covers a callback that
        // arrives before onCreateView.
        if(!granted && button != null)
            button.setEnabled(false);
    }

    @Override
    public void OnGrantedLocationPermission(boolean granted) { /* do nothing */ }

    @Override
    public void onClick(View v) {
        // A disabled button does nothing; otherwise each click toggles between stopping and
        // starting the stream.
        if(!button.isEnabled())
            return;

        if(isRunning)
            streamStop();
        else
            streamStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The meter layout is made to match isStereo before idle metering starts again.
        levelUpdateNumberOfChannels();

        startInputMetering();
    }

    @Override
    public void onPause() {
        super.onPause();

        stopInputMetering();
    }

    @Override
    public void onRequestStopStream() {
        streamStop();
    }

    @Override
    public void onStreamIsStopped() { /* do nothing */ }

    /**
     * Resets to the idle state: stereo is taken from the saved channel setting, and the status
     * warning is cleared.
     */
    void streamSetup() {
        currentStreamID = 0;
        reconnectCount = 0;

        isRunning = false;
        isStereo = AppData.auchannel == 2;

        gain = 1;

        LiveShout.warnWithNormalizedStatus(0);
    }

    /**
     * Posted to the UI thread because callers include the error watcher thread.
     */
    void streamButtonUpdate() {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setActivated(isRunning);
            }
        });
    }

    /**
     * Stops metering, then spins until AudioPlayerManager reports input monitoring off before
     * LiveShout is initialized. isRunning is true only if both streamInit and streamStart succeed.
     * On success the chronometer, location updates, button state, meter layout and both watcher
     * threads start. On failure the last error is shown and idle metering resumes.
     */
    void streamStart() {
        if(isRunning)
            return;

        stopInputMetering();
        AudioPlayerManager.stopInputMonitoring();

        while(AudioPlayerManager.isMonitoringInput());

        isStereo = LiveShout.getChannel() == 2;

        isRunning = LiveShout.streamInit() && LiveShout.streamStart();

        if(isRunning) {
            chrono.start();
            locationStart();

            streamButtonUpdate();
            levelUpdateNumberOfChannels();
            streamCheckForError();
            levelCheckAll();
        }
        else {
            LiveShout.displayError(LiveShout.getLastError());
            startInputMetering();
        }
    }

    /**
     * Clears isRunning first so both watcher threads leave their loops, then stops the chronometer
     * and location updates. A live/0 record is saved only if LiveShout.streamStop succeeds. The
     * call then spins until encoding has ended before notifying listeners and resuming idle
     * metering. It can run on the watcher thread as well as the UI thread.
     */
    void streamStop() {
        if(!isRunning)
            return;

        AudioPlayerManager.setInputMonitoring(false);

        isStereo = LiveShout.getChannel() == 2;
        isRunning = false;

        chrono.stop();

        locationStop();

        if(LiveShout.streamStop())
            LiveShout.saveToDatabase("live/0", currentStreamID);

        while(LiveShout.streamIsEncoding());

        LiveShout.notifyStreamIsStopped();
        startInputMetering();
        streamButtonUpdate();
    }

    /**
     * Watcher thread for one stream: it saves the stream ID in a live/1 record, then checks the
     * stream every CHECK_LIVE_SLEEP_MS until isRunning clears. If the stream stops running or
     * encoding, the stream is stopped with the last error, or a default message when that error is
     * empty. When the stream is no longer mounted and autoreconnect is on, it is stopped and
     * started again in place while reconnectCount is below MAX_AUTO_RECONNECTION. For example,
     * with a maximum of 3, the fourth lost connection ends the stream with Broken connection.
     */
    void streamCheckForError() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                reconnectCount = 0;
                currentStreamID = LiveShout.streamID();

                LiveShout.saveToDatabase("live/1", currentStreamID);

                while(isRunning) {
                    // check if jni has gone wrong
                    if(isRunning && (!LiveShout.streamIsRunning() || !LiveShout.streamIsEncoding())) {
                        String err = LiveShout.getLastError();

                        if(err.isEmpty())
                            err = "Audio encoder stopped unexpectedly";

                        LiveShout.displayError(err);

                        streamStop();
                    }

                    try {
                        Thread.sleep(LiveShout.CHECK_LIVE_SLEEP_MS);
                    }
                    catch (InterruptedException ex) {
                        //do nothing
                    }

                    // check for connection
                    if(isRunning && !LiveShout.streamIsMounted()) {
                        if (!AppData.autoreconnect || reconnectCount >= LiveShout.MAX_AUTO_RECONNECTION) {
                            LiveShout.displayError("Broken connection");

                            streamStop();
                        }
                        else {
                            LiveShout.streamStop();
                            LiveShout.streamStart();

                            reconnectCount++;
                            // continue skips the status reset below, so the reconnected stream is
                            // checked again on the next pass before the warning clears.
                            continue;
                        }
                    }

                    // if everything goes right, set default error
                    LiveShout.warnWithNormalizedStatus(0);
                }
            }
        }).start();
    }

    /**
     * Autoconfigures LiveShout from the saved login; with no saved login it does nothing, and a
     * failure shows LiveShout's last error.
     */
    void streamGetConfiguration() {
        AppData.loadLogin();

        if(AppData.isEmpty())
            return;

        if(!LiveShout.autoconfig(AppData.logname, AppData.logpass))
            LiveShout.displayError(LiveShout.getLastError());
    }

    /**
     * Picks the best enabled provider that meets fine accuracy, low power and speed.
     * locationProvider stays null when the service lookup fails or no enabled provider is
     * returned, and locationStart then reports an error.
     */
    public void locationSetup() {

        try {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        catch (Exception ex) {
            locationManager = null;
            LiveShout.displayError(ex.getMessage());
        }

        Criteria c = new Criteria();
        c.setAccuracy(Criteria.ACCURACY_FINE);
        c.setPowerRequirement(Criteria.POWER_LOW);
        c.setSpeedRequired(true);

        locationProvider = (locationManager != null)? locationManager.getBestProvider(c, true): null;
    }

    /**
     * Does nothing without location permission; updates come at the time and distance intervals
     * from the location settings.
     */
    public void locationStart() {
        if(!LiveShout.hasLocationPermission())
            return;

        if(locationProvider != null) {
            locationManager.requestLocationUpdates(locationProvider, AppData.loctime, AppData.locdist, this);
        }
        else {
            LiveShout.displayError("No Location Providers currently available");
        }
    }

    public void locationStop() {
        if(locationManager != null)
            locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();

        // %f writes six decimals with a point whatever the device's language. For example, 54.5843
        // and -5.9342 become "location/54.584300/-5.934200".
        LiveShout.saveToDatabase(String.format(Locale.US, "location/%f/%f", lat, lon));
        AudioPlayerManager.updateUserLocation(location);
    }

    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) { /* do nothing */ }

    @Override
    public void onProviderEnabled(final String provider) { /* do nothing */ }

    @Override
    public void onProviderDisabled(final String provider) { /* do nothing */ }

    /**
     * Idle-only metering, skipped while streaming or without audio permission. Monitoring is
     * locked and started on every call, but a new thread starts only when none is recorded, so
     * repeated resumes don't add loops.
     */
    void startInputMetering() {
        if(isRunning)
            return;

        if(!LiveShout.hasAudioPermission())
            return;

        AudioPlayerManager.lockInputMonitoring();
        AudioPlayerManager.startInputMonitoring();

        if(thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    levelUpdateNumberOfChannels();
                    runInputMetering();
                }
            });

            thread.start();
        }
    }

    /**
     * Releases the monitoring lock taken by startInputMetering.
     */
    void stopInputMetering() {
        AudioPlayerManager.unlockInputMonitoring();

        // Monitoring is kept on while a headset is plugged in. The interrupt ends the metering
        // loop; thread is cleared here, so a start that follows at once runs a new loop.
        if(!isHeadsetPlugged)
            AudioPlayerManager.stopInputMonitoring();

        if(thread != null)
            thread.interrupt();
        thread = null;
    }

    /**
     * Body of the metering thread: it applies the current gain, then every 50 ms posts the RMS
     * level of channel 0, and of channel 1 when stereo, to the meters until interrupted. It clears
     * thread only if thread still points to itself, so a newer loop started meanwhile keeps its
     * reference.
     */
    void runInputMetering() {
        try {
            AudioPlayerManager.updateInputMonitoringStatus();
            AudioPlayerManager.setInputMonitoringGain(gain);

            while(!Thread.interrupted()) {

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        level1.getBackground().setLevel(AudioPlayerManager.getRMSInputLevel(0));

                        if(isStereo)
                            level2.getBackground().setLevel(AudioPlayerManager.getRMSInputLevel(1));
                    }
                });

                Thread.sleep(50);
            }
        }
        catch(InterruptedException ex) {
            //do nothing
        }

        if(thread == Thread.currentThread())
            thread = null;
    }

    /**
     * Meter used while streaming. Every 50 ms until isRunning clears, it draws the levels and
     * takes as its error the larger of LiveShout's internal buffer status and reconnectCount /
     * MAX_AUTO_RECONNECTION. Each change goes to warnWithNormalizedStatus. A 400 ms vibration
     * fires when the new value is at least 0.5 and has risen by at least 0.10, so 0.4 to 0.55
     * vibrates but 0.55 to 0.6 does not. The warning is reset to 0 when the loop ends.
     */
    void levelCheckAll() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                float currentError, lastError = 0;
                // The channel layout is read once, so the meters keep it for the whole stream.
                boolean stereo = LiveShout.getChannel() == 2;

                AudioPlayerManager.updateInputMonitoringStatus();
                AudioPlayerManager.setInputMonitoringGain(gain);

                while(isRunning) {

                    currentError = Math.max(
                            LiveShout.streamGetInternalBufferStatus(),
                            (float)(reconnectCount / LiveShout.MAX_AUTO_RECONNECTION));

                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            level1.getBackground().setLevel(AudioPlayerManager.getRMSInputLevel(0));

                            if(stereo)
                                level2.getBackground().setLevel(AudioPlayerManager.getRMSInputLevel(1));
                        }
                    });

                    if(currentError != lastError) {
                        if(currentError >= 0.5 && lastError <= currentError - 0.10) {
                            Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);

                            if (Build.VERSION.SDK_INT >= 26)
                                v.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE));
                            else
                                v.vibrate(400);
                        }

                        LiveShout.warnWithNormalizedStatus(currentError);
                    }
                    lastError = currentError;

                    try {
                        Thread.sleep(50);
                    }
                    catch(InterruptedException ex) {
                        //do nothing
                    }
                }

                LiveShout.warnWithNormalizedStatus(0);
            }
        }).start();
    }

    /**
     * In mono the single meter gets twice the base height and the second meter is hidden; in
     * stereo both use the base height.
     */
    void levelUpdateNumberOfChannels() {
        // get base height of bitmap (adjusted by the screen density drawable)
        final float height = context.getResources().getDimension(R.dimen.level_height);

        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // horrible trick to change level height to bitmap without skin it
                level1.getLayoutParams().height = (int)(isStereo? height: height * 2);
                level2.setVisibility(isStereo? View.VISIBLE: View.GONE);
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { /* do nothing */ }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress is divided by 100 before LiveShout normalizes it, so 50 becomes 0.5. The new
        // gain takes effect at once and is kept for later metering loops.
        gain = LiveShout.computeNormalizedGain(progress / 100f);
        AudioPlayerManager.setInputMonitoringGain(gain);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { /* do nothing */ }

    @Override
    public void onHeadsetStatusChange(boolean isHeadsetPlugged) {
        // Only stored; stopInputMetering reads it to decide whether monitoring stays on.
        this.isHeadsetPlugged = isHeadsetPlugged;
    }
}
