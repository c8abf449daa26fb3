/*
 * Shows the home screen. It has buttons that open the browser fragment, the preferences activity
 * and an external video, and it shows the download folder from preferences and links to the terms
 * and privacy pages. It also shows free-space figures for internal storage and, when one is found,
 * an external card. Internal figures come from StatFs on the data directory through the two static
 * helpers. External figures come from File free and total space. Every size is bytes divided by
 * 2^30/100, which gives hundredths of a GiB; these fit the int progress bars and are printed with
 * two decimals.
 */
package it.gardatro.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.gardatro.activity.PreferencesActivity;
import it.gardatro.classes.ExternalStorage;
import it.gardatro.fvd.R;
import it.gardatro.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class HomeFragment extends Fragment {

/**
 * Set only in the sdCardAvailable branch, where it names the volume whose space is shown.
 */
private File folderFile;
private String folderString;
private SharedPreferences settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        FloatingActionButton brows = v.findViewById(R.id.fab_browser);
        brows.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                BrowserFragment mFragment = new BrowserFragment();
                // Replaces the container's content with a new BrowserFragment tagged BROWSER. The
                // transaction is not added to the back stack, so Back does not return here.
                ft.replace(R.id.container, mFragment,"BROWSER");
                ft.commit();
            }
        });

        FloatingActionButton sett = v.findViewById(R.id.fab_settings);
        sett.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(intent);
            } });

        Button newFeatures = v.findViewById(R.id.fbNew);
        newFeatures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://youtu.be/3G2CHDx2g3Y")));
            }
        });
        TextView folder = v.findViewById(R.id.folder);
        TextView terms = v.findViewById(R.id.terms);

        TextView intmem = v.findViewById(R.id.textFreeInternalSpace);
        TextView intgb = v.findViewById(R.id.internalSpace);
        ProgressBar progInt = v.findViewById(R.id.progressInternalSpace);
        TextView extmem = v.findViewById(R.id.textFreeExternalSpace);
        TextView extgb = v.findViewById(R.id.externalSpace);
        ProgressBar progExt = v.findViewById(R.id.progressExternalSpace);

        // A missing key gives null; a null externalSdCard sends the space display to the fallback
        // branch below.
        Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations();
        File sdCard = externalLocations.get("sdCard");
        File externalSdCard = externalLocations.get("externalSdCard");
        Boolean sdCardAvailable = Utils.isExternalStorageAvailable();
        ArrayList<File> mounts = null;
        String realSdCard = "";
        /* retrieve removable file system */
            try {
                // On API 19 and up, the loop keeps the part before /Android of the last external
                // files dir, e.g. /storage/ABCD-1234/Android/data/pkg/files gives
                // /storage/ABCD-1234.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mounts = Utils.getMounts();
                    File[] dirs = getActivity().getExternalFilesDirs(null);
                    for (File file : dirs) {
                        realSdCard = file.getPath().split("/Android")[0];
                    }
                }
            } catch (Exception e) {
                Log.e("SD ", "SD NOT FOUND" );
            }
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String xDownloadFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo";
        // The default is an Xvideo folder on primary external storage, used when the
        // downloadFolder preference is not set.
        folderString = settings.getString("downloadFolder", xDownloadFolder);

        // sizes are in hundredths of a GB
        int gbi = (int) getAvailableInternalMemorySize();
        // The percent is free over total, truncated, e.g. 500 free of 2000 total gives 25%.
        intgb.setText((double) gbi / 100 + " Gb " + " (" + (int) ((getAvailableInternalMemorySize()*100)/ getTotalInternalMemorySize()) + "%)");
        // The bar's maximum is the total and its progress is the used space, so the bar fills as
        // storage fills.
        progInt.setMax((int)getTotalInternalMemorySize());
        progInt.setProgress((int)(getTotalInternalMemorySize()-getAvailableInternalMemorySize()));
        // A card found under externalSdCard takes priority. Otherwise, when external storage is
        // available, either the detected removable path or the primary external root is measured.
        if (externalSdCard != null)  //lettore sd
        {
            extmem.setVisibility(View.VISIBLE);
            extgb.setVisibility(View.VISIBLE);
            progExt.setVisibility(View.VISIBLE);
            // Uses the same scaling as the internal figures: bytes divided into hundredths of a
            // GiB.
            double extmg =(externalSdCard.getFreeSpace())/1.073741824E07;
            double extmgTotal =(externalSdCard.getTotalSpace())/1.073741824E07;
            progExt.setMax((int)extmgTotal);
            progExt.setProgress((int)(extmgTotal-extmg));
            int extmgi = (int)extmg;
            extgb.setText((double)extmgi/100 + " Gb (" + (int) ((extmg*100)/extmgTotal) + "%)");
        }else if (sdCardAvailable) {
            extmem.setVisibility(View.VISIBLE);
            extgb.setVisibility(View.VISIBLE);
            progExt.setVisibility(View.VISIBLE);
            // With two or more mounts the removable path from the loop is measured; otherwise the
            // primary external storage root is.
            if (mounts != null && mounts.size() >= 2)
            {
                folderFile = new File(realSdCard);
            }
            else
            {
                folderFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            }
            double extmg =(folderFile.getFreeSpace())/1.073741824E07;
            double extmgTotal =(folderFile.getTotalSpace())/1.073741824E07;
            progExt.setMax((int)extmgTotal);
            progExt.setProgress((int)(extmgTotal-extmg));
            // File returns 0 for both sizes when the path names no partition, e.g. an empty
            // realSdCard, so the text says no card instead of dividing by zero.
            if (extmgTotal != 0 || extmg!=0) {
                int extmgi = (int)extmg;
                extgb.setText((double)extmgi/100 + " Gb (" + (int) ((extmg*100)/extmgTotal) + "%)");
            }else{
                extgb.setText("No SD Card available");
            }
        }

        folder.setText(folderString);
        // Html.fromHtml turns the anchors into link spans, and LinkMovementMethod makes them
        // clickable.
        terms.setText(Html.fromHtml("<a href=\"http://www.apphost.example/fvd/en/terms/\">Terms and Conditions</a>  | <a href=\"http://www.apphost.example/fvd/en/privacy-policy/\">Privacy Policy</a> " ));
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        return v;
    }
    
    /**
     * Free bytes are available blocks times block size, expressed in hundredths of a GiB, e.g.
     * 1,310,720 free blocks of 4096 bytes are 5 GiB and give 500.0.
     */
    public static double getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        double  freeMem = availableBlocks * blockSize;
        return freeMem/1.073741824E07;
    }
    /**
     * Same calculation as the free figure but with the total block count, so it returns the
     * partition size in hundredths of a GiB.
     */
    public static double getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long totalBlocks = stat.getBlockCount();
        double  totMem = totalBlocks * blockSize;
        return totMem/1.073741824E07;
    }
}
