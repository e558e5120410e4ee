/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.core;

public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
