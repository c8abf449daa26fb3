/*
 * Shows an in-app web browser with JavaScript enabled and opens the start URL from the fragment
 * arguments. Its WebViewClient checks each URL the page navigates to with Utils.getMimeType. A URL
 * whose type contains "video" is not loaded; it goes to VideoDownloaderBrowserActivity as an
 * ACTION_VIEW intent instead. The WebView is kept in a public field so that code outside the
 * fragment, such as the tests, can reach the loaded page.
 */
package it.gardatro.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import it.gardatro.activity.VideoDownloaderBrowserActivity;
import it.gardatro.fvd.R;
import it.gardatro.utils.Utils;

public class BrowserFragment extends Fragment {
    /**
     * Assigned only in onCreateView, so it is null until the fragment's view has been created.
     */
    public WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_browser, container, false);

        mWebView = v.findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A link to a video goes to the downloader instead of the page.
                String mime = Utils.getMimeType(url);
                if (mime != null && mime.contains("video")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    intent.setClass(getActivity(), VideoDownloaderBrowserActivity.class);
                    startActivity(intent);
                    // Returning true tells the WebView that the URL was handled, so it loads
                    // nothing. Returning false below lets it load the page itself.
                    return true;
                }
                return false;
            }
        });

        // The private Facebook video link comes under "message"; otherwise the mobile site opens.
        String url = "https://m.facebook.com";
        if (getArguments() != null && getArguments().getString("message") != null) {
            url = getArguments().getString("message");
        }
        mWebView.loadUrl(url);
        return v;
    }
}
