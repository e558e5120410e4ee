/*
 * Checks the Info tab's WebView and the Twitter tab's list against the web service on port 18089.
 * Links within the service's own pages stay in the WebView, while other hosts and schemes leave as
 * ACTION_VIEW intents. The Twitter list is filled from the service's tweets, composing sends
 * ACTION_SEND, and an empty tweet set shows the empty view.
 */
package uk.ac.norsanex.socasites.liveshout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Info and Twitter tabs. */
public class InfoAndTwitterTest extends AppTestCase {

    @Test
    public void infoLoadsTheVersionPageAndSendsOtherLinksOut() {
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        openTab(2);
        WebView page = activity.findViewById(R.id.infoView);
        // The Info tab opens the service's info page for the app's version.
        assertEquals("http://localhost:18089/liveshout/1/info/1.0", shadowOf(page).getLastLoadedUrl());

        WebViewClient client = shadowOf(page).getWebViewClient();
        // A false return means the WebView loads the page itself, which the next assertion
        // confirms through the last loaded URL.
        assertFalse(client.shouldOverrideUrlLoading(page, "http://localhost:18089/liveshout/1/info/1.0?page=info&section=help"));
        assertEquals("http://localhost:18089/liveshout/1/info/1.0?page=info&section=help", shadowOf(page).getLastLoadedUrl());
        // A true return means the app handled the link by starting an activity, which is read back
        // from Robolectric's queue of started activities.
        assertTrue(client.shouldOverrideUrlLoading(page, "https://icecast.org/"));
        Intent out = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://icecast.org/", out.getDataString());
        assertTrue(client.shouldOverrideUrlLoading(page, "mailto:help@example.org"));
        assertEquals("mailto:help@example.org", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void twitterListsTheHashtagsTweetsAndComposes() {
        storeLogin("bob", "bob-secret");
        grantPermissions();
        launch();
        openTab(4);
        ListView tweets = activity.findViewById(R.id.tweetList);
        // The list loads asynchronously, so its count is polled until the two tweets in the
        // service data are there.
        waitFor(() -> tweets.getAdapter().getCount() == 2, "the tweets");
        // Each row shows the author's name, a newline, then the tweet's text.
        assertEquals("Alice\nListening to Bob by the gardens #liveshout", ((TextView) tweets.getAdapter().getView(0, null, tweets)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.noTweetView).getVisibility());

        // The compose button starts a share intent that carries the hashtag as its text.
        tap(activity.findViewById(R.id.compose_tweet));
        Intent composer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, composer.getAction());
        assertEquals("#liveSHOUT", composer.getStringExtra(Intent.EXTRA_TEXT));

        // A tweet's action needs a session: the login button is asked, and sign-in can't be had here.
        tweets.getAdapter().getView(0, null, tweets).performClick();
        assertEquals("Twitter sign-in is not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void twitterShowsTheEmptyViewWithoutTweets() throws Exception {
        // The tweets are swapped for an empty array on the running service and put back in
        // finally, whatever the test's outcome.
        JSONArray saved = service.data().getJSONArray("tweets");
        service.data().put("tweets", new JSONArray());
        try {
            grantPermissions();
            launch();
            openTab(4);
            waitFor(() -> activity.findViewById(R.id.noTweetView).getVisibility() == View.VISIBLE, "the empty view");
        } finally {
            service.data().put("tweets", saved);
        }
    }
}
