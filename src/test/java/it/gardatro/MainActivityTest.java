/*
 * Exercises MainActivity end to end under Robolectric. It covers the first-run permission and
 * disclaimer flow with migration of an old folder preference, and clipboard link lookups answered
 * by a local HttpServer. It also covers drawer navigation with its opening counter and ads, the
 * rating prompt, Back handling and the Help dialog. Every test except the first calls Host.ready,
 * so permission and disclaimer are already settled. The server, the hit counter and the last
 * launched activity are instance fields shared between the helpers and the test that uses them.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import it.gardatro.activity.MainActivity;
import it.gardatro.activity.PreferencesActivity;
import it.gardatro.fragments.BrowserFragment;
import it.gardatro.fragments.DownloadManagerFragment;
import it.gardatro.fragments.HomeFragment;
import it.gardatro.fragments.VideoListFragment;
import it.gardatro.fvd.R;

import com.ironsource.mediationsdk.IronSource;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * JUnit creates a new instance for each test, so server, hits and launched start fresh every time.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Permission explanation, disclaimer, folder migration, banner. */
    @Test
    public void launchAsksPermissionThenDisclaimerAndResolvesFolder() {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is mounted, but no permission is granted and show_disclaimer is unset, so launch
        // goes through both prompts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // An old-style "folder" value, a name relative to external storage, which launch should
        // turn into a full "downloadFolder" path.
        prefs.edit().putString("folder", "MyVideos").commit();

        MainActivity activity = Host.launch();

        // The first dialog explains the permission, and its positive button makes the request
        // checked below with request code 1.
        AlertDialog explanation = (AlertDialog) ShadowDialog.getLatestDialog();
        explanation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The permission result is delivered by hand here, after the grant, to continue the flow.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        // The dialog shown after the grant is the disclaimer. Its neutral button accepts it and
        // stores show_disclaimer as false.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertFalse(prefs.getBoolean("show_disclaimer", true));

        // Expected migration: "MyVideos" becomes <external storage>/MyVideos, the old key is set
        // to "converted" and the directory is created.
        String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MyVideos";
        assertEquals(folder, prefs.getString("downloadFolder", null));
        assertEquals("converted", prefs.getString("folder", null));
        assertTrue(new File(folder).isDirectory());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerContainer).getVisibility());
    }

    /**
     * Started by serve and stopped after each test.
     */
    private HttpServer server;
    private final AtomicInteger hits = new AtomicInteger();

    @After
    public void tearDown() {
        // Stays null in tests that serve no pages.
        if (server != null) server.stop(0);
    }

    /** Serves the given pages from 127.0.0.1 and answers their base address. */
    private String serve(String... pathsAndPages) throws Exception {
        // Port 0 makes the system choose a free port, which is read back below to build the base
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Arguments come in pairs, a context path followed by the HTML it answers with, so the
        // count must be even.
        for (int i = 0; i < pathsAndPages.length; i += 2) {
            byte[] page = pathsAndPages[i + 1].getBytes(StandardCharsets.UTF_8);
            server.createContext(pathsAndPages[i], exchange -> {
                // Counts every request, so a test can check that a link was never fetched.
                hits.incrementAndGet();
                exchange.getResponseHeaders().add("Content-Type", "text/html");
                // The length is the byte count of the UTF-8 page, not its character count.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
        }
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sets the text as the app clipboard's primary clip, which a following launch picks up.
     */
    private static ClipboardManager clipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        return clipboard;
    }

    private MainActivity launched;

    /** Launches with the clipboard text and waits for the lookup's dialog. */
    private AlertDialog found(String clip) throws Exception {
        // Taken before the launch, so the wait below ends only on a dialog shown by this launch.
        Dialog before = ShadowDialog.getLatestDialog();
        clipboard(clip);
        launched = Host.launch();
        // The lookup's dialog arrives later through the main looper, so the looper is polled until
        // a new dialog is shown.
        Host.until(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static String clipText() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** A public Facebook video link on the clipboard goes to the downloader. */
    @Test
    public void clipboardFacebookVideoOpensDownloader() throws Exception {
        Host.ready();
        // The served page carries both an HD and an SD source, and the intent is expected to use
        // the HD one.
        String base = serve("/www.facebook.com/watch", "<html><script>var v={hd_src_no_ratelimit:\"http://127.0.0.1/v/fb_hd.mp4\",sd_src_no_ratelimit:\"http://127.0.0.1/v/fb_sd.mp4\"};</script></html>");
        AlertDialog dialog = found(base + "/www.facebook.com/watch");
        assertEquals("Would you like to download the Facebook video from the clipboard?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        Intent download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("it.gardatro.activity.VideoDownloaderBrowserActivity", download.getComponent().getClassName());
        assertEquals("http://127.0.0.1/v/fb_hd.mp4", download.getDataString());
        assertEquals("video/*", download.getType());
        // The clipboard is emptied once the link is taken.
        assertEquals("", clipText());
    }

    /** Other clipboard cases: a private Facebook video, an Instagram video, NO, and text that is no link. */
    @Test
    public void clipboardPrivateFacebookInstagramAndOtherText() throws Exception {
        Host.ready();
        // The private page has no video source, while the Instagram page has a video_url field.
        String base = serve("/www.facebook.com/private", "<html><body>Log in to continue</body></html>",
                "/instagram/p/1", "<html><script>{\"video_url\":\"http://127.0.0.1/v/in.mp4\"}</script></html>");

        AlertDialog dialog = found(base + "/www.facebook.com/private");
        assertEquals("The Facebook video found in the clipboard is PRIVATE, you need to login first.", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        BrowserFragment browser = (BrowserFragment) launched.getSupportFragmentManager().findFragmentById(R.id.container);
        assertEquals(base + "/m.facebook.com/private", shadowOf(browser.mWebView).getLastLoadedUrl());
        assertEquals("", clipText());

        dialog = found(base + "/instagram/p/1");
        assertEquals("Would you like to download the Instagram video from the clipboard?", message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertEquals("http://127.0.0.1/v/in.mp4", shadowOf(launched).getNextStartedActivity().getDataString());

        // Same link again; choosing NO must also empty the clipboard.
        dialog = found(base + "/instagram/p/1");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals("", clipText());

        // The text has no recognized host, so no request may reach the server and no new dialog
        // may appear.
        int before = hits.get();
        Dialog last = ShadowDialog.getLatestDialog();
        clipboard(base + "/www.example.com/video");
        Host.launch();
        // A fixed pause gives any background lookup time to run before the checks.
        Thread.sleep(300);
        Host.idle();
        assertEquals(before, hits.get());
        assertTrue(last == ShadowDialog.getLatestDialog());
    }

    /**
     * Stored count of screen openings, 0 when none has been recorded yet.
     */
    private static int apertures(MainActivity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity).getInt("numAperture", 0);
    }

    private static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Each drawer item opens its screen or link; four apertures bring an interstitial. */
    @Test
    public void drawerOpensEachScreenAndCountsApertures() {
        Host.ready();
        MainActivity activity = Host.launch();
        // Four screen openings follow. After the third, an interstitial is ready; after the fourth
        // it is no longer ready.
        Host.drawer(activity, R.id.nav_video);
        assertTrue(shown(activity) instanceof VideoListFragment);
        Host.drawer(activity, R.id.nav_browser);
        assertTrue(shown(activity) instanceof BrowserFragment);
        // The banner is hidden on the browser and shown again on Home.
        assertEquals(View.GONE, activity.findViewById(R.id.bannerContainer).getVisibility());
        Host.drawer(activity, R.id.nav_download);
        assertTrue(shown(activity) instanceof DownloadManagerFragment);
        assertTrue(IronSource.isInterstitialReady());
        Host.drawer(activity, R.id.nav_home);
        assertTrue(shown(activity) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bannerContainer).getVisibility());
        // The launch itself adds nothing to the count, so four drawer screens give exactly 4.
        assertEquals(4, apertures(activity));
        assertFalse(IronSource.isInterstitialReady());

        Host.drawer(activity, R.id.nav_settings);
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Host.drawer(activity, R.id.nav_ads);
        assertEquals("market://details?id=it.gardatro.fvdPro", shadowOf(activity).getNextStartedActivity().getDataString());
        Host.drawer(activity, R.id.nav_fb);
        assertEquals("https://www.facebook.com/pages/ExamplePage/100000000000001", shadowOf(activity).getNextStartedActivity().getDataString());
        // Settings, the pro listing and the page link start activities without counting as
        // openings.
        assertEquals(4, apertures(activity));
    }

    /** The 9th aperture asks for a rating; Rate opens this package's listing, No closes. */
    @Test
    public void ninthApertureAsksForRating() {
        Host.ready();
        MainActivity activity = Host.launch();
        // Starting at 7, the next opening makes 8 with no prompt, and the one after makes 9 and
        // shows the rating dialog.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("numAperture", 7).commit();
        Host.drawer(activity, R.id.nav_home);
        assertEquals(null, ShadowDialog.getLatestDialog());
        Host.drawer(activity, R.id.nav_home);
        Dialog rate = ShadowDialog.getLatestDialog();
        // Button01 opens this package's market listing and dismisses the dialog.
        rate.findViewById(R.id.Button01).performClick();
        assertEquals("market://details?id=it.gardatro.fvd", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(rate.isShowing());

        // Set to 8 so that the next opening is the 9th again and the prompt returns.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("numAperture", 8).commit();
        Host.drawer(activity, R.id.nav_video);
        rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        // Button02 dismisses the dialog without starting anything.
        rate.findViewById(R.id.Button02).performClick();
        assertFalse(rate.isShowing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** Back closes the drawer, returns Home from other screens, and quits on a second press. */
    @Test
    public void backClosesDrawerReturnsHomeAndQuitsOnSecondPress() {
        Host.ready();
        MainActivity activity = Host.launch();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opened without animation so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        // no frames are drawn here: run the drawer's slide as the next frame would
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's slide, finishing the close that Back began.
        drawer.computeScroll();
        Host.idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        Host.drawer(activity, R.id.nav_video);
        activity.onBackPressed();
        Host.idle();
        assertTrue(shown(activity) instanceof HomeFragment);
        // Opening the video screen and returning Home each count once, giving 2.
        assertEquals(2, apertures(activity));

        activity.onBackPressed();
        // The first Back on Home only shows a warning.
        assertEquals("Press Back again to quit", ShadowToast.getTextOfLatestToast());
        // After 2 seconds the first press no longer counts, so the next press only warns again,
        // and a press right after that one quits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** The Help dialog and its help-video link. */
    @Test
    public void helpShowsDialogWithVideoLink() {
        Host.ready();
        MainActivity activity = Host.launch();
        // Chooses the options menu item as a tap would.
        shadowOf(activity).clickMenuItem(R.id.action_help);
        android.app.AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.help), shadowOf(help).getMessage().toString());
        // The neutral button opens the help video link.
        help.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://youtu.be/makWHjcBDm4", video.getDataString());
    }
}
