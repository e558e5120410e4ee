/*
 * Static hub shared across the app. It holds the current Activity, one Volley request queue and
 * three listener lists, and it wraps the native stream engine declared at the end. register must
 * be called first, because the other methods use the Activity, queue or lists that it sets.
 * Permission results, stream stop requests and headset changes are broadcast to registered
 * listeners in the order they were added. Database calls build URLs from a string resource and the
 * native stream ID and add them to the queue. displayError and warnWithNormalizedStatus post their
 * view work through runOnUiThread, so worker threads can call them.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LiveShout {

    /**
     * Request codes passed to requestPermissions. onRequestPermissionsResult uses them to decide
     * which grant results to read and which listener methods to call.
     */
    public static final int REQUEST_ALL_PERMISSIONS      = 0x00;
    public static final int REQUEST_AUDIO_PERMISSION     = 0x01;
    public static final int REQUEST_LOCATION_PERMISSION  = 0x02;
    public static final int CHECK_LIVE_SLEEP_MS   = 3000;
    public static final int FETCH_USER_SLEEP_MS   = 10000;
    public static final int MAX_AUTO_RECONNECTION = 10;

    /**
     * Assumed granted until a permission result says otherwise; only onRequestPermissionsResult
     * changes them.
     */
    private static boolean locationPermissionGranted = true;
    private static boolean audioPermissionGranted = true;

    /**
     * hasLocationPermission and hasAudioPermission show a prompt only while their flag is true.
     * Once a prompt is shown, the flag is set to false and never set back, and
     * askForAllRequiredPermissions clears both.
     */
    private static boolean askForLocationPermission = true;
    private static boolean askForAudioPermission = true;

    private static List<OnPermissionListener> permissionListeners;
    private static List<OnStreamListener> streamListeners;
    private static List<HeadsetListener> headsetListeners;

    private static AlphaAnimation bufferAnim;
    private static View bufferView = null;

    private static Activity context;

    private static RequestQueue queue;

    /**
     * Configured means the native engine reports a stream ID other than 0.
     */
    public static boolean isConfigured() {
        return streamID() != 0;
    }

    /**
     * Each call replaces the stored Activity and creates new listener lists, which drops every
     * listener registered earlier. The buffer indicator starts hidden.
     */
    public static void register(Activity context) {
        LiveShout.context = context;
        bufferView = context.findViewById(R.id.background_buffer);
        bufferView.setAlpha(0);
        // One Volley queue serves every request of the process.
        if (queue == null)
            queue = Volley.newRequestQueue(context);

        permissionListeners = new ArrayList<>();
        headsetListeners = new ArrayList<>();
        streamListeners = new ArrayList<>();
    }

    /**
     * Uses the app name string as the dialog title.
     */
    public static void displayError(String error) {
        LiveShout.displayError(context.getString(R.string.app_name), error);
    }

    /**
     * Posted to the UI thread, so it can be called from worker threads such as the login thread in
     * ConfigViewFragment.
     */
    public static void displayError(final String title, final String error) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(LiveShout.context)
                    .setTitle(title)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .setIcon(R.drawable.alert)
                    .show();
            }
        });
    }

    public static void warnWithNormalizedStatus(final float status) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Changes within 0.05 of the current alpha are applied at once; larger ones fade
                // over one second. Starting from 0.3, a status of 0.32 is set directly while 0.8
                // is animated.
                if (Math.abs(bufferView.getAlpha() - status) <= 0.05)
                    bufferView.setAlpha(status);
                else
                    bufferView.animate()
                              .alpha(status)
                              .setDuration(1000);

            }
        });
    }

    public static void onOutOfMemoryError(OutOfMemoryError e) {
        // Asks the stream listeners to stop before reporting the error.
        stopStream();
        displayError("Out of memory error.\n" + e.getMessage());
    }

    public static int getTabWidth() {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // One fifth of the screen width in pixels, for example 216 on a display 1080 pixels wide.
        return displaymetrics.widthPixels / 5;
    }

    static String timeFormattedWithMilliseconds(final long milliseconds) {
        // Hours wrap at 24: 3723456 ms gives "01:02:03.456", and 90000000 ms (25 hours) gives
        // "01:00:00.000".
        int ms  = (int) (milliseconds % 1000);
        int s   = (int) (milliseconds / 1000 % 60);
        int min = (int) (milliseconds / 1000 / 60 % 60);
        int h   = (int) (milliseconds / 1000 / 3600 % 24);

        return String.format("%02d:%02d:%02d.%03d", h, min, s, ms);
    }

    static String timeFormattedWithSecond(final long seconds) {
        // Converts to milliseconds for timeFormatted, so 3725 seconds gives "01:02:05".
        return timeFormatted(seconds * 1000);
    }

    static String timeFormatted(final long milliseconds) {
        int s   = (int) (milliseconds /  1000 % 60);
        int min = (int) (milliseconds /  1000 / 60 % 60);
        int h   = (int) (milliseconds /  1000 / 3600 % 24);

        return String.format("%02d:%02d:%02d", h, min, s);
    }

    // PERMISSIONS

    public static boolean askForAllRequiredPermissions() {
        // Both are needed: a location permission (fine or coarse) and audio.
        boolean granted = ((ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) ||
                (ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) &&
                (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);

        // Prompts for audio and both location permissions in one request whenever the check fails,
        // without looking at the ask flags. It then clears both flags so the single-permission
        // checks do not prompt again. The array order matters, because onRequestPermissionsResult
        // reads audio at index 0 and fine location at index 1.
        if (!granted) {
            String[] permissions = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            };

            requestPermission(permissions, REQUEST_ALL_PERMISSIONS);

            askForLocationPermission = false;
            askForAudioPermission = false;
        }

        return granted;
    }

    public static boolean hasLocationPermission() {

       // Prompts and returns false only on the first call where neither fine nor coarse location
       // is granted. Later calls return the value recorded by onRequestPermissionsResult, which
       // starts as true.
       if (askForLocationPermission == true &&
               ActivityCompat.checkSelfPermission(context,
                     Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
               ActivityCompat.checkSelfPermission(context,
                     Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[] {
                  Manifest.permission.ACCESS_FINE_LOCATION,
                  Manifest.permission.ACCESS_COARSE_LOCATION
            };

            requestPermission(permissions, REQUEST_LOCATION_PERMISSION);
            askForLocationPermission = false;
            return false;
        }

        // in case the user refuse to give us permission,
        // he may change his mind later

        return locationPermissionGranted;
    }

    public static boolean hasAudioPermission() {

        // Same pattern as hasLocationPermission, applied to RECORD_AUDIO.
        if (askForAudioPermission == true &&
                ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

            String[] permissions = new String[] {
                    Manifest.permission.RECORD_AUDIO,
            };

            requestPermission(permissions, REQUEST_AUDIO_PERMISSION);
            askForAudioPermission = false; //ask for permission only once
            return false;
        }

        // in case the user refuse to give us permission,
        // he may change his mind later

        return audioPermissionGranted;
    }

    private static void requestPermission(String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(context, permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case REQUEST_ALL_PERMISSIONS:
                // Depends on the order set in askForAllRequiredPermissions; the coarse location
                // result at index 2 is not read. An empty result array, which Android gives when
                // the request is interrupted, counts as denied.
                audioPermissionGranted = grantResults.length > 0 &&
                                         grantResults[0] == PackageManager.PERMISSION_GRANTED;

                locationPermissionGranted = grantResults.length > 1 &&
                                            grantResults[1] == PackageManager.PERMISSION_GRANTED;

                // Every listener receives both results, even when only one of them changed.
                for (OnPermissionListener listener : permissionListeners) {
                    listener.OnGrantedAudioPermission(audioPermissionGranted);
                    listener.OnGrantedLocationPermission(locationPermissionGranted);
                }
                break;

            case REQUEST_AUDIO_PERMISSION:
                audioPermissionGranted = grantResults.length > 0 &&
                                         grantResults[0] == PackageManager.PERMISSION_GRANTED;

                for (OnPermissionListener listener : permissionListeners)
                    listener.OnGrantedAudioPermission(audioPermissionGranted);

                break;

            case REQUEST_LOCATION_PERMISSION:
                locationPermissionGranted = grantResults.length > 0 &&
                                            grantResults[0] == PackageManager.PERMISSION_GRANTED;

                for (OnPermissionListener listener : permissionListeners)
                    listener.OnGrantedLocationPermission(locationPermissionGranted);

                break;
        }
    }

    public static void setOnPermissionListener(OnPermissionListener listener) {
        // Listeners are appended without a duplicate check, and register empties the list.
        permissionListeners.add(listener);
    }

    public interface OnPermissionListener {
        void OnGrantedAudioPermission(boolean granted);
        void OnGrantedLocationPermission(boolean granted);
    }

    public static float computeNormalizedGain(final float level) {
        // A steep curve, (2 × level)^10: a level of 0.5 maps to 1, 0.25 to about 0.001, and 1 to
        // 1024.
        return (float) Math.pow(level * 2f, 10);
    }

    public static void stopStream() {
        // Only notifies the listeners; nothing in this method touches the native engine.
        for (OnStreamListener listener : streamListeners)
            listener.onRequestStopStream();
    }

    public static void notifyStreamIsStopped()
    {
        for (OnStreamListener listener : streamListeners)
            listener.onStreamIsStopped();
    }

    public interface OnStreamListener {
        void onStreamIsStopped();
        void onRequestStopStream();
    }

    public static void setOnStreamListener(OnStreamListener listener) {
        streamListeners.add(listener);
    }

    public static boolean isEqualToStreamID(int streamID) {
        return streamID == LiveShout.streamID();
    }

    // HEADSET PLUGGED

    public static void setHeadsetEnabled(boolean enabled) {
        // Broadcasts the headset state to every registered headset listener.
        for (HeadsetListener listener : headsetListeners)
            listener.onHeadsetStatusChange(enabled);
    }

    public static void setHeadsetListener(HeadsetListener listener) {
        headsetListeners.add(listener);
    }

    public interface HeadsetListener {
        void onHeadsetStatusChange(boolean enabled);
    }

    // REQUEST DATABASE

    public static String baseUrl() {
        // Joins the base URL string resource and the native stream ID, for example <base>/42.
        return String.format("%s/%d", context.getString(R.string.liveshout_base_url), streamID());
    }

    public static void saveToDatabase(String state) {
        // Uses the stream ID the native engine reports right now.
        saveToDatabase(state, streamID());
    }

    public static void saveToDatabase(String state, int streamID) {
        // Sends a POST to <base>/<streamID>/<state>. The response body is ignored, no error
        // listener is set, and caching is turned off.
        String url = String.format("%s/%d/%s",
                context.getString(R.string.liveshout_base_url), streamID, state);

        Log.v("LIVESHOUT", "save to database : " + url);

        try {
            StringRequest request = new StringRequest(
                  Request.Method.POST, url,
                  new Response.Listener<String>() {
                      @Override
                      public void onResponse(String s) {
                          //nothing to do
                      }
                  },
                  null
            );

            request.setShouldCache(false);
            queue.add(request);
        }
        catch (OutOfMemoryError e) {
            // If building or queuing the request runs out of memory, the stream listeners are
            // asked to stop and a dialog is shown.
            LiveShout.onOutOfMemoryError(e);
        }
    }

    public static void askDatabase(String state, final String serviceName, final RequestListener handler) {
        // The Unix time in seconds becomes the last path segment, so requests made in different
        // seconds have different URLs.
        long current_datetime = System.currentTimeMillis() / 1000;

        String url = String.format("%s/%d/%s/%d",
                context.getString(R.string.liveshout_base_url), streamID(), state, current_datetime);

        Log.v("LIVESHOUT", "ask database : " + url);

        try {
            // With a null request body, this Volley constructor sends a GET request.
            JsonObjectRequest request = new JsonObjectRequest (
                  url, null,
                  new Response.Listener<JSONObject>() {
                      @Override
                      public void onResponse(JSONObject json) {
                          handler.onResult(json);
                      }
                  },
                  new Response.ErrorListener() {
                      @Override
                      public void onErrorResponse(VolleyError error) {
                          String message = error.getLocalizedMessage();
                          int errorCode  = -1;

                          if (error.networkResponse != null)
                              errorCode = error.networkResponse.statusCode;

                          // There are three cases. No message and no status only logs a warning; a
                          // status without a message shows the code in a dialog; otherwise a
                          // dialog shows the message text. In every case handler.onError runs
                          // afterwards, with -1 when no HTTP response arrived.
                          if (message == null && errorCode == -1)
                              Log.w(serviceName, "failed for \"unknown reason");
                          else if (message == null)
                              LiveShout.displayError(serviceName + " error", "error code : " + errorCode);
                          else {

                              /* extract message if possible */

                /* sample message with errorCode == 500
                    A JSONObject text must begin with '{' at 1 [character 2 line 1]
                    Error: {"message":"Internal server error"}
                */

                              int index = message.indexOf(":");
                              // Keeps the text after the first colon, skipping the colon and the
                              // character after it. For the sample above this leaves
                              // {"message":"Internal server error"}.
                              String msg = message;

                              if (index != -1)
                                  msg = message.substring(index + 2);

                              LiveShout.displayError(serviceName + " error", msg);
                          }

                          handler.onError(message, errorCode);
                      }
                  }
            );

            request.setShouldCache(false);
            queue.add(request);
        }
        catch (OutOfMemoryError e) {
            LiveShout.onOutOfMemoryError(e);
        }
    }

    public interface RequestListener {
        void  onResult(JSONObject json);
        void  onError(String message, int statusCode);
    }

    // HEADING

    public static double headingInRadians(Location startPoint, Location endPoint) {

        double lat1 = Math.toRadians(startPoint.getLatitude());
        double long1 = Math.toRadians(startPoint.getLongitude());

        double lat2 = Math.toRadians(endPoint.getLatitude());
        double long2 = Math.toRadians(endPoint.getLongitude());

        double dLon = long2 - long1;

        // Initial great-circle bearing from start to end, in radians between -π and π, measured
        // clockwise from north. At the equator, a point due east gives π/2 and a point due west
        // gives -π/2.
        double y = Math.sin(dLon) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);

        return Math.atan2(y, x);
    }

    public static double headingInDegrees(Location startPoint, Location endPoint) {
        // Truncates to whole degrees, then moves negative angles into the range 0 to 359: -90.7
        // becomes -90 and then 270.
        int degree = (int) Math.toDegrees(headingInRadians(startPoint, endPoint));
        return (degree + 360) % 360;
    }

    //native functions

    public static native int      getSampleRate();
    public static native int      getChannel();

    /**
     * A value of 0 means no stream is configured, which is what isConfigured checks.
     */
    public static native int      streamID();
    public static native float    streamGetInternalBufferStatus();
    public static native float    streamGetInputLevel(int channel);
    public static native int      getOpenSLESMiniumGain();
    public static native int      getOpenSLESMaximumGain();
    public static native String   getLastError();
    public static native String   getUrl();
    public static native String   getName();

    public static native void     setQuality(float quality);
    public static native void     setChannel(int channel);
    public static native void     setSampleRate(int sampleRate);
    public static native void     setBufferDuration(int duration);

    public static native boolean  streamIsMounted();
    public static native boolean  streamIsRunning();
    public static native boolean  streamIsEncoding();

    public static native boolean  streamInit();

    public static native boolean  streamStart();
    public static native boolean  streamStop();

    /**
     * ConfigViewFragment calls this off the UI thread and shows getLastError when it returns
     * false.
     */
    public static native boolean  autoconfig(String login, String password);
}
