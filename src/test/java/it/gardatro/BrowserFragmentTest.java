/*
 * Drives the browser screen through MainActivity under Robolectric. It opens the browser from the
 * drawer and checks the start page. It checks that the WebViewClient sends a video URL to the
 * downloader with the expected intent but lets an ordinary page URL load. It then presses Back
 * twice: the first press should step the WebView's history back while the browser stays shown, and
 * the second, with no history left, should return to Home.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import it.gardatro.activity.MainActivity;
import it.gardatro.activity.VideoDownloaderBrowserActivity;
import it.gardatro.fragments.BrowserFragment;
import it.gardatro.fragments.HomeFragment;
import it.gardatro.fvd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The in-app browser, and Back inside it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    @Test
    public void browserLoadsStartPageSendsVideosToDownloaderAndWalksBack() {
        Host.ready();
        MainActivity activity = Host.launch();
        Host.drawer(activity, R.id.nav_browser);
        WebView webView = browser(activity).mWebView;
        assertEquals("https://m.facebook.com", shadowOf(webView).getLastLoadedUrl());

        // The client is called directly because the shadow WebView performs no real navigation.
        // True means the load was intercepted and an activity was started.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://video.example.com/v/clip.mp4"));
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoDownloaderBrowserActivity.class.getName(), download.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://video.example.com/v/clip.mp4", download.getDataString());
        assertEquals("video/*", download.getType());
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://m.facebook.com/watch/"));

        // two pages visited (the shadow keeps no history of its own)
        shadowOf(webView).pushEntryToHistory("https://m.facebook.com");
        shadowOf(webView).pushEntryToHistory("https://m.facebook.com/watch/");
        activity.onBackPressed();
        Host.idle();
        // After one Back the WebView sits on the first history entry, and the browser is still the
        // fragment in the container.
        assertEquals("https://m.facebook.com", webView.getOriginalUrl());
        assertTrue(browser(activity) instanceof BrowserFragment);
        activity.onBackPressed();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
    }

    /**
     * Assumes the container currently holds a BrowserFragment; the cast fails otherwise.
     */
    private static BrowserFragment browser(MainActivity activity) {
        return (BrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
