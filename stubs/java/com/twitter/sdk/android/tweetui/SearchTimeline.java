/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.tweetui;

import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.models.Tweet;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Asks the search service on this machine (Twitter.initialize's setting) for the tweets matching the query. */
public class SearchTimeline {
    public enum ResultType { RECENT, POPULAR, MIXED }

    final String query;
    final ResultType resultType;
    final int maxItemsPerRequest;

    SearchTimeline(String query, ResultType resultType, int maxItemsPerRequest) {
        this.query = query;
        this.resultType = resultType;
        this.maxItemsPerRequest = maxItemsPerRequest;
    }

    /** Newest first, at most maxItemsPerRequest; blocks, so it runs off the UI thread. */
    List<Tweet> search() throws Exception {
        String url = String.format("%s?q=%s&result_type=%s&count=%d", Twitter.getSearchServiceUrl(),
                URLEncoder.encode(query, "UTF-8"), resultType.name().toLowerCase(), maxItemsPerRequest);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            JSONArray statuses = new JSONObject(readAll(in)).getJSONArray("statuses");
            List<Tweet> tweets = new ArrayList<>();
            for (int i = 0; i < statuses.length() && i < maxItemsPerRequest; i++) {
                JSONObject status = statuses.getJSONObject(i);
                // Each status's user is read as a plain string, whereas Twitter's search API gives
                // a user object.
                tweets.add(new Tweet(status.getString("user"), status.getString("text")));
            }
            return tweets;
        } finally {
            connection.disconnect();
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    public static class Builder {
        private String query;
        private ResultType resultType = ResultType.MIXED;
        private int maxItemsPerRequest = 30;

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder resultType(ResultType resultType) {
            this.resultType = resultType;
            return this;
        }

        public Builder maxItemsPerRequest(Integer maxItemsPerRequest) {
            this.maxItemsPerRequest = maxItemsPerRequest;
            return this;
        }

        public SearchTimeline build() {
            return new SearchTimeline(query, resultType, maxItemsPerRequest);
        }
    }
}
