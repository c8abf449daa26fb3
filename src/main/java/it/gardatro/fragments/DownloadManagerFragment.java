/*
 * Builds a list screen of the downloads that the system DownloadManager reports as running. When
 * the view is created it queries the manager, copies each row's title, id and local path into
 * FileInfo objects, and passes that list to a CustomListAdapter. The same list becomes
 * Global.gFileList alongside a new, empty Global.gCellList. The adapter's static parent fields are
 * set to this fragment's list view and activity. When the fragment is destroyed, the adapter is
 * told to stop downloading.
 */
package it.gardatro.fragments;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import it.gardatro.adapters.CustomListAdapter;
import it.gardatro.classes.FileInfo;
import it.gardatro.classes.Global;
import it.gardatro.classes.ProgressCellInfo;
import it.gardatro.fvd.R;

import java.io.File;
import java.util.ArrayList;

public class DownloadManagerFragment extends Fragment {
    private ListView mListView;
    private ArrayList<FileInfo> mAppInfos;
    private CustomListAdapter mListAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_download_list, container, false);

        mListView = v.findViewById(R.id.id_list_download);

        // query running downloads
        DownloadManager.Query query = new DownloadManager.Query();
        // Only running rows match, so pending, paused, finished and failed downloads are left out
        // of the list.
        query.setFilterByStatus(DownloadManager.STATUS_RUNNING);

        mAppInfos = new ArrayList<FileInfo>();

        DownloadManager dmg = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        // If the query returns null, no rows are read and the adapter receives an empty list.
        Cursor c = dmg.query(query);
        if (c != null) {
            while (c.moveToNext()){
                FileInfo info = new FileInfo();
                info.setmFileName(c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                long downloadId = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                // The numeric id is turned into text, e.g. 42 becomes "42".
                info.setmFileId("" + downloadId);

                // On API 24 and up, a null local URI leaves the path as an empty string. On API 11
                // through 23 neither branch runs, so the path stays null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    String strUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

                    String strPath = "";
                    if (strUri != null)
                    {
                        File file = new File(Uri.parse(strUri).getPath());
                        strPath = file.getAbsolutePath();
                    }
                    info.setmFilePath(strPath);
                }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                {
                    String strUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    String strPath = Uri.parse(strUri).getPath();
                    info.setmFilePath(strPath);
                }
                mAppInfos.add(info);
            }
            c.close();
        }

        mListAdapter = new CustomListAdapter(getContext());
        mListView.setAdapter(mListAdapter);

        // These are static, so they hold the most recently created list view and activity for
        // every adapter instance.
        CustomListAdapter.parentListView = mListView;
        CustomListAdapter.parentActivity = getActivity();

        // The global list and the adapter data become the same object, so changes through one show
        // in the other. The new list gets new cells, so no row takes a previous visit's state.
        Global.gFileList = mAppInfos;
        Global.gCellList = new ArrayList<ProgressCellInfo>();
        mListAdapter.setData(Global.gFileList);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs when the fragment itself is destroyed, not when only its view is torn down.
        mListAdapter.stopDownload();
    }
}
