package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import webservice.WebService;

/**
 * Starts the app as Android would, with the web service stand-in and icecast2 on loopback, and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };

    WebService service;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startServices() throws Exception {
        service = WebService.start();
        WebService.startIcecast();
        service.reset();
        // The device's rate: at 44.1 kHz Robolectric's AudioRecord.getMinBufferSize is no whole number of stereo
        // frames, which its AudioTrack refuses; at 48 kHz it is.
        preferences().edit().putInt("kAudioSamplerate", 48000).commit();
    }

    /**
     * Ends the stream, the players and the input metering as the app's own stop paths do, so that no stream,
     * watchdog, meter or player monitor of one test runs on into the next one's app; the player monitor ends after
     * its next one-second poll.
     */
    @After
    public void closeApp() {
        if (controller != null) {
            LiveShout.stopStream();
            AudioPlayerManager.stop();
            activity.streamView.stopInputMetering();
            AudioPlayerManager.stopInputMonitoring();
            controller.pause().stop().destroy();
        }
        idle(1500);
    }

    static Application application() {
        return RuntimeEnvironment.getApplication();
    }

    /** The login that a earlier run of the Config tab would have stored. */
    static void storeLogin(String login, String password) {
        preferences().edit().putString("kLogname", login).putString("kLogpass", password).commit();
    }

    static SharedPreferences preferences() {
        return application().getSharedPreferences(AppData.PREFERENCES, Context.MODE_PRIVATE);
    }

    static void grantPermissions() {
        shadowOf(application()).grantPermissions(PERMISSIONS);
    }

    /** Launches MainActivity and waits until the configuration screen has faded into the opened tab. */
    MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> activity.mainView.getVisibility() == View.VISIBLE && activity.fragment != null
                && activity.fragment.isResumed(), "the main view");
        return activity;
    }

    /** Launches the app logged in as login (password "<login>-secret"), opens the Stream tab and taps its button. */
    ImageButton goLive(String login) {
        storeLogin(login, login + "-secret");
        grantPermissions();
        launch();
        openTab(1);
        ImageButton button = activity.findViewById(R.id.inButton);
        tap(button);
        return button;
    }

    /** Taps the main bar's item at index. */
    void openTab(int index) {
        tap(((ViewGroup) activity.navbar.getChildAt(0)).getChildAt(index));
        waitFor(() -> activity.fragment != null && activity.fragment.isResumed() && activity.fragment.getView() != null, "the tab");
    }

    static void tap(View view) {
        view.performClick();
        idle(100);
    }

    static void idle(long milliseconds) {
        for (long i = 0; i < milliseconds; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(50);
        }
    }

    static void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition, String what) {
        for (int i = 0; i < 300; i++) {
            if (condition.getAsBoolean())
                return;
            idle(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The newest dialog's message, once one shows. */
    static String dialogMessage() {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), "a dialog");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }
}
