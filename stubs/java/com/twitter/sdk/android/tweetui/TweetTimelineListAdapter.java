/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.tweetui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the timeline's tweets, author and text. A tap on a tweet is its action (a like), which needs a session:
 * with no sign-in here it reports an authentication failure through the action callback.
 */
public class TweetTimelineListAdapter extends BaseAdapter {
    private final Context context;
    private final SearchTimeline timeline;
    private final Callback<Tweet> actionCallback;
    private List<Tweet> tweets = new ArrayList<>();

    TweetTimelineListAdapter(Context context, SearchTimeline timeline, Callback<Tweet> actionCallback) {
        this.context = context;
        this.timeline = timeline;
        this.actionCallback = actionCallback;
    }

    public void refresh(final Callback<TimelineResult<Tweet>> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Tweet> found = timeline.search();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            tweets = found;
                            notifyDataSetChanged();
                            callback.success(new Result<>(new TimelineResult<>(found)));
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.failure(new TwitterException(String.valueOf(e.getMessage())));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public int getCount() {
        return tweets.size();
    }

    @Override
    public Tweet getItem(int position) {
        return tweets.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, where the real adapter gives the tweet's id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        Tweet tweet = getItem(position);
        // A plain text row of author and text, not the real kit's tweet view.
        view.setText(tweet.author + "\n" + tweet.text);
        view.setPadding(16, 16, 16, 16);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionCallback != null)
                    actionCallback.failure(new TwitterAuthException("Sign in to act on a tweet"));
            }
        });
        return view;
    }

    public static class Builder {
        private final Context context;
        private SearchTimeline timeline;
        private Callback<Tweet> actionCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTimeline(SearchTimeline timeline) {
            this.timeline = timeline;
            return this;
        }

        /**
         * The style is ignored; the real builder applies it to the tweet views.
         */
        public Builder setViewStyle(int style) {
            return this;
        }

        public Builder setOnActionCallback(Callback<Tweet> actionCallback) {
            this.actionCallback = actionCallback;
            return this;
        }

        public TweetTimelineListAdapter build() {
            return new TweetTimelineListAdapter(context, timeline, actionCallback);
        }
    }
}
