/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.core;

public class TwitterSession {
}
