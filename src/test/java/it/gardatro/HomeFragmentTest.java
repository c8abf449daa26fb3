/*
 * Launches the app with permission granted and the disclaimer already accepted, then checks Home.
 * It reads the internal space line computed from a registered StatFs, the default download folder
 * and the external space line. It then taps the three buttons that start the features video, the
 * settings screen and the browser.
 */
package it.gardatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import it.gardatro.activity.MainActivity;
import it.gardatro.activity.PreferencesActivity;
import it.gardatro.fragments.BrowserFragment;
import it.gardatro.fvd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The Home screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void homeShowsFolderSpaceAndOpensBrowserSettingsAndFeatures() {
        Host.ready();
        // 10 GiB data partition in 4096-byte blocks, a quarter of it free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2621440, 655360, 655360);
        MainActivity activity = Host.launch();

        // 655360 free blocks × 4096 bytes = 2.5 GiB, and 655360 of 2621440 blocks is 25%.
        assertEquals("2.5 Gb  (25%)", text(activity, R.id.internalSpace));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo", text(activity, R.id.folder));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.externalSpace).getVisibility());
        // The external line depends on the host's storage, so the test accepts either a size with
        // a percentage or the no-card text. The first argument prints the actual text if the match
        // fails.
        assertTrue(text(activity, R.id.externalSpace), text(activity, R.id.externalSpace).matches("\\d+\\.\\d+ Gb \\(\\d+%\\)|No SD Card available"));

        activity.findViewById(R.id.fbNew).performClick();
        Intent features = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, features.getAction());
        assertEquals("https://youtu.be/3G2CHDx2g3Y", features.getDataString());

        activity.findViewById(R.id.fab_settings).performClick();
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.fab_browser).performClick();
        // The fragment switch is committed through the main looper, so the looper is idled before
        // the fragment is looked up by its "BROWSER" tag.
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("BROWSER") instanceof BrowserFragment);
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
