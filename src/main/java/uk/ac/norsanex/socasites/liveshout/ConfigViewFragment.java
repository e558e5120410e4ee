/*
 * Settings screen that fills its views from the stored login, audio, location and stream options
 * in AppData and writes each change back as soon as the user makes it. Switches save on every
 * toggle. Seek bars show a live value label while being dragged, save only when the drag ends, and
 * then restore their hint text. Pressing Done on the password field starts a worker thread that
 * passes the trimmed credentials to the native autoconfig call and hides the spinner when it
 * finishes. AppData is marked unchanged on creation, so when the view is torn down a warning
 * appears only if something was edited while the stream is encoding.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * One instance listens to every switch, seek bar, the reset button and the password field, and
 * tells them apart by view id. It is also the Runnable for the login thread.
 */
public class ConfigViewFragment extends Fragment implements Runnable, View.OnClickListener, SeekBar.OnSeekBarChangeListener,
                                                            CompoundButton.OnCheckedChangeListener, TextView.OnEditorActionListener {

    EditText logname;
    EditText logpass;

    Switch auchannel;
    Switch autoreconnect;
    Switch multiplayer;

    SeekBar auquality;
    SeekBar aubuffersize;
    SeekBar loctime;
    SeekBar locdist;

    ProgressBar progress;
    TextView auqualityT;
    TextView aubuffersizeT;
    TextView loctimeT;
    TextView locdistT;

    /**
     * Non-null while a login attempt is running. onEditorAction starts a thread only when this is
     * null, and run() clears it as its last step.
     */
    Thread thread = null;
    /**
     * Used by run() to post the spinner update back to the UI thread.
     */
    Activity context = null;

    ConfigViewFragment(Activity context) { this.context = context; }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppData.loadLogin();
        AppData.loadAudioSettings();
        AppData.loadLocationSettings();
        AppData.loadStreamSettings();
        // Called after all the loads, so hasChanged, which onDestroyView checks, reflects only
        // edits made on this screen.
        AppData.markUnchanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.config_layout, container, false);

        view.setBackgroundColor(Color.TRANSPARENT);

        // setup views

        logname  = view.findViewById(R.id.logname);
        logpass  = view.findViewById(R.id.logpass);
        progress = view.findViewById(R.id.logprogress);

        logname.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        logname.setText(AppData.logname);
        logpass.setText(AppData.logpass);
        logpass.setOnEditorActionListener(this);

        // Alpha 0 hides the spinner but keeps its space in the layout. onEditorAction shows it and
        // run() hides it again.
        progress.setAlpha(0);

        auchannel = view.findViewById(R.id.auchannel);
        autoreconnect = view.findViewById(R.id.autoreconnect);
        multiplayer = view.findViewById(R.id.multiplayer);

        // Checked means input channel 2 and unchecked means channel 1, matching onCheckedChanged.
        // Each state is set before its listener is attached, so filling the views saves nothing
        // back.
        auchannel.setChecked(AppData.auchannel == 2);
        auchannel.setOnCheckedChangeListener(this);

        autoreconnect.setChecked(AppData.autoreconnect);
        autoreconnect.setOnCheckedChangeListener(this);

        multiplayer.setChecked(AppData.multiplayer);
        multiplayer.setOnCheckedChangeListener(this);

        auquality = view.findViewById(R.id.auquality);
        auqualityT = view.findViewById(R.id.auqualityT);

        aubuffersize = view.findViewById(R.id.aubuffersize);
        aubuffersizeT = view.findViewById(R.id.aubuffersizeT);

        loctime = view.findViewById(R.id.loctime);
        loctimeT = view.findViewById(R.id.loctimeT);

        locdist = view.findViewById(R.id.locdist);
        locdistT = view.findViewById(R.id.locdistT);

        // The stored quality is a fraction times ten, so 0.5 becomes progress 5, and
        // onStopTrackingTouch divides by 10 again. The listener is attached after setProgress, so
        // the value labels keep their layout text until the first drag.
        auquality.setProgress((int)(AppData.auquality * 10));
        auquality.setOnSeekBarChangeListener(this);

        // The bar is zero-based while the stored buffer size starts at 1, so progress 0 means a
        // size of 1.
        aubuffersize.setProgress(AppData.aubuffersize - 1);
        aubuffersize.setOnSeekBarChangeListener(this);

        loctime.setProgress(AppData.loctime);
        loctime.setOnSeekBarChangeListener(this);

        locdist.setProgress(AppData.locdist);
        locdist.setOnSeekBarChangeListener(this);

        ImageButton reset = view.findViewById(R.id.reset);
        reset.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // This is only a warning. The settings are already saved, and the running stream is left
        // as it is.
        if (AppData.hasChanged && LiveShout.streamIsEncoding())
            LiveShout.displayError("changes will take effect when stream restarts");
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the Done action is consumed. Other actions return false so the editor handles them
        // as usual.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            progress.setAlpha(1f);

            // A second Done press during a running login shows the spinner but starts no new
            // thread.
            if (thread == null) {
                thread = new Thread(this);
                thread.start();
            }

            InputMethodManager imm = ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
            imm.hideSoftInputFromWindow(v.getWindowToken() , 0);
            return true;
        }

        return false;
    }

    @Override
    public void onCheckedChanged(CompoundButton b, boolean checked) {

        switch (b.getId()) {

            case R.id.auchannel:
                // Every toggle is saved at once, including toggles caused by setChecked in
                // onClick.
                AppData.saveAudioInputChannel(checked ? 2 : 1);
                break;

            case R.id.autoreconnect:
                AppData.saveStreamAutoReconnect(checked);
                break;

            case R.id.multiplayer:
                AppData.saveStreamAllowMultiPlayer(checked);
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {

       int i;

       switch (sb.getId()) {
           case R.id.auquality:

               // Quality steps: progress 0 to 4 gives 64 to 128 in steps of 16, 5 to 8 gives 160
               // to 256 in steps of 32, 9 gives 320 and 10 gives 500. For example, progress 6
               // shows 192 kbit/s.
               if (progress <= 4)
                   i = 64 + progress * 16;
               else if (progress <= 8)
                   i = 160 + (progress - 5) * 32;
               else if (progress == 9)
                   i = 320;
               else
                   i = 500;

               auqualityT.setText(String.format("%d kbit/s", i));
               break;

           case R.id.aubuffersize:
               i = progress + 1;
               // The sample count is i/64 of the sample rate, rounded. With a rate of 44100,
               // progress 3 gives i = 4 and shows "2,756 samples (4 seconds)". The digit grouping
               // follows the default locale.
               aubuffersizeT.setText(String.format("%,d samples (%d seconds)",
                                       Math.round(i / 64f * AppData.ausamplerate), i));
               break;

           case R.id.loctime:
               // Splits the seconds into whole minutes and a remainder: 75 shows "01 minute 15
               // seconds" and 42 shows "42 seconds".
               i = progress / 60;

               if (i == 0)
                   loctimeT.setText(String.format("%02d seconds", progress % 60));
               else
                   loctimeT.setText(String.format("%02d minute %02d seconds", i, progress % 60));

               break;

           case R.id.locdist:

               if (progress == 0)
                   locdistT.setText("all movements");
               else {
                   // Kilometres are truncated to whole numbers: 750 shows "750 meters" and 2500
                   // shows "2 kilometers".
                   i = progress / 1000;

                   if (i == 0)
                       locdistT.setText(String.format("%d meters", progress));
                   else
                       locdistT.setText(String.format("%d kilometers", i));
               }
               break;
       }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar sb) {
        int progress = sb.getProgress();

        switch (sb.getId()) {
            case R.id.auquality:
                // The inverse of the mapping in onCreateView, so progress 7 saves 0.7.
                AppData.saveAudioInputQuality(progress / 10f);
                break;

            case R.id.aubuffersize:
                // Shifts the zero-based bar value back to the 1-based buffer size.
                progress++;
                AppData.saveAudioInputBuffer(progress);
                break;

            case R.id.loctime:
                AppData.saveLocationTime(progress);
                break;

            case R.id.locdist:
                AppData.saveLocationDistance(progress);
                break;
        }

        // Replaces the live value text shown during the drag with the unit hint.
        clearSeekBarMessage(sb);
    }

    /**
     * Writes the resting hint for one seek bar. An unknown id leaves every label unchanged.
     */
    private void clearSeekBarMessage(SeekBar sb) {
        switch (sb.getId()) {

            case R.id.auquality:
                auqualityT.setText("in Kbps");
                break;

            case R.id.aubuffersize:
                aubuffersizeT.setText("in samples");
                break;

            case R.id.loctime:
                loctimeT.setText("in seconds");
                break;

            case R.id.locdist:
                locdistT.setText("in meters (set 0 to specify all movements)");
                break;
        }
    }


    /**
     * Reset button. It writes the defaults through AppData, then reloads the views from AppData so
     * they show what was stored.
     */
    @Override
    public void onClick(View view) {

        // The login fields are not part of the reset.
        AppData.saveStreamAutoReconnect(true);
        AppData.saveStreamAllowMultiPlayer(false);

        AppData.saveAudioInputBuffer(AppData.DEFAULT_BUFFERSEC);
        AppData.saveAudioInputQuality(AppData.DEFAULT_AUDIOQUALITY);
        AppData.saveAudioInputChannel(AppData.DEFAULT_INPUTCHANNEL);

        AppData.saveLocationDistance(AppData.DEFAULT_LOC_DISTANCE);
        AppData.saveLocationTime(AppData.DEFAULT_LOC_TIMEOUT);

        // These setProgress and setChecked calls fire the attached listeners. The switches save
        // their values again and the seek bars write value labels, so the hints are restored
        // below.
        auquality.setProgress((int)(AppData.auquality * 10));
        aubuffersize.setProgress(AppData.aubuffersize - 1);
        loctime.setProgress(AppData.loctime);
        locdist.setProgress(AppData.locdist);

        auchannel.setChecked(AppData.auchannel == 2);
        autoreconnect.setChecked(AppData.autoreconnect);
        multiplayer.setChecked(AppData.multiplayer);

        clearSeekBarMessage(auquality);
        clearSeekBarMessage(aubuffersize);
        clearSeekBarMessage(loctime);
        clearSeekBarMessage(locdist);
    }

    @Override
    public void run() {

        // Runs on the worker thread started by onEditorAction. If either trimmed field is empty,
        // no login is attempted and the spinner is simply hidden.
        String logname = this.logname.getText().toString().trim();
        String logpass = this.logpass.getText().toString().trim();

        if (!logname.isEmpty() && !logpass.isEmpty()) {
            // On success the credentials are stored and the stream listeners are asked to stop the
            // stream. On failure the native last error is shown in a dialog.
            if (LiveShout.autoconfig(logname, logpass)) {
                AppData.saveLogin(logname, logpass);
                LiveShout.stopStream();
            }
            else
                LiveShout.displayError(LiveShout.getLastError());
        }

        // Views can be changed only on the UI thread, so hiding the spinner is posted there.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setAlpha(0);
            }
        });

        // Cleared last so the next Done press can start a new attempt.
        thread = null;
    }
}
