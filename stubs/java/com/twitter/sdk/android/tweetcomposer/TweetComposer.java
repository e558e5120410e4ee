/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;

public class TweetComposer {
    public static class Builder {
        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /** Starts the intent a composer gets, carrying the text. */
        public void show() {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            context.startActivity(intent);
        }
    }
}
