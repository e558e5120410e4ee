/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.core.identity;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterSession;

/** Twitter's sign-in cannot be had here: a click reports an authentication failure through the callback. */
public class TwitterLoginButton extends Button implements View.OnClickListener {
    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Twitter");
        setOnClickListener(this);
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        if (callback != null)
            callback.failure(new TwitterAuthException("Twitter sign-in is not available"));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
