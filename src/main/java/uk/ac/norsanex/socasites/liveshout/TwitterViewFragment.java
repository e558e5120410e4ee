/*
 * Shows a list of recent tweets tagged with the app's name in lower case, along with
 * pull-to-refresh, a compose button and a login button. The constructor initializes the Twitter
 * SDK and builds the search timeline and its adapter before any view exists. onCreateView wires
 * the list, swipe layout and buttons, and each resume reloads the timeline. Scrolling enables the
 * swipe gesture only while the list's first row sits fully at the top. A tweet action that fails
 * with an authentication error triggers the login button.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;
import com.twitter.sdk.android.tweetui.SearchTimeline;
import com.twitter.sdk.android.tweetui.TimelineResult;
import com.twitter.sdk.android.tweetui.TweetTimelineListAdapter;

public class TwitterViewFragment extends Fragment
        implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener,
        View.OnClickListener {

    Context context;

    View noTweetView;
    TwitterLoginButton login;
    TweetTimelineListAdapter timelineAdapter;
    SwipeRefreshLayout swipeLayout;
    ListView tweetList;

    /**
     * Whether the swipe gesture is allowed; recomputed on every scroll event.
     */
    boolean enableRefresh = false;

    /**
     * The query is '#' plus the lower-cased app name, so a name like Example searches for
     * #example; each request returns at most 25 recent results.
     */
    TwitterViewFragment(Context con) {
        context = con;

        Twitter.initialize(context);

        String searchQuery = "#" + context.getString(R.string.app_name).toLowerCase();

        SearchTimeline searchTimeline = new SearchTimeline.Builder()
                .query(searchQuery)
                .resultType(SearchTimeline.ResultType.RECENT)
                .maxItemsPerRequest(25)
                .build();

        timelineAdapter = new TweetTimelineListAdapter.Builder(context)
                .setTimeline(searchTimeline)
                .setViewStyle(R.style.tw__TweetLightWithActionsStyle)
                .setOnActionCallback(tweetActionCallback)
                .build();

        Log.i("LIVESHOUT", "search for timeline: " + searchQuery);
    }

    /**
     * On an authentication failure during a tweet action, clicks the login button to start
     * sign-in; this needs login, which onCreateView sets.
     */
    Callback<Tweet> tweetActionCallback = new Callback<Tweet>() {
        @Override
        public void success(Result<Tweet> result) { /* do nothing */ }

        @Override
        public void failure(TwitterException exception) {
            if(exception instanceof TwitterAuthException)
                login.performClick();
        }
    };

    /**
     * Login errors appear as a short toast; a successful session needs no handling here.
     */
    Callback<TwitterSession> twitterSessionCallback = new Callback<TwitterSession>() {
        @Override
        public void success(Result<TwitterSession> result) { /* do nothing */ }

        @Override
        public void failure(TwitterException exception) {
            Toast.makeText(context, exception.getMessage(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.twitter_layout, container, false);

        view.setBackgroundColor(Color.TRANSPARENT);

        noTweetView = view.findViewById(R.id.noTweetView);

        swipeLayout = view.findViewById(R.id.twitter_layout);
        tweetList = view.findViewById(R.id.tweetList);
        tweetList.setEmptyView(noTweetView);
        tweetList.setAdapter(timelineAdapter);
        tweetList.setOnScrollListener(this);

        // The empty view starts invisible until a refresh reports how many items there are.
        noTweetView.setVisibility(View.INVISIBLE);
        swipeLayout.setOnRefreshListener(this);

        ImageButton button = view.findViewById(R.id.compose_tweet);
        button.setOnClickListener(this);

        login = view.findViewById(R.id.twitter_login);
        login.setCallback(twitterSessionCallback);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        onRefresh();
    }

    /**
     * Passes activity results on to the login button so it can finish sign-in.
     */
    @Override
    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        super.onActivityResult(aRequestCode, aResultCode, aIntent);
        login.onActivityResult(aRequestCode, aResultCode, aIntent);
    }

    /**
     * Opens a tweet composer prefilled with '#' and the app name as written, not lower-cased as in
     * the search.
     */
    @Override
    public void onClick(View v) {
        new TweetComposer.Builder(context)
                .text("#" + context.getString(R.string.app_name))
                .show();
    }

    /**
     * Shows the spinner and reloads the timeline. Both outcomes hide the spinner, and on success
     * noTweetView is shown only for an empty result.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);

        timelineAdapter.refresh(new Callback<TimelineResult<Tweet>>() {
            @Override
            public void success(Result<TimelineResult<Tweet>> result) {
                noTweetView.setVisibility((result.data.items.size() == 0)? View.VISIBLE: View.GONE);
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void failure(TwitterException exception) {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) { /* do nothing */ }

    /**
     * Refresh is allowed only when the first visible row is position 0 and its top is not scrolled
     * above the list; an empty list disables it. For example, first position 0 with a top of -12
     * disables it.
     */
    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if(tweetList != null && tweetList.getChildCount() > 0)
        {
            boolean firstItemVisible = tweetList.getFirstVisiblePosition() == 0;
            boolean topOfFirstItemVisible = tweetList.getChildAt(0).getTop() >= 0;
            enableRefresh = firstItemVisible && topOfFirstItemVisible;
        }
        else
            enableRefresh = false;

        swipeLayout.setEnabled(enableRefresh);
    }
}
