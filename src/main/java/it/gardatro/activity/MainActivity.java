/*
 * Scans the clipboard on every resume for a Facebook or Instagram link. The inner
 * FindVideoOnSocials task then fetches that page off the main thread with Jsoup and cuts a video
 * address out of its source. It offers to hand that address to the app's own downloader activity
 * or, for a private Facebook video, to open the page in the in-app browser. The same activity
 * hosts the navigation drawer that swaps home, video list, browser and download fragments into one
 * container, handles the back key across them, asks for storage permission and resolves the
 * download folder. Default shared preferences hold the state that survives restarts: the folder
 * path, the disclaimer flag and an open counter that drives a rating prompt and IronSource
 * interstitials, while ads are set up only when the running package name equals the free variant's
 * name.
 */
package it.gardatro.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import it.gardatro.fragments.BrowserFragment;
import it.gardatro.fragments.DownloadManagerFragment;
import it.gardatro.fragments.HomeFragment;
import it.gardatro.fragments.VideoListFragment;
import it.gardatro.fvd.R;
import it.gardatro.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Acts as the drawer's item listener itself, so onNavigationItemSelected below receives every
 * drawer tap.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Path of the download folder as resolved by gestisciFolder, either under external storage or,
     * when that is unavailable, in the app's internal files directory.
     */
    private String folderString;
    /**
     * File built from folderString; gestisciFolder creates it when it does not exist yet.
     */
    File folder;
    /**
     * Latest clipboard lookup, kept so that a new resume can cancel a lookup still in flight
     * before starting another.
     */
    private FindVideoOnSocials task;
    private String nomeFile = "";
    private String fileExtension;
    private String output = "";
    /**
     * True during the two seconds after a first back press on the home screen; a second press
     * within that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private int nFiles;
    /**
     * Copy of the persisted "numAperture" counter, refreshed and incremented by each
     * checkAndShowAperture call.
     */
    private int numeroAperture;
    private String dataS;
    /**
     * Set by ReadClipboardContent and used later by the dialog buttons in FindVideoOnSocials to
     * overwrite the clipboard; those dialogs only come from a task started there, so it is always
     * set by then.
     */
    private ClipboardManager clipboard;
    private SharedPreferences settings;
    /**
     * Static and assigned in onCreate; every ad branch and the store and downloader intents
     * compare it with the free variant's package name, so it must be set before any of them run.
     */
    private static String PACKAGE_NAME;
    /**
     * Matched in onRequestPermissionsResult to recognise the answer to the storage request made
     * from onCreate.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The explanation dialog appears only when neither write nor read storage permission is
        // granted; if at least one is granted, the disclaimer check runs straight away instead.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            showMessage( "FVD requires Storage Permission, used for accessing shared external storage, including the reading and adding of any items.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Asks for both permissions at once; the answer arrives in
                            // onRequestPermissionsResult under REQUEST_CODE_ASK_PERMISSIONS.
                            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_CODE_ASK_PERMISSIONS);
                        }
                    });
        } else
            controllaVisita();
        // Runs whatever the permission state is, before any answer arrives;
        // onRequestPermissionsResult calls it again after a grant.
        gestisciFolder();

        // Must be assigned before the ad check below and before any later menu, back or clipboard
        // handling that reads it.
        PACKAGE_NAME = getPackageName();


        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's navigation icon to the drawer, and syncState makes the
        // icon match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Only the free variant initialises IronSource for banners and interstitials, shows the
        // banner container and preloads an interstitial that checkAndShowAperture may display
        // later.
        if(PACKAGE_NAME.equals("it.gardatro.fvd")) {
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
            final FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
            bannerContainer.setVisibility(View.VISIBLE);
            IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.BANNER);
            // Inserts the banner as the first child of the container, stretched to the container's
            // width.
            bannerContainer.addView(banner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            IronSource.loadBanner(banner, "Home_Screen");
            IronSource.loadInterstitial();
        }


        // On recreation the fragment manager restores the previous fragment itself, so the home
        // fragment is added only on a fresh start.
        if(savedInstanceState == null) {
            // on first time display view for first nav item
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment(), "HOME").commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including coming back from the downloader or the
        // browser, which is why the dialog buttons later overwrite the clipboard.
        ReadClipboardContent();
    }

    /**
     * Read the clipboard content and start a task for finding a video
     * Read from https://facebook.com/*
     * Read from Instagram
     */
    private void ReadClipboardContent(){
        //get clipboard manager
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip;
        try {
            clip = clipboard.getPrimaryClip();
            // No primary clip, no items, or a first item without text all end the scan with the
            // same log line; only the first item is ever examined.
            if (clip == null){
                Log.i("FindVideoOnSocials","Clipboard empty or uncompatible");
                return;
            }
            if (clip.getItemCount() == 0){ //empty clipboard
                Log.i("FindVideoOnSocials","Clipboard empty or uncompatible");
                return;
            }
            if(clip.getItemCount() > 0 && clip.getItemAt(0).getText() == null){ //clipboard item has no text
                Log.i("FindVideoOnSocials","Clipboard empty or uncompatible");
                return;
            }
            // The match is case-insensitive and on substrings only, so any text containing
            // "facebook" or "instagram" anywhere, not only a bare link, starts a lookup.
            if(clip.getItemAt(0).getText().toString().toLowerCase().contains("facebook") || clip.getItemAt(0).getText().toString().toLowerCase().contains("instagram")){ //find a compatible url
                String s = clip.getItemAt(0).getText().toString();
                Log.i("FindVideoOnSocials","FOUND URL ON CLIPBOARD: " + s);
                // A lookup still running from an earlier resume is cancelled, so only the newest
                // lookup can reach onPostExecute.
                if(task!=null)
                    task.cancel(true);
                task = new FindVideoOnSocials();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,s.replace("m.facebook.com","www.facebook.com"));
                else
                    task.execute(s.replace("m.facebook.com","www.facebook.com"));
            }
            else{
                Log.i("FindVideoOnSocials","Clipboard empty or uncompatible");
            }
        } catch (NullPointerException e) {
            // A null met anywhere in the scan only logs, so onResume never fails because of the
            // clipboard.
            Log.i("FindVideoOnSocials","Clipboard NullPointerException");
        }

    }

    /**
     * This Method extract the url video from the page's source code
     * @return String, video url
     */
    private String ExtractUrlFromFB(String s){
        String videoUrl;
        // HD is preferred and SD is used only when no HD key appears; the caller guarantees one of
        // them exists. The start is the first double quote at or after the key, and the end is the
        // next double quote after that start, so hd_src_no_ratelimit:"abc" yields the substring
        // "abc without its closing quote.
        if( s.toLowerCase().contains("hd_src_no_ratelimit"))
            videoUrl = s.substring(s.indexOf("\"",s.indexOf("hd_src_no_ratelimit")),s.indexOf("\"",s.indexOf("\"",s.indexOf("hd_src_no_ratelimit"))+1)); //find the position of url inside the source code
        else//HD not found, get SD
            videoUrl = s.substring(s.indexOf("\"",s.indexOf("sd_src_no_ratelimit")),s.indexOf("\"",s.indexOf("\"",s.indexOf("sd_src_no_ratelimit"))+1));
        // Removing all quotes drops the opening quote the substring begins with, leaving abc in
        // the example above.
        return videoUrl.replace("\"",""); //remove " char and return the url
    }

    /**
     * This Method extract the url video from the page's source code of Instagram
     * @return String, video url
     */
    private String ExtractUrlFromIN(String s){
        // Stays empty when the page has no "video_url" key.
        String inUrl = "";
        // The quoted key is 11 characters, so searching from key+12 skips the key and one
        // separator and lands on the value's opening quote; the end search starts 16 characters
        // after the key. For "video_url":"abcd" the key is at 0, the value's quote at 12, and the
        // search from 16 finds the closing quote at 17, giving "abcd.
        if( s.toLowerCase().contains("\"video_url\""))
            inUrl = s.substring(s.indexOf("\"",s.indexOf("\"video_url\"")+12),s.indexOf("\"",s.indexOf("\"",s.indexOf("\"video_url\""))+16));
        // Stripping quotes removes the leading one, so the example above yields abcd.
        return inUrl.replace("\"","");
    }

    private void controllaVisita() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The flag defaults to true, so on a first run with no stored value the full disclaimer
        // appears; Utils is handed an editor for the same preferences.
        if (prefs.getBoolean("show_disclaimer", true)) {
            Utils.alertboxDisclaimerFull(this, editor);
        }
    }

    /**
     * Not cancellable, so the dialog can only be closed through Continue, which always runs
     * okListener.
     */
    private void showMessage(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Continue", okListener)
                .create()
                .show();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and does nothing else.
        if (drawer.isDrawerOpen(GravityCompat.START))  // if navigation drawer is open, close it.
            drawer.closeDrawer(GravityCompat.START);
        else {
            // In the browser, back walks the WebView history and, once none is left, replaces the
            // browser with the home fragment instead of leaving the activity.
            if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof BrowserFragment) { // if return pressed in browser view
                final BrowserFragment fragment = (BrowserFragment) getSupportFragmentManager().findFragmentById(R.id.container);
                if (fragment != null) {
                    if (!fragment.mWebView.canGoBack()) { // if browser has no more objects to go back leave this instance
                        this.getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment(), "HOME").commit();
                    } else { // browser has objects for going back
                        fragment.mWebView.goBack();
                    }
                }
            } else {
                // On home, the first press only arms doubleBackToExitPressedOnce and shows a
                // toast; a second press within 2000 ms reaches the default handling, which
                // finishes the activity because no fragment transaction here is added to the back
                // stack.
                if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment) {
                    if (doubleBackToExitPressedOnce) {
                        super.onBackPressed();
                        return;
                    }

                    this.doubleBackToExitPressedOnce = true;
                    Toast.makeText(this, "Press Back again to quit", Toast.LENGTH_SHORT).show();
                    // The delayed reset disarms the flag, so a press three seconds after the first
                    // one only arms it again.
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                } else { // is not home so returns to it
                    // Any other fragment returns to home, and the return counts as an open in
                    // checkAndShowAperture, which may bring the rating dialog or an interstitial.
                    this.getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeFragment(), "HOME").commit();
                    checkAndShowAperture(true);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the help item is handled here; any other id goes to the default handling.
        if (id == R.id.action_help) {
            Utils.alertboxHelp(this, getString(R.string.helpTitle), getString(R.string.help), false);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Fragment fragment = null;
        FragmentManager fragmentManager = getSupportFragmentManager();
        int id = item.getItemId();
        // Home, video list and download each count an open and, in the free variant, add a fresh
        // banner to the container and load it before the fragment is swapped.
        if (id == R.id.nav_home) {
            checkAndShowAperture(true);
            if(PACKAGE_NAME.equals("it.gardatro.fvd")) {
                final FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
                bannerContainer.setVisibility(View.VISIBLE);
                IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.BANNER);
                bannerContainer.addView(banner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                IronSource.loadBanner(banner);
            }
            fragment = new HomeFragment();
        } else if (id == R.id.nav_video) {
            checkAndShowAperture(true);
            if(PACKAGE_NAME.equals("it.gardatro.fvd")) {
                final FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
                bannerContainer.setVisibility(View.VISIBLE);
                IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.BANNER);
                bannerContainer.addView(banner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                IronSource.loadBanner(banner);
            }
            fragment = new VideoListFragment();
        } else if (id == R.id.nav_browser) {
            // The browser hides the banner container in every variant and still counts an open.
            final FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
            bannerContainer.setVisibility(View.GONE);
            checkAndShowAperture(false);
            fragment = new BrowserFragment();
        } else if (id == R.id.nav_download) {
            checkAndShowAperture(false);
            if(PACKAGE_NAME.equals("it.gardatro.fvd")) {
                final FrameLayout bannerContainer = findViewById(R.id.bannerContainer);
                bannerContainer.setVisibility(View.VISIBLE);
                IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.BANNER);
                bannerContainer.addView(banner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                IronSource.loadBanner(banner);
            }
            // If creating the download fragment throws, the system downloads screen is opened in a
            // new task instead, with a toast as the last resort; both paths return without
            // touching the drawer or the container.
            try {
                fragment = new DownloadManagerFragment();
            } catch (Exception e) {
                try {
                    startActivity(new Intent().setAction(DownloadManager.ACTION_VIEW_DOWNLOADS)
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    return true;
                } catch (Exception e2) {

                    Toast.makeText(this, "Download Manager not supported for this device!", Toast.LENGTH_LONG).show();
                    return true;
                }
            }
        } else if (id == R.id.nav_settings) {
            // Settings, the store link and the Facebook page open other activities and return
            // early, so the drawer stays open and the current fragment stays in place.
            startActivity(new Intent(this, PreferencesActivity.class));
            return true;
        } else if (id == R.id.nav_ads) {
            try {
                // The market scheme opens the store app; when no activity handles it, the same
                // listing opens over https instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "it.gardatro.fvdPro")));
            } catch (ActivityNotFoundException check) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "it.gardatro.fvdPro")));
            }
            return true;
        } else if (id == R.id.nav_fb) {
            try {
                // getPackageInfo throws when the Facebook app is not installed, which sends
                // control to the web page fallback; a failure of the app's own page intent lands
                // there too.
                PackageManager packageManager = getBaseContext().getPackageManager();
                packageManager.getPackageInfo("com.facebook.katana", 0);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + "100000000000001")));

            } catch (Exception e) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/pages/ExamplePage/100000000000001")));
                } catch (ActivityNotFoundException ec) {
                    ec.printStackTrace();
                }
            }
            return true;
        }
        // Only the fragment-swapping branches reach here: the drawer closes and the chosen
        // fragment replaces the container's current one without a back-stack entry, which is why
        // onBackPressed returns to home by hand.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_PERMISSIONS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    controllaVisita();
                    gestisciFolder();
                } else {
                    Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                    // A denial ends the whole process after the toast rather than letting it run
                    // without storage.
                    System.exit(0);
                }
                return;
            default:
                // Any other request code only triggers the disclaimer check.
                controllaVisita();
        }
    }

    /**
     * Resolve the download folder: the first time, the folder name stored in
     * the preference 'folder' is turned into a full path, saved as
     * 'downloadFolder', and 'folder' is marked as 'converted'.
     * <p>
     * If the resulting folder doesn't exist, create it
     */
    private void gestisciFolder() {
        // Without external storage the app's internal files directory is used and nothing is
        // written to preferences.
        if (Utils.isExternalStorageAvailable()) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            folderString = prefs.getString("folder", "Xvideo");
            // "converted" marks that the stored folder name was already turned into a full path on
            // an earlier run, so the saved path is read back as it is.
            if (folderString.equals("converted")) {
                folderString = prefs.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo");
            } else {
                // First run: the folder name, "Xvideo" by default, is appended to the external
                // storage root and trimmed by Utils, then stored as "downloadFolder" while
                // "folder" becomes "converted", so the path is built only once.
                folderString = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + prefs.getString("folder", "Xvideo");

                folderString = Utils.ltrim(folderString);
                folderString = Utils.rtrim(folderString);

                editor.putString("downloadFolder", folderString);
                editor.putString("folder", "converted");
                // commit writes synchronously, so the marker is stored before the folder is
                // created below.
                editor.commit();
            }
        } else {
            folderString = this.getFilesDir().getAbsolutePath();
        }
        folder = new File(folderString);
        if (!folder.exists()) {
            // mkdir creates only the last path element, so the parent directory must already
            // exist.
            folder.mkdir();
            Log.w("gestisciFolder", "Create new folder - " + folderString);
        } else {
            Log.w("gestisciFolder", "Folder - " + folderString + " exist");

        }

    }

    /**
     * Method for count how many time app is opened and
     * show some gadgets
     */
    private void checkAndShowAperture(boolean showAd) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // The counter lives in preferences as "numAperture" and grows by one on every call, across
        // restarts.
        numeroAperture = prefs.getInt("numAperture", 0);
        Log.d("numAperture---> ", numeroAperture + "");
        numeroAperture++;
        editor.putInt("numAperture", numeroAperture);
        editor.commit();
        // The rating dialog appears exactly once, on the call that takes the counter to 9.
        if (numeroAperture == 9) {
            rating();
        }

        // In the free variant every fourth call shows an interstitial if one is loaded. From a
        // stored 7 the counter becomes 8, and 8 % 4 is 0, so the ad shows; from 8 it becomes 9,
        // which brings the rating dialog and no ad.
        if (PACKAGE_NAME.equals("it.gardatro.fvd") && (numeroAperture % 4) == 0) {
            if (IronSource.isInterstitialReady()) {
                IronSource.showInterstitial("DefaultInterstitial");
                Log.i("ironSourceSDK", "Calling inter");
            } else {
                Log.i("ironSourceSDK", "Interstitial not ready");
            }
        }
    }

    /**
     * Ask to user for a rating if the app was useful
     */
    private void rating() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate);
        // Not cancellable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);

        RatingBar ratingBar = dialog.findViewById(R.id.ratingBar);
        Button btnEnviar = dialog.findViewById(R.id.Button01);
        Button btnNo = dialog.findViewById(R.id.Button02);


        // Opens the store listing of whichever variant is running, falling back from the market
        // scheme to https when no store app handles it, and then closes the dialog.
        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                String url;
                if (PACKAGE_NAME.equals("it.gardatro.fvd")) {
                    try {
                        url = "market://details?id=" + "it.gardatro.fvd";
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        url = "https://play.google.com/store/apps/details?id=" + "it.gardatro.fvd";
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } else {
                    try {
                        url = "market://details?id=" + "it.gardatro.fvdPro";
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        url = "https://play.google.com/store/apps/details?id=" + "it.gardatro.fvdPro";
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
                dialog.dismiss();
            }
        });

        // The second button only closes the dialog.
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Results travel from doInBackground to onPostExecute through the fields below rather than
     * through the returned Integer, which is always null.
     */
    private class FindVideoOnSocials extends AsyncTask<String, Integer, Integer> {
        /**
         * Set only for Facebook results and read only when videoType is 0.
         */
        Boolean isFBPrivate;
        /**
         * -1 means nothing found, 0 a Facebook video and 1 an Instagram video; onPostExecute shows
         * a dialog only for 0 or 1.
         */
        int videoType = -1;
        /**
         * The extracted video address for a public Facebook or an Instagram video, or the page
         * address to log in through for a private Facebook video.
         */
        String clipboardVideoURL;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i("FindVideoOnSocials", "onPreExecute()");
        }

        @Override
        protected Integer doInBackground(String... params) {
            Log.i("FindVideoOnSocials", "doInBackground()");

            try{ //get the source code of the page
                // Fetches the page with a desktop browser user agent; maxBodySize(0) lifts Jsoup's
                // body size limit, so large page sources are read in full.
                Document doc = Jsoup.connect(params[0]).userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.67 Safari/537.36").maxBodySize(0).get();
                String s = doc.html();
                // The platform is chosen by the requested address, not by the page content.
                if(params[0].contains("facebook")){
                    // A page with neither source key is treated as a private video.
                    if (!s.toLowerCase().contains("hd_src_no_ratelimit") && !s.toLowerCase().contains("sd_src_no_ratelimit")) { //if the video is private
                        Log.i("FindVideoOnSocials", "FB: private video");
                        videoType = 0;
                        isFBPrivate = true;
                        clipboardVideoURL = params[0].replace("www","m"); //replace the "m" to login
                    } else { //video is public
                        Log.i("FindVideoOnSocials", "FB: Video url:" + ExtractUrlFromFB(s));
                        videoType = 0;
                        clipboardVideoURL = ExtractUrlFromFB(s);
                        isFBPrivate = false;
                    }
                }
                else{//Instagram
                    // An Instagram page without a "video_url" key leaves videoType at -1, so no
                    // dialog follows.
                    if (params[0].contains("instagram") && s.toLowerCase().contains("\"video_url\"")){ //if on source exist the tag "video_url"
                        Log.i("FindVideoOnSocials", "IN: Video url:" + ExtractUrlFromIN(s));
                        videoType = 1;
                        clipboardVideoURL = ExtractUrlFromIN(s);
                        isFBPrivate = false;
                    }
                }
            } catch (IOException e) {
                // A failed fetch or an address Jsoup rejects only logs, leaving videoType at -1 so
                // that onPostExecute shows nothing.
                e.printStackTrace();
                Log.i("FindVideoOnSocials","IOException");
            }catch (IllegalArgumentException e) {
                Log.i("FindVideoOnSocials","IllegalArgumentException");
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Runs on the main thread, so it can build dialogs and fragments; every OK and NO button
         * overwrites the clipboard, so the next onResume scan does not offer the same link again.
         */
        protected void onPostExecute(Integer integer) {
            try {
                if(videoType == 0){ //video type FB
                    if(!isFBPrivate){ //video type FB and is public
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Facebook video found");
                        alertDialog.setMessage("Would you like to download the Facebook video from the clipboard?");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        // The video MIME type plus an explicit class name send the
                                        // address to this app's own VideoDownloaderBrowserActivity
                                        // in whichever variant is running.
                                        intent.setDataAndType(Uri.parse(clipboardVideoURL), "video/*");  //parse the clipboardvideoUrl and declare the type for searching an Activity on the system
                                        if (PACKAGE_NAME.equals("it.gardatro.fvd")) {
                                            intent.setClassName("it.gardatro.fvd", "it.gardatro.activity.VideoDownloaderBrowserActivity");
                                        } else {
                                            intent.setClassName("it.gardatro.fvdPro", "it.gardatro.activity.VideoDownloaderBrowserActivity");
                                        }
                                        ClipData clip = ClipData.newPlainText("", "");
                                        // Overwritten before startActivity, because returning from
                                        // the downloader resumes this activity and rescans the
                                        // clipboard.
                                        clipboard.setPrimaryClip(clip); //reset clipboard
                                        startActivity(intent);
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        //clean clipboard
                                        ClipData clip = ClipData.newPlainText("", "");
                                        clipboard.setPrimaryClip(clip);
                                    }
                                });
                        alertDialog.show();
                    }
                    else { //private video FB
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                        alertDialog.setTitle("Facebook video found");
                        alertDialog.setMessage("The Facebook video found in the clipboard is PRIVATE, you need to login first.");
                        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //open a new browser instance passing the URL
                                        Bundle bnd = new Bundle();
                                        // The login address is passed to the browser fragment
                                        // under the "message" argument key, and the fragment,
                                        // tagged "BROWSER", replaces whatever the container shows.
                                        bnd.putString("message", clipboardVideoURL);
                                        Fragment fragment = new BrowserFragment();
                                        fragment.setArguments(bnd);
                                        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "BROWSER").commit();
                                        ClipData clip = ClipData.newPlainText("", "");
                                        clipboard.setPrimaryClip(clip);
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        //clean clipboard
                                        ClipData clip = ClipData.newPlainText("", "");
                                        clipboard.setPrimaryClip(clip);
                                    }
                                });
                        alertDialog.show();
                    }
                }
                else if (videoType == 1){ //video type IN
                    // Same flow as the public Facebook case; only the title and message differ.
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
                    alertDialog.setTitle("Instagram video found");
                    alertDialog.setMessage("Would you like to download the Instagram video from the clipboard?");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setDataAndType(Uri.parse(clipboardVideoURL), "video/*");
                                    if(PACKAGE_NAME.equals("it.gardatro.fvd"))
                                        intent.setClassName("it.gardatro.fvd", "it.gardatro.activity.VideoDownloaderBrowserActivity");
                                    else
                                        intent.setClassName( "it.gardatro.fvdPro", "it.gardatro.activity.VideoDownloaderBrowserActivity");
                                    ClipData clip = ClipData.newPlainText("", "");
                                    clipboard.setPrimaryClip(clip);
                                    startActivity(intent);
                                }
                            });
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    //clean clipboard
                                    ClipData clip = ClipData.newPlainText("", "");
                                    clipboard.setPrimaryClip(clip);
                                }
                            });
                    alertDialog.show();
                }
            }catch (Exception e){
                // Any exception while building or showing the dialogs is only printed.
                e.printStackTrace();
            }
            finally {
                this.cancel(true);
            }
        }
    }
}
