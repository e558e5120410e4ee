/*
 * Shows a web page for the current stream and app version in a WebView, with a spinner until the
 * page finishes loading. The version name is read once in onCreate and the WebView is set up in
 * onViewCreated. Each onResume reloads baseUrl()/info/<version>, so the page follows whatever
 * stream ID is current at that moment. Links whose query has page=info stay in the WebView; any
 * other link is handed to another app.
 */
package uk.ac.norsanex.socasites.liveshout;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class InfoViewFragment extends Fragment {

    private ProgressBar progress = null;
    private WebView webView = null;
    private String version = "unknown";

    /**
     * The context argument is not kept.
     */
    InfoViewFragment(Context context) {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the package lookup fails, version keeps the value "unknown" and the page URL uses
        // that value.
        try {
            PackageInfo pkgInfo = getActivity()
                    .getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);

            version = pkgInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.info_layout, container, false);
        view.setBackgroundColor(Color.TRANSPARENT);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView = view.findViewById(R.id.infoView);
        progress = view.findViewById(R.id.progressBar);

        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebViewClient(new WebClient());
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private class WebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);

            // Only links carrying page=info stay in the WebView. Everything else, including links
            // with no query and mailto: or tel: links (which have none), goes to whichever app
            // handles ACTION_VIEW.
            if (!uri.isHierarchical() || uri.getQueryParameter("page") == null || uri.getQueryParameter("page").equals("info") == false) {
                // Returning true tells the WebView not to load this link itself.
                Intent intent = new Intent (Intent.ACTION_VIEW , uri);
                startActivity(intent);
                return true;
            }

            view.loadUrl(url);
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Hides the spinner that onResume showed. This runs for every finished page, including
            // info links the user followed.
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // webView is null until onViewCreated has run. Reloading on every resume picks up a
        // changed stream ID through baseUrl().
        if (webView != null) {
            String url = String.format("%s/info/%s", LiveShout.baseUrl(), version);
            webView.onResume();
            webView.loadUrl(url);
            progress.setVisibility(View.VISIBLE);
        }
    }
}
