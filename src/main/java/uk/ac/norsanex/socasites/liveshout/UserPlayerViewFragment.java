/*
 * Drives the player panel: a play/stop button, a gain slider, a chronometer and one or two level
 * meters fed from AudioPlayerManager. onCreateView(View) binds these to a view that may be
 * inflated elsewhere, such as the panel inside another layout. While the panel is shown, a
 * background thread posts meter updates to the UI thread every 50 ms, and hiding the panel
 * interrupts it. Player callbacks start and stop the chronometer and update the button and the
 * meter layout on the UI thread, and the slider sets the output volume.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class UserPlayerViewFragment extends Fragment implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, AudioPlayerManager.AudioPlayerListener {
    Activity context;
    View topView;
    View outView;
    ImageView level1;
    ImageView level2;
    Chronometer chrono;
    SeekBar slider;
    ImageButton button;
    /**
     * True until a channel count other than 2 arrives; read by the level loop and by the meter
     * layout.
     */
    boolean stereo;
    /**
     * The running level loop, or null when there is none; setPlayerViewVisible sets and clears it,
     * and the loop clears it on exit.
     */
    Thread thread;

    // Constructor
    UserPlayerViewFragment(Activity context) {
        this.context = context;
        // Created here; its text view is attached in onCreateView.
        chrono = new Chronometer(context);
        stereo = true;

        AudioPlayerManager.setAudioPlayerListener(this);
    }

    /**
     * Inherited
     ***************************************************
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_layout, container, false);
        // Transparent background
        view.setBackgroundColor(Color.TRANSPARENT);

        // Binding is delegated to the overload so that the same code serves a view inflated by a
        // parent fragment.
        onCreateView(view);
        return view;
    }

    // Special function for not inflating the views
    public void onCreateView(View view) {
        int tabWidth = LiveShout.getTabWidth();
        // Views
        topView = view.findViewById(R.id.outTopView);
        outView = view.findViewById(R.id.outView);
        level1 = view.findViewById(R.id.outCH1Level);
        level2 = view.findViewById(R.id.outCH2Level);
        slider = view.findViewById(R.id.outGainSlider);
        button = view.findViewById(R.id.outButton);
        // Transparent background
        view.setBackgroundColor(Color.TRANSPARENT);
        // Ensure the slider is nicely placed (button.getHeight() will return 0 at this point)
        view.post(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams sliderParam = (LinearLayout.LayoutParams) slider.getLayoutParams();
                // A height of 0 means outView has not been laid out yet, so the margins set in the
                // layout are kept.
                if (outView.getHeight() != 0) {
                    // For example, with outView 800 px high and the button 200 px, optimalMargin
                    // is 200 - 100 = 100; a top margin of 150 becomes max(20, min(100, 150)) =
                    // 100, and a negative optimalMargin gives 20.
                    int optimalMargin = (outView.getHeight() / 4) - (button.getHeight() / 2);
                    sliderParam.setMargins(0,
                            Math.max(20, Math.min(optimalMargin, sliderParam.topMargin)),
                            0,
                            Math.max(20, Math.min(optimalMargin, sliderParam.bottomMargin)));
                    slider.setLayoutParams(sliderParam);
                }
            }
        });
        chrono.setTargetTextView(view.findViewById(R.id.outChrono));
        // The top view is padded by half a tab width on each side and the panel by a whole one.
        topView.setPadding(tabWidth / 2, 0, tabWidth / 2, 0);
        outView.setPadding(tabWidth, 0, tabWidth, 0);
        level1.setBackgroundResource(R.drawable.level_clip);
        level2.setBackgroundResource(R.drawable.level_clip);

        slider.setOnSeekBarChangeListener(this);
        // The button starts enabled unless the player is stopped, and lit only while it plays.
        button.setEnabled(!AudioPlayerManager.isStopped());
        button.setActivated(AudioPlayerManager.isPlaying());
        button.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Player View management
     ***************************************************
     */

    public void setPlayerViewVisible(boolean visible) {
        // INVISIBLE keeps the panel's space in the layout, unlike GONE.
        outView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if (visible) {
            button.setEnabled(!AudioPlayerManager.isStopped());
            button.setActivated(AudioPlayerManager.isPlaying());
            // Audio level check using another thread than the main thread responsible for the UI
            if (thread == null) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        levelCheckOutput();
                    }
                });
                thread.start();
            }
        }
        else if (thread != null) {
            // The level loop ends at its next sleep or interrupt check. thread is cleared here, so
            // showing the view again at once starts a new loop.
            thread.interrupt();
            thread = null;
        }
    }

    /**
     * Audio Player control management
     ***************************************************
     */

    /* Response to button click */
    @Override
    public void onClick(View v) { // Some buttons audio controls
        // Clicks on a disabled button do nothing; otherwise playing stops and anything else starts
        // play.
        if (button.isEnabled()) {
            if (AudioPlayerManager.isPlaying())
                AudioPlayerManager.stop();
            else
                AudioPlayerManager.play();
        }
    }

    @Override
    public void playerDidPlay() {
        // The chronometer is driven on the calling thread, while the button change is posted to
        // the UI thread.
        chrono.start();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setActivated(true);
            }
        });
    }

    @Override
    public void playerDidStop() {
        chrono.stop();
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                button.setActivated(false);
            }
        });
    }

    @Override
    public void playerDidUpdateNumberOfChannels(int count) {
        // Any count other than 2 is treated as mono.
        stereo = (count == 2);
        final float height =  context.getResources().getDimension(R.dimen.level_height);
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // In mono the first meter doubles its height to fill the space of the hidden
                // second one, for example 10 px becomes 20 px.
                level1.getLayoutParams().height = (int)(stereo ? height : height*2);
                level2.setVisibility(stereo ? View.VISIBLE : View.GONE);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { // Slider gain control
        // The 0 to 100 progress is scaled first, so 50 becomes 0.5 before computeNormalizedGain.
        AudioPlayerManager.setVolume(LiveShout.computeNormalizedGain(progress / 100f));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) { }

    // Checking the audio Output's level
    private void levelCheckOutput() {
        try {
            // Posts a meter update about every 50 ms, roughly 20 per second, until the thread is
            // interrupted or the activity is destroyed.
            while (!Thread.interrupted() && !context.isDestroyed()) {
                // Each posted update reads the player state when it runs, not when it is posted.
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (AudioPlayerManager.isPlaying()) {
                            // Channel 0 feeds the first meter, and channel 1 feeds the second only
                            // in stereo.
                            level1.getBackground().setLevel(AudioPlayerManager.getRMSOutputLevel(0));
                            if (stereo)
                                level2.getBackground().setLevel(AudioPlayerManager.getRMSOutputLevel(1));
                        }
                        else {
                            // When nothing plays both meters are reset to 0 so they don't freeze
                            // at the last level.
                            level1.getBackground().setLevel(0);
                            level2.getBackground().setLevel(0);
                        }
                    }
                });
                // An interrupt during this sleep throws InterruptedException, which ends the loop
                // through the catch below.
                Thread.sleep(50);
            }
        } catch (InterruptedException ignored) {}
        // Cleared so that setPlayerViewVisible can start a fresh thread, unless it already has.
        if (thread == Thread.currentThread())
            thread = null;
    }

    /**
     * Inherited from AudioPlayerManager
     ***************************************************
     */

    @Override
    public void playerHaveError(int playerID) { }
}
