/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.tweetui;

import java.util.List;

public class TimelineResult<T> {
    public final List<T> items;

    public TimelineResult(List<T> items) {
        this.items = items;
    }
}
