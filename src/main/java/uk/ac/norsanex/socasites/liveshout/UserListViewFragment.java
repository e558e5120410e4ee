/*
 * Shows a searchable list of users in which each row has a name, an address and a play button that
 * starts or stops that user's stream through AudioPlayerManager. updateWithData hands the adapter
 * a copy of the list, and the list is redrawn at once only while the fragment is resumed. A query
 * change first sets the searching flag and then hides or shows the rows on screen, and getView
 * applies the same case-insensitive name match to rows bound later. Touches and clicks clear the
 * search focus. Player play and stop callbacks are posted to the UI thread and redraw the list, so
 * each play button follows the player's state.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class UserListViewFragment extends Fragment
        implements View.OnClickListener, View.OnTouchListener, SearchView.OnQueryTextListener, AudioPlayerManager.AudioPlayerListener  {
    Activity context;
    ListView listView;
    SearchView searchView;
    ListAdapter adapter;
    /**
     * True only between onResume and onPause; redraws from updateWithData and from the player
     * callbacks are skipped while it is false.
     */
    boolean haveFocus;
    /**
     * True while the query is not empty; getView reads it to decide whether to filter a row.
     */
    boolean searching;

    // Constructor
    UserListViewFragment(Activity context) {
        // Allocations and initializations
        this.context = context;
        // The adapter exists before any view, so updateWithData can store data before onCreateView
        // has run.
        adapter = new ListAdapter(this.context);
        haveFocus = false;
        searching = false;

        // Registers for player events, so playerDidPlay and playerDidStop can redraw the buttons.
        AudioPlayerManager.setAudioPlayerListener(this);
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
        View view = inflater.inflate(R.layout.userlist_layout, container, false);
        // Transparent background
        view.setBackgroundColor(Color.TRANSPARENT);

        setupListView(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupSearchView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        haveFocus = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // searchView is set in onViewCreated; clearing focus here stops the field from holding
        // focus once the fragment is paused.
        searchView.clearFocus();
        haveFocus = false;
    }

    public void removeAllData() {
        // The data is emptied first so that the redraw shows an empty list.
        adapter.clear();
        reloadData();
    }

    public void updateWithData(final ArrayList<UserMapClusterItem> list) {
        // ArrayList.clone is a shallow copy: later changes to the caller's list do not add or
        // remove rows, but the items themselves are shared.
        adapter.data = (ArrayList<UserMapClusterItem>) list.clone();
        if (haveFocus)
            reloadData();
    }

    public void reloadData() {
        // Also while a query is active: getView hides the rows that the query doesn't match.
        adapter.notifyDataSetChanged();
    }

    /**
     * User list view
     ***************************************************
     */

    public void setupListView(View view) {
        // User list
        listView = view.findViewById(R.id.userlist);
        // The adapter is attached here, so rows appear as soon as it holds data.
        listView.setAdapter(adapter);
        listView.setOnTouchListener(this);

        // Clear focus when touching the fragment
        view.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        searchView.clearFocus();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        searchView.clearFocus();
        // Returning false leaves the touch to the ListView, so scrolling and row clicks still work
        // after focus is cleared.
        return false;
    }

    private void showListViewItem(int itemRow) {
        // getChildAt works on the rows currently laid out, counted from the first one shown. It
        // gives null for other rows, and getView filters those when they are bound.
        View item = listView.getChildAt(itemRow - listView.getFirstVisiblePosition());
        if (item != null && item.getVisibility() == View.GONE) {
            // Undoes hideListViewItem, which had shrunk the row to a 1-pixel height.
            item.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, ListView.LayoutParams.WRAP_CONTENT)); // restore height
            item.setVisibility(View.VISIBLE);
        }
    }

    private void hideListViewItem(int itemRow) {
        View item = listView.getChildAt(itemRow - listView.getFirstVisiblePosition());
        if (item != null) {
            // A GONE row is also given a height of 1 so that it takes almost no space in the list.
            item.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 1)); // set dummy minimum height
            item.setVisibility(View.GONE);
        }
    }

    /* Player button of a list item
    ***************************************************
     */

    class PlayerButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The tag is the adapter position, written by getView each time the row is bound.
            int pos = (int) v.getTag();
            UserMapClusterItem item = adapter.getItem(pos);
            // Toggles playback: an unheard user is added and played and the button is lit; a user
            // already heard is stopped and the button is unlit.
            if (!AudioPlayerManager.isListening(item.ID)) {
                AudioPlayerManager.addAndPlay(item.ID, item.url, item.location);
                v.setActivated(true);
            }
            else {
                AudioPlayerManager.stop(item.ID);
                v.setActivated(false);
            }
        }
    }

    /**
     * User list view adapter & item view
     ***************************************************
     */

    public class ListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        /**
         * Replaced as a whole by updateWithData and emptied by clear.
         */
        private List<UserMapClusterItem> data = new ArrayList<>();

        public ListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public UserMapClusterItem getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the id, so ids do not follow a user from one update to the
            // next.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Recycled rows arrive as convertView, so a new row is inflated only when there is
                // none to reuse.
                convertView = inflater.inflate(R.layout.userlist_item, null);
            }
            // Clear focus when touching an item
            convertView.setOnClickListener(new ListItemTouchListener());

            // The item is read again on every bind because a recycled view may still hold another
            // user's text, tag and visibility.
            UserMapClusterItem item = getItem(position);

            // Hides or shows this view as the active query asks, whatever an earlier row left on it.
            boolean hidden = searching && !item.name.toLowerCase().contains(searchView.getQuery().toString().toLowerCase());
            // For example, with the query "an" the name "Dana" ("dana") matches and keeps
            // WRAP_CONTENT, while "Bob" is shrunk to a height of 1 and set to GONE.
            convertView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, hidden ? 1 : ListView.LayoutParams.WRAP_CONTENT));
            convertView.setVisibility(hidden ? View.GONE : View.VISIBLE);

            TextView label = convertView.findViewById(R.id.username);
            TextView subLabel = convertView.findViewById(R.id.location);
            ImageButton ib = convertView.findViewById(R.id.player);

            label.setText(item.name);
            subLabel.setText(item.address);

            // Player button management
            ib.setOnClickListener(new PlayerButtonListener());
            // Set from the player on every bind, so a recycled button never keeps the lit state of
            // the row it showed before.
            ib.setActivated(AudioPlayerManager.isListening(item.ID));
            // Rewritten on every bind so that PlayerButtonListener resolves the user now shown in
            // this row.
            ib.setTag(position);

            return convertView;
        }

        /* Inner class
        ***************************************************
         */

        private class ListItemTouchListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                searchView.clearFocus();
            }
        }

        /* Search management
        ***************************************************
        */

        public void listItemMatching(String matcher) {
            // Walks every data position, but hide and show change only rows that are laid out; the
            // others are filtered by getView when they are bound.
            for (int i = 0 ; i < getCount(); ++i) {
                UserMapClusterItem item = getItem(i);
                String name = item.name.toLowerCase();
                String lowerMatcher = matcher.toLowerCase();
                // An empty matcher shows every row; otherwise a row stays visible only if its
                // lowercased name contains the lowercased matcher.
                if (!lowerMatcher.isEmpty() && !name.contains(lowerMatcher)) {
                    hideListViewItem(i);
                }
                else {
                    showListViewItem(i);
                }
            }
        }

        /* Data update
        ***************************************************
        */

        public void clear() {
            data.clear();
        }

    }

    /**
     * Search management
     ***************************************************
     */

    public void setupSearchView(View view) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Integer division comes first: on a 1080 px wide screen 1080 / 5 = 216, so the field is
        // 648 wide with a 216 left margin, which leaves 216 on the right and centres it.
        LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(metrics.widthPixels / 5 * 3, ViewGroup.LayoutParams.WRAP_CONTENT);
        newParams.setMargins(metrics.widthPixels / 5, 20, 0, 0);

        searchView = view.findViewById(R.id.search);

        searchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchView.setQueryHint(getString(R.string.search_user_query));
        searchView.setOnQueryTextListener(this);
        // Expanded and un-iconified so the text field is shown open; clearFocus afterwards keeps
        // it from taking focus straight away.
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        searchView.setLayoutParams(newParams);
        searchView.clearFocus();

        // Remove background and lines
        int plateId = context.getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlate = searchView.findViewById(plateId);
        // If no view is found for that id, the search field keeps its background.
        if (searchPlate!=null) {
            searchPlate.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // An empty submitted query filters nothing; focus is cleared in either case, and returning
        // false leaves the default submit handling to the SearchView.
        if (!s.isEmpty())
            adapter.listItemMatching(s);
        searchView.clearFocus();
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Set before matching so that getView filters the rows it binds while a query is present.
        searching = !s.isEmpty();
        // With an empty string every row on screen is shown again.
        adapter.listItemMatching(s);
        return false;
    }

    /**
     * Inherited from AudioPlayerManager
     ***************************************************
     */

    @Override
    public void playerDidUpdateNumberOfChannels(int count) {
    }

    @Override
    public void playerDidPlay() {
        // Player callbacks may come on another thread, so the redraw is posted to the UI thread
        // and skipped if the fragment is paused.
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (haveFocus)
                    reloadData();
            }
        });
    }

    @Override
    public void playerDidStop() {
        // A stop needs the same redraw as a play so that the buttons go out.
        playerDidPlay();
    }

    @Override
    public void playerHaveError(int playerID) { }
}
