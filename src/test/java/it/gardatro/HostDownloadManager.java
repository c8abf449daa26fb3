/*
 * All state is static, so it is shared by every DownloadManager instance and across calls.
 * Downloads are kept by id in ascending order, next to logs of removed ids and of every cursor
 * returned. query filters rows by the Query's private id list and status mask, which it reads by
 * reflection. remove deletes rows, so later queries stop returning them.
 */
package it.gardatro;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host stand-in for the system DownloadManager: answers every column that the downloads list reads
 * from the state the test sets, and records removals and the cursors it hands out.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager {
    static final Map<Long, Object[]> downloads = new TreeMap<>();
    static final List<Long> removed = new ArrayList<>();
    static final List<Cursor> cursors = new ArrayList<>();

    /** A download as the host reports it. */
    static synchronized void set(long id, String title, int status, long bytesSoFar, long total) {
        // Values follow the column order in query: id, title, status, reason (always 0), bytes so
        // far, total size and local URI (null). Setting the same id again replaces that row.
        downloads.put(id, new Object[]{id, title, status, 0, bytesSoFar, total, null});
    }

    @Implementation
    protected synchronized Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_TITLE,
                DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_LOCAL_URI});
        for (Object[] row : downloads.values()) {
            // A null id list matches every row; otherwise the row's id must be one of the ids. For
            // example, ids {2} keeps only row 2.
            boolean idMatches = ids == null;
            for (int i = 0; ids != null && i < ids.length; i++) idMatches |= ids[i] == (Long) row[0];
            // The status flags are a bitmask, and a null mask keeps every status. For example, a
            // mask of STATUS_RUNNING alone drops a STATUS_SUCCESSFUL row.
            if (idMatches && (statusFlags == null || (statusFlags & (Integer) row[2]) != 0)) cursor.addRow(row);
        }
        // Each cursor is recorded so a test can later check that all of them were closed.
        cursors.add(cursor);
        return cursor;
    }

    @Implementation
    protected synchronized int remove(long... ids) {
        for (long id : ids) {
            removed.add(id);
            downloads.remove(id);
        }
        return ids.length;
    }
}
