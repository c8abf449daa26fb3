/*
 * Runs one scenario over the list of videos in the download folder. It fills the Xvideo folder
 * with a 1536-byte clip, given a registered 65000 ms duration, plus an empty file, then opens the
 * list from the drawer and finds the clip's row. Through the row's detail dialog it then plays,
 * shares and deletes the clip, clicking the row card again before each action to reopen the
 * dialog. Play and share must carry the same content: URI; deletion must remove the file and its
 * row and broadcast a media scan for it.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import it.gardatro.activity.MainActivity;
import it.gardatro.fvd.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The videos of the download folder. */
@RunWith(RobolectricTestRunner.class)
public class VideoListFragmentTest {

    @Test
    public void videosListDetailPlayShareAndDelete() throws Exception {
        Host.ready();
        File folder = new File(Environment.getExternalStorageDirectory(), "Xvideo");
        folder.mkdirs();
        File clip = new File(folder, "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[1536]);
        }
        new File(folder, "other.mp4").createNewFile();
        // Robolectric's retriever returns only registered metadata; 65000 ms is 65 s, i.e. 1 min 5
        // s, shown below as "01:05".
        ShadowMediaMetadataRetriever.addMetadata(clip.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        MainActivity activity = Host.launch();
        Host.drawer(activity, R.id.nav_video);
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Without a measure and layout pass the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder row = null;
        // The row order is not assumed, so both holders are searched for the one whose label is
        // clip.mp4.
        for (int i = 0; i < 2; i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (text(holder.itemView, R.id.listview_path).equals("clip.mp4")) row = holder;
        }
        // 1536 bytes / 1024 = 1.5, shown as "1.5 KB"; the empty other.mp4 is not checked.
        assertEquals("1.5 KB", text(row.itemView, R.id.listview_size));

        row.itemView.findViewById(R.id.card_view).performClick();
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("clip.mp4", text(detail.getWindow().getDecorView(), R.id.textName));
        assertEquals("1.5 KB", text(detail.getWindow().getDecorView(), R.id.textSize));
        assertEquals("01:05", text(detail.getWindow().getDecorView(), R.id.textDuration));

        detail.findViewById(R.id.fab_play).performClick();
        // getNextStartedActivity removes the intent it returns, so the share check below reads the
        // next one started.
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("content", play.getData().getScheme());
        // The video is handed out as a content: URI under the app's provider authority, not as a
        // file: path.
        assertEquals("it.gardatro.fvd.provider", play.getData().getAuthority());
        assertEquals("video/*", play.getType());

        row.itemView.findViewById(R.id.card_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fab_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the real SEND intent in EXTRA_INTENT.
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("video/*", sent.getType());
        // Share streams the same URI that play opened, so both actions point at the same file.
        assertEquals(play.getData(), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        row.itemView.findViewById(R.id.card_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fab_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Host.idle is called after confirming the deletion, before the file and list are checked.
        Host.idle();
        assertFalse(clip.exists());
        // The adapter count drops from 2 to 1, so the list updates without being reopened.
        assertEquals(1, list.getAdapter().getItemCount());
        // The scan is expected to be the first broadcast the application recorded during this
        // test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(scan.getDataString().endsWith("clip.mp4"));
    }

    /**
     * Reads a TextView's text by id inside any view tree: a list row or a dialog's decor view.
     */
    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
