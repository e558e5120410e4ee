/*
 * Keeps the app's login, audio, location and stream settings in static fields, mirrored into a
 * private SharedPreferences file. register() must run first: it opens the preferences and resets
 * every field to its default, and until then the load methods keep the current values and the save
 * helpers write nothing. The load methods read stored values, using the same defaults. Each save
 * method returns early when the value is unchanged; otherwise it sets hasChanged, updates the
 * field and commits one key. markUnchanged() clears the flag.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.content.SharedPreferences;

public class AppData {
    public static final  String     PREFERENCES = "LocusCastData";
    public static        String     logname ;
    public static        String     logpass ;
    static SharedPreferences preferences ;
    /**
     * Kept between 1 and 2 by updateDeviceInputChannel, and copied into auchannel wherever the -1
     * channel default is resolved.
     */
    public static        int        devchannel ; //how many channel does the device support

    //settings
    public static       int     auchannel ;
    public static       int     ausamplerate ;
    public static       int     aubuffersize ;
    public static       float   auquality ;
    //a lot of times we populate the pickers with values. we need to know where is the default
    public static final int      DEFAULT_INPUTCHANNEL = -1 ; //use $devchannel
    public static final int      DEFAULT_SAMPLEREATE  = 44100 ;
    public static final int      DEFAULT_BUFFERSEC    = 3 ;
    public static final float    DEFAULT_AUDIOQUALITY = 0.3f ;


    //others
    public static int loctime ;
    public static int locdist ;
    public static final int DEFAULT_LOC_TIMEOUT   =10;
    public static final int DEFAULT_LOC_DISTANCE  =100;
    //
    public static boolean autoreconnect ;
    public static boolean multiplayer ; //allow multiple incoming stream

    //check if we have changed the settings
    public static boolean hasChanged ;


    public static void register(Activity activity){
        // Resets every field to its default, so any load call must come after this or the loaded
        // values are overwritten.
        preferences = activity.getSharedPreferences(AppData.PREFERENCES, Activity.MODE_PRIVATE) ;
        logname = "" ;
        logpass = "" ;
        devchannel = 1 ;
        auchannel = DEFAULT_INPUTCHANNEL ;
        ausamplerate = DEFAULT_SAMPLEREATE ;
        aubuffersize = DEFAULT_BUFFERSEC ;
        auquality = DEFAULT_AUDIOQUALITY ;
        loctime    =    DEFAULT_LOC_TIMEOUT ;
        locdist    =    DEFAULT_LOC_DISTANCE ;
        autoreconnect = true ;
        multiplayer  = false ;
        hasChanged = false ;
    }

    public  static void markUnchanged(){
        hasChanged = false ;
    }

    /***
     * Private functions to save values
     * ***/
     private  static void saveString(String key, String value){

        // commit() writes synchronously. With no preferences the value is silently not stored, and
        // any thrown exception becomes a user-visible error instead of propagating.
        try{
            if(preferences!=null) {
                SharedPreferences.Editor ed = preferences.edit() ;
                ed.putString(key, value);
                ed.commit();
            }
        }catch (Exception e){
            LiveShout.displayError("Failed to save preferences") ;
        }
    }

    private static void saveFloat(String key, float value){

        try{
            if(preferences!=null) {
                SharedPreferences.Editor ed = preferences.edit() ;
                ed.putFloat(key, value);
                ed.commit();
            }
        }catch (Exception e){
            LiveShout.displayError("Failed to save preferences") ;
        }
    }

    private static void saveInt(String key, int value){
        try{
            if(preferences!=null) {
                SharedPreferences.Editor ed = preferences.edit() ;
                ed.putInt(key, value);
                ed.commit();
            }
        }catch (Exception e){
            LiveShout.displayError("Failed to save preferences") ;
        }
    }

    private static void saveBoolean(String key, boolean value){
        try{
            if(preferences!=null) {
                SharedPreferences.Editor ed = preferences.edit() ;
                ed.putBoolean(key, value);
                ed.commit();
            }
        }catch (Exception e){
            LiveShout.displayError("Failed to save preferences") ;
        }
    }
    /**********************************
     *
     * login settings
     *
     ************************************/

    public static void loadLogin(){
        if(preferences != null) {
            logname =  preferences.getString("kLogname", "") ;
            logpass =  preferences.getString("kLogpass", "") ;
        }
    }

    /**
     * Compares untrimmed input with the stored trimmed values, so " bob" against "bob" still
     * counts as a change and saves "bob". Null arguments throw on equals().
     */
    public static void saveLogin(String nlogname, String nlogpass){
        //check if they have not changed from the current
        if(nlogname.equals(logname)&&nlogpass.equals(logpass))return ;
        //trim the string ;
        hasChanged  = true ;
        logname = nlogname.trim();
        logpass = nlogpass.trim() ;
        saveString("kLogname", logname);
        saveString("kLogpass", logpass) ;
    }

    public static boolean isEmpty(){
        // True only when both name and password are empty; one filled field is enough to return
        // false.
        return logname.isEmpty()&&logpass.isEmpty() ;
    }


    /**********************************
     *
     * audio setting to the settings
     *   samplerate, channel , audio quality
     ************************************/

     public static void loadAudioSettings(){
         if(preferences != null) {
             auchannel  = preferences.getInt("kAudioChannel", DEFAULT_INPUTCHANNEL) ;
             ausamplerate = preferences.getInt("kAudioSamplerate", DEFAULT_SAMPLEREATE) ;
             aubuffersize = preferences.getInt("kAudioBufferSize", DEFAULT_BUFFERSEC) ;
             auquality     =preferences.getFloat("kAudioQuality", DEFAULT_AUDIOQUALITY) ;
             //set the final channel
             if(auchannel == DEFAULT_INPUTCHANNEL){
                 auchannel = devchannel ;
             }
         }
     }

    public static void saveAudioInputQuality(float nauquality){
        if(nauquality == auquality)return ;
        hasChanged = true ;
        auquality = nauquality ;
        saveFloat("kAudioQuality", auquality) ;
    }

    public static void saveAudioInputBuffer(int naubuffersize){
        if(naubuffersize == aubuffersize)return ;
        aubuffersize = naubuffersize ;
        hasChanged = true ;
        saveInt("kAudioBufferSize", aubuffersize) ;
    }
    public static void updateDeviceInputChannel(int devchinput){
        // Clamps to 1..2: 6 becomes 2, 0 or negative becomes 1.
        devchannel = Math.max(1, Math.min(devchinput, 2));
    }

    public static void saveAudioInputChannel(int nauchannel){
        // The comparison is against the resolved channel, so passing -1 when auchannel is 1 still
        // counts as a change. The raw argument, possibly -1, is what gets stored.
        if(nauchannel == auchannel)return ;
        hasChanged = true ;
        auchannel = (nauchannel == DEFAULT_INPUTCHANNEL) ?devchannel: nauchannel;
        saveInt("kAudioChannel", nauchannel) ;
    }
    public static void saveAudioInputSamplerate(int naudiosamplerate){
        if(naudiosamplerate == ausamplerate)return ;
        hasChanged = true ;
        ausamplerate = naudiosamplerate ;
        saveInt("kAudioSamplerate", ausamplerate) ;
    }

    /**********************************
     *
     * Load location settings
     *
     ************************************/

    public static void loadLocationSettings(){
        if(preferences != null) {
            // Both keys fall back to the same defaults register() sets: 100 for distance and 10
            // for time.
            locdist  =  preferences.getInt("kLocationDistance", DEFAULT_LOC_DISTANCE);
            loctime =  preferences.getInt("kLocationTime", DEFAULT_LOC_TIMEOUT) ;
        }
    }

    public static void saveLocationTime(int nloctime){
        if(nloctime == loctime)return ;
        hasChanged = true ;
        loctime = nloctime ;
        saveInt("kLocationTime", loctime) ;
    }
    public static void saveLocationDistance(int nlocdistance){
        if(nlocdistance == locdist)return ;
        hasChanged = true ;
        locdist = nlocdistance ;
        saveInt("kLocationDistance", locdist) ;
    }


    /**********************************
     *
     * Settings to connect to the stream
     *  autoreconnect , multi player mode
     *
     ************************************/
    public static void loadStreamSettings(){
        if(preferences != null) {
            // Defaults match register(): reconnect on, multiple incoming streams off.
            autoreconnect  = preferences.getBoolean("kStreamAutoReconnect", true)  ;
            multiplayer   = preferences.getBoolean("kStreamMultiPlayer", false) ;
        }
    }

    public static void saveStreamAutoReconnect(boolean nautoconnect){
        if(nautoconnect == autoreconnect)return ;
        hasChanged = true ;
        autoreconnect = nautoconnect ;
        saveBoolean("kStreamAutoReconnect", autoreconnect) ;
    }

    public static void saveStreamAllowMultiPlayer(boolean nallowmulti){
        if(nallowmulti == multiplayer)return ;
        hasChanged = true ;
        multiplayer = nallowmulti ;
        saveBoolean("kStreamMultiPlayer", multiplayer) ;
    }
}
