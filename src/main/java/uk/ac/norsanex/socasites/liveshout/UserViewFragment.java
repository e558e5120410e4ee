/*
 * Hosts the player panel and a tab bar that swaps a list panel or a map panel into a container,
 * and polls the server for the users online. fetchData asks the database for "list"; parseData
 * turns each record into a UserMapClusterItem, gives the list to both panels and the IDs to
 * AudioPlayerManager, and scheduleNextData posts the next fetch after interval, which the answer's
 * "refresh" field can change. selectedFragmentID is -1 when no panel is open; opening a panel
 * hides the player panel, and reselecting the open tab closes it and shows the player again. A
 * stopped stream cancels the pending fetch and fetches at once.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserViewFragment extends Fragment implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener,
        LiveShout.OnStreamListener
{
    Activity activity;
    BottomNavigationViewEx navbar;
    UserPlayerViewFragment playerView;
    UserListViewFragment listView;
    UserMapViewFragment mapView;
    Fragment selectedFragment;
    /**
     * Menu position of the open panel, or -1 when none is open; onResume uses it to reopen the
     * same panel.
     */
    int selectedFragmentID;
    /**
     * Milliseconds between fetches; it starts at FETCH_USER_SLEEP_MS and is replaced by the
     * server's refresh value times 1000.
     */
    long interval;
    /**
     * The fetch waiting on scheduler; it is cancelled before a new one is posted, on a stream stop
     * and in onDestroyView.
     */
    Runnable loader;
    Handler scheduler;

    // Constructor
    UserViewFragment(Activity context) {
        activity = context;
        interval = LiveShout.FETCH_USER_SLEEP_MS;

        // Allocations and initializations
        playerView = new UserPlayerViewFragment(context);
        listView = new UserListViewFragment(context);
        mapView = new UserMapViewFragment(context);

        // Registers for stream events so that onStreamIsStopped can refresh the user data.
        LiveShout.setOnStreamListener(this);
    }

    /**
     * Inherited
     ***************************************************
     */

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_layout, container, false);

        // Transparent background
        view.setBackgroundColor(Color.TRANSPARENT);

        // Player
        playerView.onCreateView(view.findViewById(R.id.player_view));

        // User Tab Bar
        initNavigationBar(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        playerView.onResume();

        // Restore the panel state and update data
        if (selectedFragmentID == -1)
            setMenuItemsStateChecked(false);
        else
            onNavigationItemSelected(navbar.getMenu().getItem(selectedFragmentID));
        // Each resume fetches at once, which also starts the polling chain again.
        fetchData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        playerView.onDestroyView();
        // Removing the panel also shows the player panel again; selectedFragmentID is kept, so
        // onResume can reopen that panel.
        unSelectFragment(selectedFragment);
        if (loader !=null)
            scheduler.removeCallbacks(loader);
    }

    /**
     * Managing the bar tab and its content
     ***************************************************
     */

    void initNavigationBar(View view) {
        // Tab bar
        if (navbar == null) {
            selectedFragmentID = 0;
            selectedFragment = null;
        }
        navbar = view.findViewById(R.id.user_navigation);
        // The bar is twice the tab width, one tab for each panel.
        navbar.getLayoutParams().width = LiveShout.getTabWidth() * 2;
        navbar.enableAnimation(false);
        navbar.enableShiftingMode(false);
        navbar.enableItemShiftingMode(false);
        navbar.setTextVisibility(false);
        navbar.setIconSize(44, 36);
        // Items grow by 36 px to fit the enlarged icons and their top margin.
        navbar.setItemHeight(navbar.getItemHeight() + 36);
        navbar.setIconsMarginTop(20);
        navbar.setSelected(false);
        navbar.setOnNavigationItemSelectedListener(this);
        navbar.setOnNavigationItemReselectedListener(this);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        boolean result = true;
        // The position is stored before the switch, so it is also stored for items the switch
        // doesn't handle.
        selectedFragmentID = navbar.getMenuItemPosition(item);
        switch (item.getItemId()) {
            case R.id.open_list_panel:
                selectFragment(listView);
                break;
            case R.id.open_map_panel:
                selectFragment(mapView);
                break;
            default:
                // Any other item is not handled and returns false, so it is not shown as selected.
                result = false;
        }
        return result;
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
       // Reselecting the tab reopens the panel when none is open and closes the open one
       // otherwise.
       if (selectedFragmentID == -1) { // No panel opened
            onNavigationItemSelected(item);
        }
        else { // Currently a panel opened
            unSelectFragment(selectedFragment);
            selectedFragmentID = -1;
        }
    }

    // Sets whether the menu items can be checked
    private void setMenuItemsStateChecked(boolean selected) {
        // Group 0 is the menu's default group; the true flag keeps the items exclusive, so only
        // one can be checked at a time.
        navbar.getMenu().setGroupCheckable(0, selected, true);
    }

    // Shows the given panel fragment
    private void selectFragment(Fragment fragment) {
        if (fragment != null) {
            // Hide player view
            playerView.setPlayerViewVisible(false);
            // Mark the clicked menu item checked
            setMenuItemsStateChecked(true);
            // Attach the selected fragment
            FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            // replace swaps out whichever panel the container held before.
            transaction.replace(R.id.user_container, fragment);
            transaction.commit();
            // Update the selected fragment reference
            selectedFragment = fragment;
        }
    }

    // Clean-up the current selected fragment
    private void unSelectFragment(Fragment fragment) {
        if (fragment != null) {
            // Restore player view
            playerView.setPlayerViewVisible(true);
            // Unmark the clicked menu item checked
            setMenuItemsStateChecked(false);
            // Remove the currently loaded fragment
            FragmentTransaction transaction = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment);
            // onDestroyView can run after the state has been saved, where a plain commit would
            // throw IllegalStateException.
            transaction.commitAllowingStateLoss();
            // Clear the selected fragment reference
            selectedFragment = null;
        }
    }

    /**
     * Data fetching
     ***************************************************
     */

    public void scheduleNextData() {
        // Polling stops with the view: an answer that comes after onDestroyView schedules nothing,
        // and onResume starts it again.
        if (getView() == null)
            return;
        // The pending fetch is cancelled so that only one is ever waiting.
        if (loader !=null)
            scheduler.removeCallbacks(loader);
        loader = new Runnable() {
            @Override
            public void run() {
                fetchData();
            }
        };
        // new Handler() binds to the Looper of the calling thread, so the fetch runs on that
        // thread.
        scheduler = new Handler();
        scheduler.postDelayed(loader, interval);
    }

    private void fetchData() {
        LiveShout.askDatabase("list", "listing user", new LiveShout.RequestListener() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    // Both fields are optional; "refresh" is in seconds, so a value of 5 gives a
                    // 5000 ms interval.
                    if (json.has("result")) {
                        parseData(json.getJSONArray("result"));
                    }
                    if (json.has("refresh")) {
                        interval = json.getLong("refresh") * 1000;
                    }
                    // The next fetch is scheduled even when the answer has no result.
                    scheduleNextData();
                }
                catch (JSONException e) {
                    // After a JSON error no next fetch is scheduled, so polling resumes only on
                    // onResume or a stream stop.
                    LiveShout.displayError("Error while collecting users data");
                }
            }

            @Override
            public void onError(String message, int error) {
                // Only an error with no message and a code of -1 schedules another fetch; any
                // other error ends the polling chain.
                if ((message== null || message.isEmpty()) && error == -1) {
                    scheduleNextData();
                }
            }
        });
    }

    private boolean parseData(JSONArray array) {
        // An empty answer empties both panels and stops the audio.
        if (array.length() == 0) {
            listView.removeAllData();
            mapView.removeAllData();
            AudioPlayerManager.stop();
            return false;
        }
        ArrayList<UserMapClusterItem> list = new ArrayList<>();
        List<Integer> playerIDs = new ArrayList<>();
        try {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                UserMapClusterItem user = new UserMapClusterItem();
                // The user's name is used as the Location's provider string.
                Location location = new Location(item.getString("name"));
                location.setLatitude(item.getDouble("lat"));
                location.setLongitude(item.getDouble("lon"));

                user.ID = item.getInt("id");
                user.url = item.getString("url");
                user.name = item.getString("name");
                user.address = item.getString("address");
                user.title = user.name;
                user.location = location;
                // The "play" field is split on commas, so "3,7" gives the two strings "3" and "7".
                user.listening = item.getString("play").split(",");

                list.add(user);
                playerIDs.add(user.ID);
            }
        } catch (JSONException e) {
            // A record without a field leaves the panels and players as they were.
            LiveShout.displayError("Error while collecting users data");
            return false;
        }
        // Update lists
        listView.updateWithData(list);
        // Both panels get the same list; the list panel stores a copy of it.
        mapView.updateWithData(list);
        // The player receives the ID of every user in this answer.
        AudioPlayerManager.updateWithOnlineUsers(playerIDs);
        return true;
    }

    /**
     * Inherited from LiveShout
     ***************************************************
     */

    @Override
    public void onStreamIsStopped() {
        // The waiting fetch is cancelled first; fetchData then schedules the next one once the
        // answer arrives.
        if (loader !=null)
            scheduler.removeCallbacks(loader);
        fetchData();
    }

    @Override
    public void onRequestStopStream() { }
}
