/* Stand-in for the Twitter kit (not served here; its service and sign-in cannot be had): only what the app calls. */
package com.twitter.sdk.android.core;

import android.content.Context;

public class Twitter {
    private static String searchServiceUrl;

    /** Reads the search service's address from the setting tw__search_service_url. */
    public static void initialize(Context context) {
        int id = context.getResources().getIdentifier("tw__search_service_url", "string", context.getPackageName());
        searchServiceUrl = context.getString(id);
    }

    public static String getSearchServiceUrl() {
        return searchServiceUrl;
    }
}
