/*
 * Tests the downloader screen, opened either by a VIEW intent with a video link or by a SEND
 * intent with text. It checks the save folder and suggested file name shown, and the disclaimer
 * dialog whose remind checkbox is stored as disclaimerDownload. It also checks the overwrite
 * confirmation, the delay before a request is queued when the disclaimer is off, file links that
 * end with a copy in the folder instead of a DownloadManager request, and the empty-text case.
 * Requests are read back from Robolectric's shadow DownloadManager.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.gardatro.activity.VideoDownloaderBrowserActivity;
import it.gardatro.fvd.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The downloader screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderBrowserActivityTest {
    /**
     * Default download folder the screen is expected to show and write into; the tests put
     * existing files here to provoke collisions.
     */
    private File folder;

    @Before
    public void setUp() {
        // Host.ready runs first in every test here, before the folder is made and any activity is
        // built.
        Host.ready();
        folder = new File(Environment.getExternalStorageDirectory(), "Xvideo");
        // mkdirs simply returns false if the folder already exists, so running it before every
        // test cannot fail.
        folder.mkdirs();
    }

    private static VideoDownloaderBrowserActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and a visible state; Host.idle
        // is then called before the caller inspects any view.
        VideoDownloaderBrowserActivity activity = Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    private static VideoDownloaderBrowserActivity view(String link) {
        return open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(link), "video/*"));
    }

    private static String name(VideoDownloaderBrowserActivity activity) {
        return ((EditText) activity.findViewById(R.id.editFileName)).getText().toString();
    }

    private static ShadowDownloadManager downloads() {
        // The shadow records each enqueued Request, so tests can count and inspect them without
        // any real download.
        return shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /**
     * The index counts requests in enqueue order from 0; the destination is the file: URI set on
     * that request.
     */
    private static Uri destination(int index) {
        DownloadManager.Request request = downloads().getRequest(index);
        return shadowOf(request).getDestination();
    }

    @Test
    public void downloadWithDisclaimerGoesToDownloadManager() {
        VideoDownloaderBrowserActivity activity = view("http://video.example.com/v/clip.mp4");
        assertEquals(folder.getAbsolutePath(), ((TextView) activity.findViewById(R.id.textSaveFolder)).getText().toString());
        // The suggested name is the link's last path segment, "clip.mp4".
        assertEquals("clip.mp4", name(activity));

        activity.findViewById(R.id.startBtn).performClick();
        // With disclaimerDownload at its default of true, the start button first shows this custom
        // disclaimer dialog rather than downloading.
        Dialog disclaimer = ShadowDialog.getLatestDialog();
        ((CheckBox) disclaimer.findViewById(R.id.checkRemind)).setChecked(true);
        disclaimer.findViewById(R.id.Button01).performClick();
        Host.idle();

        // The read uses true as its default, so the check only passes if ticking checkRemind and
        // pressing Button01 actually stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disclaimerDownload", true));
        assertEquals(1, downloads().getRequestCount());
        assertEquals("file://" + folder.getAbsolutePath() + "/clip.mp4", destination(0).toString());
        // Once the request is enqueued, the screen finishes itself and reports the start with a
        // toast.
        assertTrue(activity.isFinishing());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editedNameOverwritesAfterConfirmation() throws Exception {
        // The existing mine.mp4 makes the edited name collide. The typed "mine" gets ".mp4" added,
        // so start asks for confirmation in an AlertDialog.
        new File(folder, "mine.mp4").createNewFile();
        VideoDownloaderBrowserActivity activity = view("http://video.example.com/v/clip.mp4");
        ((EditText) activity.findViewById(R.id.editFileName)).setText("mine");
        activity.findViewById(R.id.startBtn).performClick();
        // Confirming keeps the colliding name, so the request still targets mine.mp4.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("file://" + folder.getAbsolutePath() + "/mine.mp4", destination(0).toString());
    }

    @Test
    public void freePackageCountsDownWhenDisclaimerIsOff() {
        // commit writes synchronously, so the activity built next already reads false and skips
        // the disclaimer.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("disclaimerDownload", false).commit();
        VideoDownloaderBrowserActivity activity = view("http://video.example.com/v/clip.mp4");
        activity.findViewById(R.id.startBtn).performClick();
        // No request exists after 3 s, but one exists after 4.5 s in total, so the delay before
        // queuing must fall between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, downloads().getRequestCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void linkRefusedByDownloadManagerIsDownloadedInApp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("disclaimerDownload", false).commit();
        // The source sits outside the save folder. Its 5000 bytes end in a nonzero byte, so a
        // truncated copy cannot compare equal.
        File source = File.createTempFile("source", ".mp4");
        byte[] bytes = new byte[5000];
        bytes[4999] = 7;
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(bytes);
        }
        VideoDownloaderBrowserActivity activity = view(Uri.fromFile(source).toString());
        activity.findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The copy keeps the source file's own name inside the save folder.
        File saved = new File(folder, source.getName());
        // The copy is awaited through Host.until with a condition on the latest toast, rather than
        // with a fixed wait.
        Host.until(() -> ShadowToast.getTextOfLatestToast().toString().startsWith("Download completed"));
        assertEquals(0, downloads().getRequestCount());
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(saved.toPath())));
        assertEquals("Download completed: " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());

        // a source that can't be read: the toast tells of the problem, not of a saved file
        view(Uri.fromFile(new File(source.getParent(), "missing.mp4")).toString()).findViewById(R.id.startBtn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // For a missing source, the toast must turn into the downloadProblem string instead of a
        // completion message naming a file.
        Host.until(() -> ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.downloadProblem)));
    }

    @Test
    public void emptySharedTextShowsNoVideoLinkBoxThatFinishes() {
        // A SEND intent whose text is empty carries no link at all.
        VideoDownloaderBrowserActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, ""));
        android.app.AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.noVideoLink), shadowOf(box).getMessage().toString());
        // Only this one dialog may appear; no disclaimer or other box is stacked with it.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size());
        // The box's neutral button is what closes the screen, checked by isFinishing below.
        box.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Host.idle();
        assertTrue(activity.isFinishing());
    }

    /** The naming rules: extension from the link, long names, normalisation. */
    @Test
    public void fileNamesFromLinks() throws Exception {
        // Only a and b are created here, and the long-name case below expects File_2.mp4; the
        // number it asserts rests on these two files being present.
        new File(folder, "a").createNewFile();
        new File(folder, "b").createNewFile();
        // The name is the last segment "download", and ".mp4" is taken from earlier in the link,
        // giving "download.mp4".
        assertEquals("download.mp4", name(view("http://video.example.com/video.mp4/download")));
        // A 40-character base name is not used; the expected name is a generated File_ name
        // instead.
        assertEquals("File_2.mp4", name(view("http://video.example.com/v/" + "x".repeat(40) + ".mp4")));
        // "%" and "!" are dropped without decoding the escape, so "my%20clip!.mp4" becomes
        // "my20clip.mp4".
        assertEquals("my20clip.mp4", name(open(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://video.example.com/v/my%20clip!.mp4"))));
    }
}
