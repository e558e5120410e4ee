/*
 * Main screen of the app, which loads its native libraries when the class loads and then runs a
 * start-up sequence. onCreate builds the views, sends the app label and version to native code,
 * registers the helper singletons and creates five reusable panel fragments. startConfiguration
 * then pulses a loader on the config screen, asks for permissions and sets up audio, and runs a
 * worker thread that syncs the stored login and writes two database entries. When the worker ends,
 * the UI thread fades to the main view, where bottom-bar choices swap fragments into the
 * container. The current fragment also receives forwarded activity results.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

public class MainActivity extends AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener, ActivityCompat.OnRequestPermissionsResultCallback,
        LiveShout.OnPermissionListener
{
    /**
     * Runs once when the class loads, before onCreate, and loads the libraries in the order
     * listed. If any load fails, the process exits with status 1, because the native initNativeLib
     * would otherwise fail when called.
     */
    static
    {
        try
        {
            System.loadLibrary("fmod");
            System.loadLibrary("ogg");
            System.loadLibrary("json");
            System.loadLibrary("vorbis");
            System.loadLibrary("Liveshout");
        } catch (UnsatisfiedLinkError error)
        {
            System.err.println("Native libraries failed to load: " + error);
            System.exit(1);
        }
    }

    /**
     * Set only by initAudioSession, so it stays null when audio permission is never granted.
     */
    BroadcastReceiver   receiver;
    AudioDeviceInfo     audioDeviceInfo;

    View    mainView;
    View    confView;
    BottomNavigationViewEx  navbar;
    /**
     * Panel last chosen from the bottom bar, or null after an unknown item, and the target for
     * onActivityResult.
     */
    Fragment    fragment;

    UserViewFragment        userView;
    InfoViewFragment        infoView;
    TwitterViewFragment     tweetView;
    StreamViewFragment      streamView;
    ConfigViewFragment      configView;

    ImageView   loader;

    /**
     * Cleared by startConfiguration and set by stopConfiguration, which runs on the worker thread.
     */
    boolean     isConfigured = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_layout);
        // Views are looked up after setContentView, because findViewById needs the inflated
        // layout.
        initView();
        initNativeLib();
        initNavigationBar();

        // The helpers are registered before startConfiguration, so the worker thread's calls to
        // AppData and LiveShout come after registration.
        AppData.register(this);
        LiveShout.register(this);
        AudioPlayerManager.register(this);

        // Each fragment is built once and reused on every bottom-bar selection.
        userView = new UserViewFragment(this);
        infoView = new InfoViewFragment(this);
        tweetView = new TwitterViewFragment(this);
        streamView = new StreamViewFragment(this);
        configView = new ConfigViewFragment(this);

        // The listener is set before startConfiguration asks for permissions, so the grant results
        // can reach OnGrantedAudioPermission.
        LiveShout.setOnPermissionListener(this);
        startConfiguration();
    }

    /**
     * Because super is not called, the superclass saves no state, and a re-created activity
     * rebuilds everything in onCreate.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void
    onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Every permission result is handed unchanged to LiveShout.
        LiveShout.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void
    onPause()
    {
        super.onPause();
        // isInteractive is used on API 20 and up, and isScreenOn on older versions. The stream
        // stops only when the screen is still on at pause time; a pause caused by the screen
        // turning off leaves it running.
        boolean isOn = false;
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            isOn = pm.isInteractive();
        else
            isOn = pm.isScreenOn();

        if (isOn)
            LiveShout.stopStream();
    }

    @Override
    protected void
    onDestroy()
    {
        super.onDestroy();
        // the receiver only exists once the audio session was initialised
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    @Override
    public void
    onLowMemory()
    {
        super.onLowMemory();
        // Low memory stops the stream and tells the user to reconnect.
        LiveShout.stopStream();
        LiveShout.displayError("Memory warning.\nliveSHOUT has stopped the stream, Please reconnect.");
    }

    @Override
    protected void
    onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // If no panel has been selected, the result is dropped.
        if (fragment != null)
            fragment.onActivityResult(requestCode, resultCode, data);
    }

    void
    startConfiguration()
    {
        // The flag is reset and the loader starts pulsing before any configuration work begins.
        isConfigured = false;
        waitForConfiguration();
        runConfiguration();
    }

    void
    runConfiguration()
    {
        // If audio permission is already held, the session starts now. Otherwise it can start
        // later from OnGrantedAudioPermission.
        LiveShout.askForAllRequiredPermissions();
        if(LiveShout.hasAudioPermission())
            initAudioSession();

        // The login sync and database writes run off the UI thread, so the loader keeps animating.
        Runnable    runnable = new Runnable()
        {
            @Override
            public void run()
            {
                syncConfiguration();
                // Both writes finish before stopConfiguration, so the main view appears only after
                // them.
                LiveShout.saveToDatabase("play/0");
                LiveShout.saveToDatabase("live/0");
                stopConfiguration();
            }
        };

        Thread  thread = new Thread(runnable);
        thread.start();
    }

    void
    stopConfiguration()
    {
        isConfigured = true;

        // stopConfiguration is called from the worker thread, and view changes must run on the UI
        // thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void
            run()
            {
                    loader.clearAnimation();
                    // Alpha 0 hides the loader once its animation is cleared.
                    loader.setAlpha(0);
                    switchToMainView();
            }
        });
    }

    void
    waitForConfiguration()
    {
        // stopConfiguration later uses the loader assigned here, so this method must run first.
        loader = findViewById(R.id.loading_on);

        // Alpha goes from 0 to 1 over 100 ms, then reverses and repeats forever. One fade in and
        // out takes 200 ms, and the pulse lasts until clearAnimation.
        Animation   animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        loader.startAnimation(animation);
    }

    void
    syncConfiguration()
    {
        AppData.loadLogin();
        // autoconfig is skipped when no login is stored. On failure the last error is shown, and
        // in either case configuration still completes.
        if (!AppData.isEmpty() && !LiveShout.autoconfig(AppData.logname, AppData.logpass))
            LiveShout.displayError(LiveShout.getLastError());
    }

    @Override
    public void
    OnGrantedAudioPermission(boolean granted)
    {
        // A denial is only logged, so no headset receiver is registered.
        if (granted)
            initAudioSession();
        else
            Log.i("[AUDIO SESSION]", "record permission : no");
    }

    @Override
    public void
    OnGrantedLocationPermission(boolean granted)
    {

    }

    void
    initAudioSession()
    {
        // The defaults of 44100 and 2 hold below API 17 or when the property is missing. Both
        // values are only logged here.
        int samplerate = 44100, max_output_channels = 2;
        AudioManager    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        boolean         isHeadsetOn;

        Log.i("[AUDIO SESSION]", "record permission : yes");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            String deviceSampleRate = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (deviceSampleRate != null)
                samplerate = Integer.parseInt(deviceSampleRate);

            String deviceMaxOutputChannels = audioManager.getProperty("android.media.extra.MAX_CHANNEL_COUNT");
            if (deviceMaxOutputChannels != null)
                max_output_channels = Integer.parseInt(deviceMaxOutputChannels);
        }
        Log.i("[AUDIO SESSION]", "sample rate: " + samplerate + ", number of output channels: " + max_output_channels);

        // The last entry of the first input device's channel counts is used, e.g. counts {1, 2}
        // give 2 input channels. With no input devices, no counts listed, or below API 24, the
        // count falls back to 1.
        int max_input_channels;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            AudioDeviceInfo[]   devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
            if (devices.length > 0)
            {
                int[]   channels = devices[0].getChannelCounts();
                max_input_channels = channels.length > 0 ? channels[channels.length - 1] : 1;
            }
            else
                max_input_channels = 1;
        }
        else
            max_input_channels = 1;
        updateNumberOfInputChannels(max_input_channels);

        // A wired, A2DP or SCO connection counts as a headset, and the result is only logged.
        if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn())
            isHeadsetOn = true;
        else
            isHeadsetOn = false;

        Log.i("[AUDIO SESSION]", "headset is plugged: " + (isHeadsetOn ? "true" : "false"));

        // A state extra of 0 means unplugged and 1 means plugged. A missing extra reads as -1 and
        // is ignored. LiveShout and AudioPlayerManager are always told together.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (action.equals(Intent.ACTION_HEADSET_PLUG))
                {
                    switch (intent.getIntExtra("state", -1))
                    {
                        case 0:
                            LiveShout.setHeadsetEnabled(false);
                            AudioPlayerManager.setHeadsetEnabled(false);
                            break;
                        case 1:
                            LiveShout.setHeadsetEnabled(true);
                            AudioPlayerManager.setHeadsetEnabled(true);
                            break;
                        default:
                            break;
                    }
                }
            }
        };

        // Registered against this activity and unregistered in onDestroy.
        registerReceiver(receiver, filter);
    }

    void
    updateNumberOfInputChannels(int channel)
    {
        // The count is stored in AppData, and the log reads AppData.devchannel back.
        AppData.updateDeviceInputChannel(channel);
        Log.i("[AUDIO SESSION]", "device input channel: " + AppData.devchannel);
    }

    void
    initView()
    {
        confView = findViewById(R.id.confView);
        mainView = findViewById(R.id.mainView);
        // The main view stays GONE until switchToMainView finishes its fade.
        mainView.setVisibility(View.GONE);
    }

    void
    switchToMainView()
    {
        // The config view fades over 3000 ms, and the views swap only when the fade ends. The bar
        // opens item 0 when login data is stored and item 3 otherwise.
        confView
                .animate().alpha(0.0f)
                .setDuration(3000)
                .setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        confView.setVisibility(View.GONE);
                        mainView.setVisibility(View.VISIBLE);
                        navbar.setCurrentItem(!AppData.isEmpty() ? 0 : 3);

                        LiveShout.hasLocationPermission();
                    }
                })
                .start();
    }

    void
    initNavigationBar()
    {
        navbar = findViewById(R.id.navigation);

        navbar.enableAnimation(false);
        navbar.enableShiftingMode(false);
        navbar.enableItemShiftingMode(false);
        navbar.setTextVisibility(false);

        // The item height grows by 36 and the icons move down 20 to make room for the larger
        // icons.
        navbar.setIconSize(44, 36);
        navbar.setItemHeight(navbar.getItemHeight() + 36);
        navbar.setIconsMarginTop(20);

        navbar.setSelected(false);
        navbar.setOnNavigationItemSelectedListener(this);
    }

    @Override
    public boolean
    onNavigationItemSelected(@NonNull MenuItem item)
    {
        // It is reset first, so an unmatched id leaves it null and no transaction runs.
        fragment = null;

        switch (item.getItemId())
        {
            case R.id.open_info_panel:
                fragment = infoView;
                break;
            case R.id.open_user_panel:
                fragment = userView;
                break;
            case R.id.open_stream_panel:
                fragment = streamView;
                break;
            case R.id.open_twitter_panel:
                fragment = tweetView;
                break;
            case R.id.open_config_panel:
                fragment = configView;
                break;
            default:
                break;
        }

        if (fragment != null)
        {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The transaction is not added to the back stack, so Back does not return to the
            // previous panel.
            transaction.replace(R.id.container, fragment);
            transaction.commit();
        }

        // Every item, including an unmatched one, is accepted as selected.
        return (true);
    }

    void
    initNativeLib()
    {
        try
        {
            // The app label and versionName are passed to native code. If either is null, native
            // init is skipped, and a missing package is only logged.
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);

            String  version = packageInfo.versionName;
            String  name = (String) packageManager.getApplicationLabel(applicationInfo);
            if (name != null && version != null)
                initNativeLib(name, version);
        } catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * This overload is implemented in the native libraries loaded by the static block.
     */
    native void
    initNativeLib(String name, String version);
}
