package it.gardatro.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import it.gardatro.fvd.R;

/**
 * Settings screen: the "downloadFolder" preference that Home, the downloader and the videos list
 * read.
 */
public class PreferencesActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
