/*
 * Shows one list row per file and drives each row's download display by polling the system
 * DownloadManager. The first time getView draws a position, it adds a ProgressCellInfo to the
 * shared Global.gCellList, deletes any file already at the target path, and starts a
 * DownloadFileAsync poll. Each poll reads the download's state once, pushes progress into the cell
 * and the visible row, then stores a status in the cell and calls notifyDataSetChanged. That
 * redraw starts the next poll while the status is PENDING. parentActivity and parentListView must
 * be set before any row is drawn. stopDownload cancels every poll.
 */
package it.gardatro.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.gardatro.classes.FileInfo;
import it.gardatro.classes.Global;
import it.gardatro.classes.ProgressCellInfo;
import it.gardatro.fvd.R;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class CustomListAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater inflater;
    /**
     * getCount reads the row count from this copy, but getView reads each row's FileInfo from
     * Global.gFileList at the same position, so the two lists must line up.
     */
    private ArrayList<FileInfo> data;
    /**
     * Set on every getView call; polls and the cancel dialog both use it, so at least one row must
     * have been drawn before either runs.
     */
    private DownloadManager downloadManager;
    /**
     * These codes are also the row statuses stored in ProgressCellInfo.
     */
    public static final int DIALOG_DOWNLOAD_STARTED = 1000;
    public static final int DIALOG_DOWNLOAD_COMPLETE = 1001;
    public static final int DIALOG_UPDATE_PROGRESS_BAR = 1002;
    public static final int DIALOG_DOWNLOAD_CANCELED = 1003;
    public static final int DIALOG_CONNECTING_STARTED = 1004;
    public static final int DIALOG_ENCOUNTERED_ERROR = 1005;
    public static final int DIALOG_DOWNLOAD_PENDING = 1006;
    /**
     * getView takes the download service and the dialog context from here, so this must be set
     * before the first row is drawn.
     */
    public static Activity parentActivity;
    /**
     * Used to turn a row position into its on-screen child (position minus first visible
     * position), so polls can update a row without a full redraw.
     */
    public static ListView parentListView;
    /**
     * Overwritten by each getView call, so these hold only the views of the row drawn last.
     */
    ProgressBar progress;
    TextView textStatus, textSize;
    RelativeLayout layout;

    public CustomListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
    }

    /**
     * Elements are added one by one into a new list, so later adds or removes on the caller's list
     * do not change getCount.
     */
    public CustomListAdapter(Context context, ArrayList<FileInfo> objects) {
        this.inflater = LayoutInflater.from(context);
        this.data = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            this.data.add(objects.get(i));
        }
    }

    /**
     * The redraw from notifyDataSetChanged calls getView for visible rows, which can create cells
     * and start polls.
     */
    public void setData(ArrayList<FileInfo> objects) {
        this.data.clear();
        for (int i = 0; i < objects.size(); i++) {
            this.data.add(objects.get(i));
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) throws IndexOutOfBoundsException {
        // A position outside 0 to count-1 gets id 0 rather than an exception.
        if (position < getCount() && position >= 0)
            return position;
        else
            return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        FileInfo object;
        object = Global.gFileList.get(position);

        downloadManager = (DownloadManager) parentActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        // A new row view is inflated on every call and the recycled view is ignored, so the
        // widgets looked up below belong only to this row.
        view = inflater.inflate(R.layout.item_app, null);
        layout = view.findViewById(R.id.layout);
        progress = view.findViewById(R.id.progress);

        TextView label = view.findViewById(R.id.id_text_filename);
        textStatus = view.findViewById(R.id.id_text_status);
        textSize = view.findViewById(R.id.id_text_size);
        ProgressCellInfo cell = findCell(position);

        if (cell != null) {
            // Restores the last progress value stored by a poll, since the freshly inflated bar
            // starts empty.
            progress.setProgress(cell.getValue());
            switch (cell.getStatus()) {
                // A finished poll that saw the download still running comes back as PENDING.
                // Each poll's end draws the list again, and drawing the row starts the next poll.
                case DIALOG_DOWNLOAD_PENDING:
                    final String downloadId = object.getFileId();
                    cell.setStatus(DIALOG_UPDATE_PROGRESS_BAR);
                    cell.setThreadHandler((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                            new DownloadFileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadId, position)
                            : new DownloadFileAsync().execute(downloadId, position)
                    );
                    break;
                case DIALOG_DOWNLOAD_COMPLETE:
                    textStatus.setText("completed");
                    textSize.setText("");
                    break;
                case DIALOG_UPDATE_PROGRESS_BAR:
                    textStatus.setText("downloading");
                    textSize.setText(cell.getSize());
                    break;
                // A canceled row stays in the list but is hidden on every redraw.
                case DIALOG_DOWNLOAD_CANCELED:
                    layout.setVisibility(View.GONE);
                    break;
                case DIALOG_ENCOUNTERED_ERROR:
                    textStatus.setText("failed");
                    textSize.setText("");
                    break;
            }
        }

        label.setText(object.getFileName());

        Button btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setTag(position);

        // No cell exists for this position yet, so this is the row's first draw and it starts
        // polling.
        if (cell == null) {
            cell = new ProgressCellInfo(position);
            cell.setFileInfo(object);

            Global.gCellList.add(cell);

            // The path is a plain string join, so getFilePath must end with a separator for this
            // to name the file inside that folder.
            File alreadyDownloaded = new File(object.getFilePath() + object.getFileName());
            if (alreadyDownloaded.exists()) alreadyDownloaded.delete();

            String downloadId = object.getFileId();
            // STARTED has no case in the switch above, so the row keeps its layout defaults until
            // the first progress update or result.
            cell.setStatus(DIALOG_DOWNLOAD_STARTED);
            cell.setThreadHandler((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) ?
                    new DownloadFileAsync().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, downloadId, position)
                    : new DownloadFileAsync().execute(downloadId, position));
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final FileInfo object = Global.gFileList.get(((Integer) view.getTag()));
                AlertDialog alertDialog = new AlertDialog.Builder(parentActivity)
                        .setTitle(R.string.confirm_label)
                        .setMessage(R.string.download_cancel)
                        .setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The cell is looked up again from the button tag when the user
                                // confirms, not when the dialog opened.
                                ProgressCellInfo cellTmp = findCell(((Integer) view.getTag()));
                                if (cellTmp.getThreadHandler() != null) {
                                    cellTmp.getThreadHandler().cancel(true);
                                    cellTmp.setThreadHandler(null);
                                }
                                // The file id is parsed as the DownloadManager id; a non-numeric
                                // id throws NumberFormatException here.
                                downloadManager.remove(Long.parseLong(object.getFileId()));
                                // Null when the row is scrolled off screen; the CANCELED status
                                // set next still hides it on its next draw.
                                View childJustVisible = parentListView.getChildAt(((Integer) view.getTag()) - parentListView.getFirstVisiblePosition());
                                // Later redraws hide the row, and onProgressUpdate ignores updates
                                // from a poll that is already running.
                                cellTmp.setStatus(DIALOG_DOWNLOAD_CANCELED);
                                if (childJustVisible != null) {
                                    RelativeLayout layout = childJustVisible.findViewById(R.id.layout);
                                    layout.setVisibility(View.GONE);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        }).create();
                alertDialog.show();
            }
        });

        return view;
    }

    /**
     * Treats a cell's index in Global.gCellList as its row position and returns null when idx is
     * out of range, including negative values. For example, with three cells, idx 5 returns null.
     */
    public static ProgressCellInfo findCell(int idx) {
        ProgressCellInfo cell = null;
        for (int i = 0; i < Global.gCellList.size(); i++) {
            cell = Global.gCellList.get(i);
            if (i == idx) {
                return cell;
            }
        }
        return null;
    }

    /**
     * One poll of one download. params[0] is the DownloadManager id and params[1] is the row
     * position. The task runs once and reports a status through onPostExecute.
     */
    class DownloadFileAsync extends AsyncTask<Object, String, Integer> {
        long downloadedSize = 0;
        long downloadSize = 0;
        long fileAlreadyDownloaded = 0;
        boolean downloading = true;
        long filesize = 0;
        long speed = 0;
        String index;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Object... params) {
            // Defaults to PENDING, so an empty cursor or a running download ends as
            // PENDING.
            int number = DIALOG_DOWNLOAD_PENDING;
            try {
                index = params[1].toString();
                ProgressCellInfo cell = findCell(Integer.parseInt(index));
                // The start time is reset at each poll, so onProgressUpdate measures time from the
                // start of this poll.
                cell.setStartTime((new Date().getTime()));

                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(Long.parseLong(params[0].toString()));
                Cursor cursor = downloadManager.query(query);
                // An empty cursor, for example after the download has been removed, leaves the
                // result as PENDING.
                if (cursor.moveToFirst()) {
                    int downloadStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                    long donwloadSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    this.fileAlreadyDownloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                    switch (downloadStatus) {
                        case DownloadManager.STATUS_RUNNING:
                            downloading = true;
                            // Integer percent: 512000 of 2048000 bytes gives 51200000 / 2048000 =
                            // 25. A total of 0 throws ArithmeticException, and the catch below
                            // turns it into ERROR.
                            publishProgress("" + (int) ((donwloadSize * 100) / totalSize), Long.toString(donwloadSize), Long.toString(totalSize));
                            // Sleeps on the background thread, so a running download is polled
                            // about every two seconds plus query time.
                            SystemClock.sleep(2000);
                            break;
                        case DownloadManager.STATUS_FAILED:
                            downloading = false;
                            number = DIALOG_ENCOUNTERED_ERROR;
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            downloading = false;
                            number = DIALOG_DOWNLOAD_COMPLETE;
                            break;
                        // Other states, such as pending or paused, publish progress without the
                        // sleep, so their next poll follows as soon as the list redraws.
                        default:
                            downloading = true;
                            publishProgress("" + (int) ((donwloadSize * 100) / totalSize), Long.toString(donwloadSize), Long.toString(totalSize));
                    }
                }
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
                number = DIALOG_ENCOUNTERED_ERROR;
            }
            return number;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Runs on the UI thread. index was set at the start of doInBackground, before any
            // publishProgress.
            View childJustVisible = parentListView.getChildAt(Integer.parseInt(index) - parentListView.getFirstVisiblePosition());
            ProgressCellInfo cellTmp = findCell(Integer.parseInt(index));
            // Stops a late update from overwriting the CANCELED status set by the cancel dialog.
            if (cellTmp.getStatus() == DIALOG_DOWNLOAD_CANCELED) return;
            this.downloadSize = Long.parseLong(progress[1]);
            this.filesize = Long.parseLong(progress[2]);
            long actualTime = (new Date().getTime()) - cellTmp.getStartTime();
            // integer bytes per millisecond, scaled to bytes per second; an update within the
            // poll's first millisecond counts as one millisecond instead of dividing by zero
            long speed = (this.downloadSize - fileAlreadyDownloaded) / Math.max(actualTime, 1) * 1000;
            cellTmp.setStatus(DIALOG_UPDATE_PROGRESS_BAR);
            cellTmp.setValue(Integer.parseInt(progress[0]));
            cellTmp.setSpeed(readableFileSize(speed) + "/s");
            this.speed = speed;
            cellTmp.setSize(readableFileSize(downloadSize) + "/" + readableFileSize(filesize));
            if (childJustVisible != null) {
                ProgressBar pro = childJustVisible.findViewById(R.id.progress);
                pro.setProgress(Integer.parseInt(progress[0]));
                TextView status = childJustVisible.findViewById(R.id.id_text_status);
                status.setText("downloading");
                TextView size = childJustVisible.findViewById(R.id.id_text_size);
                size.setText(readableFileSize(downloadSize) + "/" + readableFileSize(filesize));
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            Log.v("ListAdapter", "onPostExecute");
            View childJustVisible = parentListView.getChildAt(Integer.parseInt(index) - parentListView.getFirstVisiblePosition());
            ProgressCellInfo cellTmp = findCell(Integer.parseInt(index));
            // The result becomes the cell status. PENDING has no text case here, so only the size
            // text is cleared, and the redraw at the end starts its next poll.
            cellTmp.setStatus(result);
            // Only an on-screen row is updated directly. Off-screen rows pick up the cell status
            // when they are drawn.
            if (childJustVisible != null) {
                TextView status = childJustVisible.findViewById(R.id.id_text_status);
                switch (cellTmp.getStatus()) {
                    case DIALOG_DOWNLOAD_COMPLETE:
                        status.setText("completed");
                        break;
                    case DIALOG_ENCOUNTERED_ERROR:
                        status.setText("failed");
                        break;
                }

                TextView size = childJustVisible.findViewById(R.id.id_text_size);
                size.setText("");
            }
            // The full redraw is what keeps polling going: getView sees PENDING and starts the
            // next task.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * A task canceled here does not reach onPostExecute, so nothing starts polling again until the
     * list is redrawn. Running or started cells become PENDING so that redraw restarts them.
     */
    public void stopDownload() {
        for (int i = 0; i < Global.gCellList.size(); i++) {
            ProgressCellInfo cellTmp = Global.gCellList.get(i);
            if (cellTmp.getThreadHandler() != null) {
                cellTmp.getThreadHandler().cancel(true);
                cellTmp.setThreadHandler(null);
            }
            if (cellTmp.getStatus() == DIALOG_UPDATE_PROGRESS_BAR || cellTmp.getStatus() == DIALOG_DOWNLOAD_STARTED)
                cellTmp.setStatus(DIALOG_DOWNLOAD_PENDING);
        }
    }

    public static String readableFileSize(long size) {
        // Zero or negative sizes skip the logarithm, which is undefined for them.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The number of 1024 steps: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so group 1, shown
        // as 1.5 KB.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Average progress of the cells that are neither canceled nor complete. Failed cells count
     * with their last value. Values 40 and 80 give 60. The result is 0 with no cells and 100 when
     * every cell is done or canceled. Integer division rounds down.
     */
    public static int getTotalProgress() {
        int total = 0;
        if (Global.gCellList.size() == 0) return 0;
        int n = 0;
        for (int i = 0; i < Global.gCellList.size(); i++) {
            ProgressCellInfo cellTmp = Global.gCellList.get(i);
            if (cellTmp.getStatus() != DIALOG_DOWNLOAD_CANCELED) {
                if (cellTmp.getStatus() != DIALOG_DOWNLOAD_COMPLETE) {
                    total = total + cellTmp.getValue();
                    n++;
                }
            }
        }
        if (n == 0) return 100;
        else return total / n;
    }

}
