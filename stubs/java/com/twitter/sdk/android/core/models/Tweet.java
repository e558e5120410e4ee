/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.core.models;

public class Tweet {
    public final String author;
    public final String text;

    public Tweet(String author, String text) {
        this.author = author;
        this.text = text;
    }
}
