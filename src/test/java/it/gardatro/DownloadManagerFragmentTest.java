/*
 * Checks the downloads screen against HostDownloadManager, whose rows the test rewrites while the
 * screen polls them. Two running downloads are set before launch. The test waits, via Host.until,
 * for the size text, then for progress 75 after the first download's bytes change, then for
 * "completed" once it succeeds. Reopening the screen should list only the second download, whose
 * failure and cancellation are checked next. It ends by checking that the removal reached the
 * manager, that the row was hidden and that every cursor handed out was closed.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.gardatro.activity.MainActivity;
import it.gardatro.fvd.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedSystemClock;

/** The downloads list polls each running download until it ends, and cancels one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostDownloadManager.class, DownloadManagerFragmentTest.HostClock.class})
public class DownloadManagerFragmentTest {

    /** A phone's SystemClock.sleep blocks the thread that calls it; Robolectric's returns at once. */
    @Implements(SystemClock.class)
    public static class HostClock extends ShadowPausedSystemClock {
        /**
         * Sleeping for real lets the background poller pace itself against the test's waits. The
         * shadow call afterwards advances Robolectric's clock by the same amount.
         */
        @Implementation
        protected static void sleep(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so it is set again for the
                // caller to see.
                Thread.currentThread().interrupt();
            }
            ShadowPausedSystemClock.sleep(millis);
        }
    }

    @Test
    public void downloadsListPollsProgressShowsEndsAndCancels() throws Exception {
        Host.ready();
        HostDownloadManager.set(1, "first.mp4", DownloadManager.STATUS_RUNNING, 512, 2048);
        HostDownloadManager.set(2, "second.mp4", DownloadManager.STATUS_RUNNING, 100, 900);
        MainActivity activity = Host.launch();
        Host.drawer(activity, R.id.nav_download);
        ListView list = activity.findViewById(R.id.id_list_download);

        // 512 of 2048 bytes must appear as "512 B/2 KB" on the first row.
        Host.until(() -> "downloading".equals(text(list, 0, R.id.id_text_status)) && "512 B/2 KB".equals(text(list, 0, R.id.id_text_size)));
        assertEquals("first.mp4", text(list, 0, R.id.id_text_filename));
        assertEquals("second.mp4", text(list, 1, R.id.id_text_filename));
        HostDownloadManager.set(1, "first.mp4", DownloadManager.STATUS_RUNNING, 1536, 2048);
        // 1536 of 2048 bytes is 75%, so a later poll must move the bar to 75.
        Host.until(() -> ((ProgressBar) list.getChildAt(0).findViewById(R.id.progress)).getProgress() == 75);
        HostDownloadManager.set(1, "first.mp4", DownloadManager.STATUS_SUCCESSFUL, 2048, 2048);
        Host.until(() -> "completed".equals(text(list, 0, R.id.id_text_status)));

        // back after the first one finished: the remaining one shows its own progress
        Host.drawer(activity, R.id.nav_home);
        Host.drawer(activity, R.id.nav_download);
        ListView again = activity.findViewById(R.id.id_list_download);
        // After reopening, the first download is no longer listed, so the second one shows on row
        // 0.
        Host.until(() -> "100 B/900 B".equals(text(again, 0, R.id.id_text_size)));
        assertEquals("second.mp4", text(again, 0, R.id.id_text_filename));
        HostDownloadManager.set(2, "second.mp4", DownloadManager.STATUS_FAILED, 100, 900);
        Host.until(() -> "failed".equals(text(again, 0, R.id.id_text_status)));

        again.getChildAt(0).findViewById(R.id.btnCancel).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the dialog removes exactly id 2 from the manager.
        assertEquals(Arrays.asList(2L), HostDownloadManager.removed);
        assertEquals(View.GONE, again.getChildAt(0).findViewById(R.id.layout).getVisibility());
        // every poll and every listing closed its cursor
        Host.until(() -> HostDownloadManager.cursors.stream().allMatch(Cursor::isClosed));
    }

    private static String text(ListView list, int row, int id) {
        View child = list.getChildAt(row);
        return child == null ? null : ((TextView) child.findViewById(id)).getText().toString();
    }
}
