/*
 * Wraps a native stream player that the native side knows by an integer ID. The constructor
 * creates the native player and gives it the URL. Each other method forwards the same ID with its
 * argument and returns the native result, except setLocation, which only stores the location in
 * Java.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.location.Location;
import android.util.Log;

/******
 * A bridge that connects to a stream ;
 *
 ***/
public class AudioPlayer{
	/**
	 * Key for every native call, so two wrappers with the same ID drive the same native player.
	 */
	public  int    ID ;
	public  String URL ; //incoming stream to play
	/**
	 * Not set here; callers set it once an open error has been reported so it is reported only
	 * once.
	 */
	public  boolean error ; //true if we already have encounted the error and have handled it;
	public  Location location ;


	/**
	 * Creates the native player before setting its URL, because the URL call targets a player that
	 * must already exist under this ID.
	 */
	public AudioPlayer(int id, String url) {
		ID = id ;
		URL =url ;
		FMODNetStreamPlayer(ID) ;
		FMODNetStreamPlayerSetUrl(ID, URL);

	}

	/**
	 * The fade value passes through unchanged; the native parameter is named fadeMs although this
	 * method calls it seconds.
	 */
	public void play(float fadeSecond){
		FMODNetStreamPlayerPlay(ID, fadeSecond) ;
		Log.v("LIVESHOUT", "listen to stream : " + URL) ;
	}
	public void stop(float fadeSecond){
		FMODNetStreamPlayerStop(ID, fadeSecond) ;
	}

	public boolean getIsPlaying(){
		return FMODNetStreamPlayerIsPlaying(ID) ;
	}

	public boolean getIsStopped(){
		return FMODNetStreamPlayerIsStopped(ID) ;
	}

	public boolean hasOpenStateError(){
		return FMODNetStreamPlayerHasOpenStateError(ID) ;
	}

	public long getEllapsedTime(){
		return FMODNetStreamPlayerEllapsedTime(ID) ;
	}

	public int getNumberOfChannel(){
		return FMODNetStreamPlayerGetNumberOfChannel(ID) ;
	}

	/**
	 * Reads the level meter for one channel index, valid up to getNumberOfChannel().
	 */
	public float getLevel(int channel){
		return FMODNetStreamPlayerGetLevel(ID, channel) ;

	}

	/**
	 * Stored only in Java for pan calculation by callers; the native player never receives it.
	 */
	public void setLocation(Location location) {
		this.location = location ;
	}

	/**
	 * Duration in milliseconds, forwarded as is.
	 */
	public void setBuffer(int audioBufferDurationMs){
		FMODNetStreamPlayerSetBuffer(ID, audioBufferDurationMs) ;
	}
	public void setPan(float newPan){
		FMODNetStreamPlayerSetPan(ID, newPan) ;
	}

	public void setVolume(float volume){
		FMODNetStreamPlayerSetVolume(ID, volume) ;
	}

	//native methods
	private native void FMODNetStreamPlayer(int playerID) ;

	private native void FMODNetStreamPlayerSetUrl(int playerID, String url) ;
	private native void FMODNetStreamPlayerSetBuffer(int playerID, int buffer) ;
	private native void FMODNetStreamPlayerSetVolume(int playerID, float volume) ;
	private native void FMODNetStreamPlayerSetPan(int playerID, float pan) ;

	private native void FMODNetStreamPlayerPlay(int playerID, float fadeMs) ;
	private native void FMODNetStreamPlayerStop(int playerID, float fadeMs) ;
	private native boolean FMODNetStreamPlayerIsPlaying(int playerID) ;
	private native boolean FMODNetStreamPlayerIsStopped(int playerID) ;
	private native boolean FMODNetStreamPlayerHasOpenStateError(int playerID) ;
	private native long FMODNetStreamPlayerEllapsedTime(int playerID) ;//the time that the player is playing

	//level meter
	private native int FMODNetStreamPlayerGetNumberOfChannel(int playerID) ;
	private native float FMODNetStreamPlayerGetLevel(int playerID, int channel) ;

}
