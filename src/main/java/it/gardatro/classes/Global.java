/*
 * Process-wide static lists of file entries and row progress state, which DownloadManagerFragment
 * replaces on each view creation.
 */
package it.gardatro.classes;

import java.util.ArrayList;

public class Global {
    public static ArrayList<FileInfo> gFileList = new ArrayList<FileInfo>();

    public static ArrayList<ProgressCellInfo> gCellList = new ArrayList<ProgressCellInfo>();
}
