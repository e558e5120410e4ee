package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.location.Location;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Static manager; register() must be called before any other method, or playlist and listeners are
 * null. Only the newest 1 entries, or 3 in multiplayer mode, are active; older ones are stopped
 * with a fade and wait for clean().
 */
public class AudioPlayerManager{

    //the maximum number of Player
    public static final int MAX_NUMOF_PLAYER = 3 ;

    public static final int LEVEL_METER_RANGE = 10000  ;  // level meter values are in 0..LEVEL_METER_RANGE

    public  static final float FADEIN_SECOND = 3 ;
    public  static final float FADEOUT_SECOND = 3 ;

    /**
     * Read once at class initialisation from LiveShout and used as the floor of the level meter.
     */
    public static final int       OPENSLES_GAIN_MIN = LiveShout.getOpenSLESMiniumGain() ;
    public static final int     OPENSLES_GAIN_MAX = LiveShout.getOpenSLESMaximumGain() ;

    /**
     * Written by the input monitoring thread in dB form and read by getRMSInputLevel().
     */
    private static double[] rms = new double[]{0, 0} ; //rms of left and right

    public static interface AudioPlayerListener{
        void playerDidPlay() ;
        void playerDidStop() ;
        void playerHaveError(int playerID) ;
        void playerDidUpdateNumberOfChannels(int channel) ; //1 or 2 channels
    }


    private static Activity context ;
    private static List<AudioPlayer>  playlist ;
    private static List<AudioPlayerListener> listeners ;

    private static float volume ;
    private static int    buffer ;
    private static float gain ;
    private static boolean inputIsLocked ;

    private static boolean userLocInited ; //check if location service was init
    private static boolean isHeadsetPlugged ; //headset is detected ;
    private static boolean inputIsMuted ; //when we play no input monitoring of the stream

    private static Thread playerThread ;
    private static volatile Thread inputMonitoingThread ; // StreamViewFragment spins on it from another thread
    private static Location location ; //user location ; used for panoramic

    public static void register(Activity activity){
        context = activity ;
        volume = 1 ; //full volume
        gain    = 1 ; //no gain
        buffer = 512 ;
        inputIsLocked = false ;
        userLocInited = false ;
        isHeadsetPlugged = false ; //check if headset is being plugged
        inputIsMuted    = false ;

        playlist =  new ArrayList<AudioPlayer>();
        listeners = new ArrayList<AudioPlayerListener>();

        AppData.loadStreamSettings();
    }

    public static void setAudioPlayerListener(AudioPlayerListener listener){
        listeners.add(listener) ;
    }
    /*************************************************************
     *
     * private functions that manages the play
     *
     *************************************************************/

    /**
     *
     * Function that updates its status and the listener view.
     * Should be called after a play() or a stop()*/
    private static void updateStatus(){
        List<Integer> nameList = new ArrayList<Integer>() ;

        // Scans the whole list, not just the active window, so a player still fading out keeps the
        // input muted.
        for(int i= playlist.size()-1; i>=0; i--) {

            final AudioPlayer ap = playlist.get(i);
            if (!ap.getIsStopped()) nameList.add(ap.ID) ;
        }
        inputIsMuted = !nameList.isEmpty() ;

        if(inputIsMuted) {
            startPlayersMonitoring() ;
            for (AudioPlayerListener listener : listeners) {
                listener.playerDidPlay();
            }
            LiveShout.saveToDatabase("play/" + TextUtils.join(",", nameList));

        }else{
            for (AudioPlayerListener listener : listeners) {
                listener.playerDidStop();
            }
            // In multiplayer mode the newest 3 players are kept untouched; otherwise every stopped
            // player may be removed.
            clean(1 + (AppData.multiplayer?MAX_NUMOF_PLAYER:0))  ; //clean up old paylist (the one that has stopped)

            // Let the server knows that we are not anymore playing a stream
            LiveShout.saveToDatabase("play/0");
        }

        updateInputMonitoringStatus() ;
    }

    /*
    * Function that checks the online users, and stops the players of users that are not online anymore.
    * Once it returns, it will adjust its status*/

    public static synchronized void updateWithOnlineUsers(List<Integer> onlineUserIDs){
        //stop playing users if they are not online anymore
        if(!playlist.isEmpty()){
            boolean needToUpdate = false ;
            for(AudioPlayer ap: playlist) {
                // Only players that are playing are stopped; ones already stopped are left in
                // place.
                if(!onlineUserIDs.contains(ap.ID)&&ap.getIsPlaying()){
                   ap.stop(FADEOUT_SECOND) ;
                   needToUpdate = true ;
                }
            }
            if(needToUpdate)updateStatus() ;
        }
    }

    /**
     * Function to update the current location of the user, setting the pan*/

    public static void updateUserLocation(Location loc){
        location = loc ;
        userLocInited = true ;
        updatePanoramics() ;
    }

    public static synchronized void updateLocationForID(int userID, Location loc){
        // Only the active window is searched, and only the first player with that ID is updated.
        int startIX = getOldestIndex() ;

        for(int i=startIX; i<playlist.size(); i++) {
            AudioPlayer ap = playlist.get(i) ;
            if(ap.ID==userID){
                ap.location = loc ;
                updatePanoramicForPlayer(ap) ;
                return ;
            }
        }
    }
    /**
     * Function that update the panoramic of all the player, based on current location info of user*/
    public static synchronized void updatePanoramics(){
        for(AudioPlayer ap : playlist) {
            updatePanoramicForPlayer(ap) ;
        }
    }

    private static void updatePanoramicForPlayer(AudioPlayer player){
        // Pan is applied only in multiplayer mode and only after the first user location has
        // arrived.
        if(userLocInited&&AppData.multiplayer){
            if(player.getIsStopped())return ;
            double heading = LiveShout.headingInRadians(location, player.location) ;
            // The pan is sin(heading) clamped to [-1, 1]. A heading of 0 or π gives 0 (centre),
            // π/2 gives 1, and -π/2 gives -1.
            float newPan  =  (float) Math.max (-1.0, Math.min(Math.sin(heading), 1.0)) ;
            player.setPan(newPan) ;
        }
    }

    /**
     * Function call immediately when user plugs in or plugs out
     * the headset => input monitor, get notified
     * */

    public static void setHeadsetEnabled(boolean plugged){
        isHeadsetPlugged = plugged ;

        // While the stream is encoding, the Java monitoring thread is left alone and only the
        // native monitoring flag below changes.
        if(!LiveShout.streamIsEncoding()) { //start the input monitoring
            if(isHeadsetPlugged)startInputMonitoring() ;
            else stopInputMonitoring();
        }
        // update values based on the new status of
        updateInputMonitoringStatus() ;
    }


    /**
     * Add a new player into the LIST
     * */
    public static synchronized void addAndPlay(int playerID, String url, Location loc){

        // Removes every player that is not playing, so the indexes below refer to what remains.
        clean(1) ;
        //stop the older players, and add a new people

        int oldestIndex = playlist.size() - (AppData.multiplayer?MAX_NUMOF_PLAYER:1) ;
        // Stops everything from oldestIndex down to 0. In multiplayer mode with 3 entries,
        // oldestIndex is 0, so player 0 fades out and 3 stay active after the add. Otherwise, 1
        // entry gives 0, stopping the only player. A negative index stops nothing.
        for(int i=oldestIndex; i>=0; i--){
            //stop to play immediately the earlier player
            playlist.get(i).stop(FADEOUT_SECOND); //fadeout
        }

        //create the new player and
        AudioPlayer newPlayer = new AudioPlayer(playerID, url) ;
        newPlayer.setLocation(loc);
        newPlayer.setBuffer(buffer) ;
        newPlayer.setVolume(volume) ;

        // The player must be added before updateStatus(), which reads the list to decide the mute
        // state.
        newPlayer.play(FADEIN_SECOND);
        playlist.add(newPlayer) ;

        updateStatus()  ;
        updatePanoramics();
    }


    public static synchronized void play(){
        if(playlist.isEmpty())return ;
        int startIX = getOldestIndex() ;

        for(int i=startIX; i<playlist.size(); i++) {
            playlist.get(i).play(FADEIN_SECOND);
        }
        updateStatus()  ;
    }

    public static synchronized void stop(int playerID){
        if(playlist.isEmpty())return ;

        //stop only the player with this ID
        // Searches the whole list and stops only the first player with this ID.
        for(AudioPlayer ap: playlist){
            if(ap.ID == playerID){
                ap.stop(FADEOUT_SECOND);
                break ;
            }
        }
        updateStatus()  ;
    }

    public  static synchronized void stop(){
        if(playlist.isEmpty())return ;

        for(AudioPlayer ap: playlist){
            ap.stop(FADEOUT_SECOND);
        }
        updateStatus()  ;
    }

    /**
     * Clean the playlist by removing the old items that are not playing .
     * we should keep at least 1 item into the list (Note the count > 0 ; )
     * */
    private static void clean(int count){
        //start from the top of the list and go to the (end until counts-1)

        for(int i= playlist.size()-count; i>=0; i--) {
            if(playlist.get(i).getIsPlaying())continue ;
            playlist.remove(i) ;
        }
    }

    public static synchronized void setBufferSize(int audioBufferDurationMs){
        buffer = audioBufferDurationMs ;

        if(!playlist.isEmpty()){
            int startIX =getOldestIndex() ;
            for(int i=  startIX; i<playlist.size(); i++) {
                playlist.get(i).setBuffer(audioBufferDurationMs);
            }
        }
    }


    public static synchronized void setVolume(float nvolume){
        volume = nvolume ;

        if(!playlist.isEmpty()){
            int startIX = getOldestIndex() ;
            for(int i=startIX; i<playlist.size(); i++) {
                playlist.get(i).setVolume(volume) ;
            }
        }
    }


    private static int getOldestIndex(){
        // Start of the active window. Example: 5 entries give 2 in multiplayer mode and 4
        // otherwise; never below 0.
        return Math.max(0, playlist.size()-(AppData.multiplayer?MAX_NUMOF_PLAYER:1)) ;
    }

    /**
     *
     * Function returned true if all players are stopped , false otherwise.*/
    public static synchronized boolean isStopped(){
        // An empty list counts as stopped.
        int startIX = getOldestIndex() ;

        for(int i=startIX; i<playlist.size(); i++) {
            if(!playlist.get(i).getIsStopped())return false;
        }
        return true ;
    }

    public static synchronized boolean isPlaying(){
        int startIX = getOldestIndex() ;

        for(int i=startIX; i<playlist.size(); i++) {
            if(playlist.get(i).getIsPlaying())return true;
        }
        return false ;
    }

    public static synchronized boolean isAlreadyPlaying(String url){
        int startIX = getOldestIndex() ;

        for(int i=startIX; i<playlist.size(); i++) {
            if(playlist.get(i).URL.equals(url))return true;
        }
        return false ;
    }


    public static synchronized boolean isListening(int playerID){
        int startIX = getOldestIndex() ;

        for(int i=startIX; i<playlist.size(); i++) {
            AudioPlayer ap = playlist.get(i) ;
            if(ap.ID==playerID&&!ap.getIsStopped())return true;
        }
        return false ;
    }

    public static synchronized int getChannels(){
        if(playlist.isEmpty()) return 0 ;
        // Returns 0 when empty. Multiplayer mode always reports 2, because panned streams are
        // mixed in stereo.
        AudioPlayer ap = playlist.get(playlist.size()-1) ;

        //in multiplayer mode, report 2 channels
        return AppData.multiplayer?2:ap.getNumberOfChannel() ;
    }

    public static synchronized long getTime(){

        return playlist.isEmpty()?0:playlist.get(playlist.size()-1). getEllapsedTime() ;
    }

    /******
     * Get the output level meter.
     * Average of the levels of the playing streams for the given channel.
     *
     * ****/
    public static synchronized float getOutputLevelPerChannel(int channelIndex){
        // Returns the average of getLevel() over the active players that are playing, or the
        // minimum gain when none plays.
        if(playlist.isEmpty())return    OPENSLES_GAIN_MIN ;

        float totalLevel = 0 ;
        int   n = 0 ;

        int startIX = getOldestIndex() ;
        for(int i=startIX; i<playlist.size(); i++) {
            AudioPlayer ap = playlist.get(i) ;
            //check if the player is playing.
            if(ap.getIsPlaying()){
                totalLevel += ap.getLevel(channelIndex);
                n++ ;
            }
        }
        return (n==0?OPENSLES_GAIN_MIN:(totalLevel/n)) ;//minimum gain if there is no playing player
    }
    /*
    * Return a value from (0..LEVEL_METER_RANGE) from the input gain monitoring
    * */
    public static int getRMSInputLevel(int channelIndex){
        double v = LiveShout.streamIsEncoding()?LiveShout.streamGetInputLevel(channelIndex):rms[channelIndex] ;
        return RMSToLevelMeter(v);
    }

    public static int getRMSOutputLevel(int channelIndex){
        float v = getOutputLevelPerChannel(channelIndex) ;
        return RMSToLevelMeter(v);
    }

    private static int RMSToLevelMeter(double gain){
        //gain should be between [OPENSLES_GAIN_MIN ... OPENSLES_GAIN_MAX]
        float r = (((float)gain)-OPENSLES_GAIN_MIN)/(OPENSLES_GAIN_MAX -OPENSLES_GAIN_MIN) ;
        return (int) (r*LEVEL_METER_RANGE) ;
    }
    /*
    * start the players monitoring thread
    * */
    private static void startPlayersMonitoring(){

        // Only one monitoring thread runs at a time. The field is cleared when its loop ends, so a
        // later play can start a new one.
        if(playerThread == null){
            playerThread =  new Thread(new Runnable() {
                @Override
                public void run() {
                    runPlayersMonitoring() ;
                }
            });
            playerThread.start();
        }
    }

    /*******
     * Method called regurlarly to monitor error/ number of channel
     * ******/
    private static void  runPlayersMonitoring() {

        int channels = 0 ; //save the current channel
        // Polls once per second until every active player is stopped.
        while(!isStopped()){

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            //update channel changes
            if(channels != getChannels()){
                channels = getChannels();
                for (AudioPlayerListener listener : listeners) {
                    listener.playerDidUpdateNumberOfChannels(channels);
                }
            }
            //check for errors, with the list locked against the UI thread's changes.
            synchronized (AudioPlayerManager.class) {
                int startIX = getOldestIndex() ;

                for(int i=startIX; i<playlist.size(); i++) {
                    AudioPlayer ap = playlist.get(i) ;
                    // stop() calls updateStatus() and the listeners on this background thread, not the
                    // UI thread.
                    if(!ap.error&&ap.hasOpenStateError()){
                        for (AudioPlayerListener listener : listeners) {
                            listener.playerHaveError(ap.ID);
                        }
                        ap.error = true ;//not to notify again
                        stop(ap.ID) ;
                    }
                }
            }
        }
        // A play that came in as the loop ended found the field still set, so monitoring starts
        // again for it.
        synchronized (AudioPlayerManager.class) {
            playerThread = null;
            if(!isStopped()) startPlayersMonitoring() ;
        }
    }
    /*************************************************************
     *
     *  INPUT MONITORING
     *
     *************************************************************/

    /******************
     * STEPS
     * 1. Read input data
     * 2. Apply the gain and compute the rms of each channel
     * 3. Output the data to output channels when the headset is plugged
     * **************************/


    public static void startInputMonitoring(){
        if(inputMonitoingThread==null) {
            inputMonitoingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runInputMonitoring() ;
                }
            });
            inputMonitoingThread.start();
        }
    }

    public static void  stopInputMonitoring(){
        // While locked, a stop request is ignored and monitoring keeps running.
        Thread monitoring = inputMonitoingThread ;
        if(!inputIsLocked&&monitoring != null){
            monitoring.interrupt();
            // Waits until the loop has released the microphone and cleared the field, so that a
            // start that follows at once runs a new thread instead of finding this ending one.
            try { monitoring.join(); } catch (InterruptedException e) { }
        }

    }


    private static void runInputMonitoring(){

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        int samplerate = AppData.ausamplerate ;
        int bufferSize = AudioRecord.getMinBufferSize(samplerate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize == AudioRecord.ERROR || bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            // Fallback buffer in bytes, e.g. 44100 Hz gives 88200 bytes.
            bufferSize = samplerate * 2;
        }

        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                samplerate, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);

        if(recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            LiveShout.displayError("Input audio recorder cannot be initialized") ;
            // Clearing the reference lets a later startInputMonitoring() try again.
            inputMonitoingThread = null ;
            return;
        }
        recorder.startRecording();

        int streamType   =AudioManager.STREAM_MUSIC;
        AudioTrack audioTrack = new AudioTrack(streamType, samplerate, AudioFormat.CHANNEL_IN_STEREO,
                AudioFormat.ENCODING_PCM_16BIT,  bufferSize, AudioTrack.MODE_STREAM);

        if(audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            LiveShout.displayError("Audio track cannot be initialized") ;
            recorder.stop();
            recorder.release();
            inputMonitoingThread = null ;
            return;
        }
        audioTrack.play();

        // bufferSize is in bytes, and 16-bit samples take 2 bytes each. The samples are
        // interleaved left, right.
        short[] audioData = new short[bufferSize/2];

        while (!Thread.interrupted()) {

            int shortsRead = recorder.read(audioData, 0, audioData.length);
            //get the sum of square value (left and write . should always be 2)
            double[] squares = new double[]{0, 0}; //save square x,y
            // Steps by 2 over interleaved left/right pairs. The gained value is clipped to the
            // 16-bit range, e.g. gain 2 on 20000 gives 32767.
            for(int i = 0; i < shortsRead; i+=2) {
                audioData[i + 0]  = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, gain * audioData[i+0])) ;
                squares[0] += (audioData[i + 0] * audioData[i + 0]);

                audioData[i + 1]  = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, gain * audioData[i+1])) ;
                squares[1] += (audioData[i + 1] * audioData[i + 1]);
            }

            rms[0] = Math.sqrt(squares[0] / shortsRead);
            rms[1] = Math.sqrt(squares[1] / shortsRead);

            // Converts to dB with an offset of -100, e.g. rms 1000 gives 60 - 100 = -40. Silence
            // maps to the meter floor instead of taking the log of 0.
            rms[0] = (rms[0] <= 0) ? OPENSLES_GAIN_MIN: 20 * Math.log10(rms[0]) - 100;
            rms[1] = (rms[1] <= 0) ? OPENSLES_GAIN_MIN: 20 * Math.log10(rms[1]) - 100;

            // The microphone is played back locally only with a headset plugged in and no stream
            // playing.
            if(!inputIsMuted&&isHeadsetPlugged) {
                audioTrack.write(audioData, 0, audioData.length);
            }
        }

        recorder.stop();
        recorder.release();

        audioTrack.release();
        inputMonitoingThread = null ;
    }

    public static boolean isMonitoringInput(){
         return inputMonitoingThread != null ;
    }

    public static void lockInputMonitoring(){
        inputIsLocked = true ;
    }

    public static void unlockInputMonitoring(){
        inputIsLocked = false ;
    }

    public static void setInputMonitoringGain(float newGain){
        gain = newGain ;
        setStreamInputGain(gain) ;
    }

    /**
     * Problem: if the headest is plugged while the user is talking, the monitoring will be create
     * Hence we need a function to update it
     */
    public static void updateInputMonitoringStatus(){
        // Native monitoring is on only with a headset plugged in and no incoming stream.
        setInputMonitoring(isHeadsetPlugged&&!inputIsMuted);
    }

    public static native void setInputMonitoring(boolean monitoring) ;
    public static native void setStreamInputGain(float gain) ;
}
