/*
 * Lists the files of the download folder in a RecyclerView through VideoAdapter. The folder comes
 * from the "downloadFolder" preference and falls back to "Xvideo" under the primary external
 * storage. Each regular file in it becomes a Video, which reads the file's size and duration while
 * it is built. The list is built once per view creation, on the main thread.
 */
package it.gardatro.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.gardatro.adapters.VideoAdapter;
import it.gardatro.classes.Video;
import it.gardatro.fvd.R;

import java.io.File;
import java.util.ArrayList;

public class VideoListFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_video_list, container, false);

        RecyclerView recyclerView = v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This default is the same folder path that Home shows when the preference is unset.
        String folderString = settings.getString("downloadFolder", Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo");

        // listFiles returns null when the folder does not exist; the list then stays empty.
        ArrayList<Video> videos = new ArrayList<Video>();
        File[] files = new File(folderString).listFiles();
        if (files != null) {
            for (File file : files) {
                // Only plain files are kept, and subdirectories are skipped. The order is whatever
                // listFiles returns, which is unspecified.
                if (file.isFile()) {
                    videos.add(new Video(file));
                }
            }
        }
        recyclerView.setAdapter(new VideoAdapter(getActivity(), videos));
        return v;
    }
}
