/*
 * Drives the settings screen end to end. It opens the screen from the home screen's navigation
 * drawer, edits the download-folder preference through its dialog, then checks that a fresh home
 * screen and a downloader screen opened on a video link both show the chosen folder. The stored
 * preference is the only link between these screens, so both are built only after the dialog's
 * positive button has been clicked.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.widget.TextView;

import it.gardatro.activity.MainActivity;
import it.gardatro.activity.PreferencesActivity;
import it.gardatro.activity.VideoDownloaderBrowserActivity;
import it.gardatro.fvd.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The settings screen sets the download folder that the other screens read. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    /**
     * EditTextPreference and getListView belong to the deprecated android.preference framework
     * API, hence the suppression.
     */
    @SuppressWarnings("deprecation")
    @Test
    public void settingsEditTheDownloadFolder() {
        Host.ready();
        MainActivity main = Host.launch();
        Host.drawer(main, R.id.nav_settings);
        // The drawer item only starts an intent under Robolectric, so that captured intent is used
        // to build the settings activity itself.
        Intent started = shadowOf(main).getNextStartedActivity();
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class, started).setup().get();
        Host.idle();

        EditTextPreference folder = (EditTextPreference) settings.findPreference("downloadFolder");
        // Clicking row 0 opens the edit dialog of downloadFolder, which must therefore be the
        // first entry in the preference list.
        shadowOf(settings.getListView()).performItemClick(0);
        Host.idle();
        // Before any edit, the dialog must show the default: the Xvideo folder under the external
        // storage root.
        String current = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo";
        assertEquals(current, folder.getEditText().getText().toString());
        String chosen = new File(Environment.getExternalStorageDirectory(), "Movies").getAbsolutePath();
        folder.getEditText().setText(chosen);
        ((AlertDialog) folder.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();

        // Launched after the save so that it reads the stored value rather than the default.
        MainActivity home = Host.launch();
        assertEquals(chosen, ((TextView) home.findViewById(R.id.folder)).getText().toString());
        Intent link = new Intent(Intent.ACTION_VIEW).setDataAndType(android.net.Uri.parse("https://video.example.com/clip.mp4"), "video/*");
        VideoDownloaderBrowserActivity downloader = Robolectric.buildActivity(VideoDownloaderBrowserActivity.class, link).setup().get();
        assertEquals(chosen, ((TextView) downloader.findViewById(R.id.textSaveFolder)).getText().toString());
    }
}
