/*
 * Static helpers for a download app: copying streams, cleaning file names, finding extensions and
 * MIME types, discovering storage mounts, checking packages, and showing dialogs. The methods are
 * mostly independent of each other. normalizzaStringaPerDownload builds on ltrim and rtrim, and
 * isFolderWritable and alertboxDisclaimerFull read or write the default shared preferences. The
 * shell-backed helpers, getMounts and ReadCPUinfo, gather process output into a string, swallow
 * failures, and return whatever was collected.
 */
package it.gardatro.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import it.gardatro.fvd.BuildConfig;
import it.gardatro.fvd.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import it.gardatro.activity.PreferencesActivity;

public class Utils {

  /**
   * Two fixed decimal places, so 1.5 formats as 1.50 and 5 as 5.00; shared by getDownloadPerSize.
   */
  private static final DecimalFormat DF = new DecimalFormat("0.00");
  public static String TARGET_MARKET = "GooglePlay";

  /**
   * Before KitKat this broadcasts a media-mounted intent for the whole external storage root,
   * ignoring the file argument. From KitKat on it asks the scanner for just this file. Exceptions
   * are printed, not rethrown.
   */
  public static void fileScan(final Context context, final File file) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse("file://" + Environment.getExternalStorageDirectory())));
      } else {
        final Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanFileIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(scanFileIntent);
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Copies in chunks of up to 1024 bytes until end of stream. Neither stream is closed or flushed
   * here, and a read or write exception ends the copy and returns false.
   */
  public static boolean CopyStream(final InputStream is, final OutputStream os) {
    try {

      final byte[] buffer = new byte[1024];
      for (int len; (len = is.read(buffer, 0, 1024)) != -1;) {
        os.write(buffer, 0, len);
      }
      return true;
    } catch (final Exception ex) {
      return false;
    }
  }

  /**
   * Returns the public, non-final TARGET_MARKET, so any assignment made elsewhere replaces the
   * "GooglePlay" default.
   */
  public static String getTargetMarket() {

    return TARGET_MARKET;
  }

  /**
   * True only when Integer.parseInt accepts s. Null, empty input, decimals such as "1.5" and
   * out-of-range values such as "2147483648" all return false.
   */
  public static boolean isInteger(final String s) {
    try {
      Integer.parseInt(s);
    } catch (final Exception e) {
      return false;
    }
    // only got here if we didn't return false
    return true;
  }

  /**
   * Returns this app's versionName, not its version code. The result is null when context is null
   * or the package lookup fails.
   */
  public static String getAppVersionCode(final Context context) {
    String appVersionCode = null;
    try {
      if (context != null) {
        appVersionCode = context.getPackageManager().getPackageInfo(BuildConfig.APPLICATION_ID, 0).versionName;
      }
    } catch (final PackageManager.NameNotFoundException e) {
      return null;
    }

    return appVersionCode;

  }

  public static int getSdkVersion() {
    return android.os.Build.VERSION.SDK_INT;
  }

  /**
   * Trims the ends with ltrim and rtrim, then strips every %, &, !, ?, = and @. For example, "
   * a&b?.mp4 " becomes "ab.mp4". Inner spaces and slashes are kept.
   */
  public static String normalizzaStringaPerDownload(String fileName) {

    Log.i("normalizzaStringaInizio", fileName);

    fileName = rtrim(ltrim(fileName));
    fileName = fileName.replace("%", "");
    fileName = fileName.replace("&", "");

    fileName = fileName.replace("!", "");

    fileName = fileName.replace("?", "");

    fileName = fileName.replace("=", "");

    fileName = fileName.replace("@", "");

    Log.i("normalizzaStringaFine", fileName);

    return fileName;
  }

  /**
   * Shows a non-cancelable dialog whose HTML message gets the opening and closing anchor tags as
   * format arguments. Accept stores show_disclaimer=false through the caller's editor and commits
   * it. Close ends the process. The link movement method is set after show(), because the message
   * view exists only once the dialog is shown.
   */
  public static void alertboxDisclaimerFull(final Context mContext, final SharedPreferences.Editor editor) {

    final AlertDialog alertDialog = new AlertDialog.Builder(mContext).setMessage(Html.fromHtml(mContext.getString(R.string.disclaimer_full, "<a href=\"http://www.app-site.example/fvd/en/terms/\"> ", "</a>", "<a href=\"http://www.app-site.example/fvd/en/privacy-policy/\"> ")))
        .setTitle("FVD DISCLAIMER").setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)

        .setNeutralButton(mContext.getString(R.string.accept), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(final DialogInterface dialog, final int which) {

            editor.putBoolean("show_disclaimer", false);
            editor.commit();
          }
        }).setNegativeButton(mContext.getString(R.string.alertClose), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            System.exit(0);
          }
        }).show();

    ((TextView) alertDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

  }

  /**
   * Shows a non-cancelable help dialog. The neutral button opens a video with an ACTION_VIEW
   * intent. Close terminates the process only when exit is true; otherwise it just dismisses the
   * dialog.
   */
  public static void alertboxHelp(final Context con, final String title, final String message, final boolean exit) {
    new AlertDialog.Builder(con).setMessage(message).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setCancelable(false)

        .setNeutralButton(con.getString(R.string.helpVideo), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://youtu.be/makWHjcBDm4"));
            con.startActivity(intent);
          }
        }).setNegativeButton(con.getString(R.string.alertClose), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (exit) {
              System.exit(0);
            }
          }
        }).show();

  }

  /**
   * Checks external storage root + "/" + the "folder" preference, defaulting to "Xvideo".
   * File.canWrite is false for a missing path too, so both cases open PreferencesActivity. The
   * caller gets no return value.
   */
  public static void isFolderWritable(final Activity mActivity) {
    Log.i("isFolderWritable", "---START---");

    final SharedPreferences custom_settings = PreferenceManager.getDefaultSharedPreferences(mActivity.getApplicationContext());
    final File fTest = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + custom_settings.getString("folder", "Xvideo"));
    Log.i("isFolderWritable", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + custom_settings.getString("folder", "Xvideo"));

    if (!fTest.canWrite()) {
      mActivity.startActivity(new Intent(mActivity, PreferencesActivity.class));
      Log.i("isFolderWritable", "---END---");
    } else {
      Log.i("isFolderWritable", fTest.getAbsolutePath() + " WRITABLE");
    }
  }

  /**
   * Null when MimeTypeMap has no mapping for the URL's extension.
   */
  public static String getMimeType(String url) {
    String type = null;
    final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
    if (extension != null) {
      final MimeTypeMap mime = MimeTypeMap.getSingleton();
      type = mime.getMimeTypeFromExtension(extension);
    }
    return type;
  }

  /**
   * The primary external storage directory is always the first entry. If running "mount" fails,
   * the list holds only that entry.
   */
  public static ArrayList<File> getMounts() {
    final ArrayList<File> out = new ArrayList<File>();

    out.add(Environment.getExternalStorageDirectory());
    String mounts = "";
    try {
      final ProcessBuilder b = new ProcessBuilder();
      final Process p = b.command("mount").redirectErrorStream(true).start();
      // The command must exit before its merged stdout/stderr is read.
      p.waitFor();
      final InputStream in = p.getInputStream();
      final byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        mounts = mounts + new String(buffer, 0, read);
      }

      in.close();
    } catch (final Exception e) {
      e.printStackTrace();
    }
    final String[] mountsA = mounts.split("\n");
    for (final String line : mountsA) {
      if (!line.toLowerCase(Locale.US).contains("asec")) {
        // read-write "vold" mounts with one of these filesystems are
        // treated as external cards
        if (line.matches("(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*")) {
          // For example, in "/dev/block/vold/x /mnt/sdcard2 vfat rw", the device path is dropped
          // because it contains "vold", and "/mnt/sdcard2" is added. File.equals keeps duplicates
          // out.
          for (String part : line.split(" ")) {
            if (part.startsWith("/")) {
              if (!part.toLowerCase(Locale.US).contains("vold")) {
                File f = new File(part);
                if (!out.contains(f)) {
                  out.add(f);
                }
              }
            }
          }
        }
      }
    }
    Log.i("out", out.toString());
    return out;
  }

  /**
   * Finds the first character that Character.isWhitespace rejects. An empty or all-whitespace
   * input yields "".
   */
  public static String ltrim(String source) {
    int i = 0;
    while (i < source.length() && Character.isWhitespace(source.charAt(i))) {
      i++;
    }
    return source.substring(i);
  }

  /**
   * Scans backward from the end. For an all-whitespace input, i stops at -1 and substring(0, 0)
   * gives "".
   */
  public static String rtrim(String source) {
    int i = source.length() - 1;
    while (i >= 0 && Character.isWhitespace(source.charAt(i))) {
      i--;
    }
    return source.substring(0, i + 1);
  }

  /**
   * The first listed extension found anywhere in the URL wins, in array order, even inside the
   * path or query. For example, "x.mp4?y.mp3" returns ".mp3" because ".mp3" is checked first.
   * Matching is case-sensitive, so ".MP4" is not found.
   */
  public static String getFileExtension(final String URL) {

    final String[] PROHIBITED_EXTENSION = { ".apk", ".mp3", ".ape", ".mp4", ".avi", ".wmv", ".wav", ".asf", ".mpg", ".3gp", ".amr", ".ogg", ".oga", ".ogv", ".wma", ".doc", ".ppt", ".pps", ".ppx", ".xls", ".chm", ".txt", ".zip", ".rar", ".pdf", ".mkv", ".swf", ".flv", ".pcs", ".mov" };

    for (int i = 0; i < PROHIBITED_EXTENSION.length; i++) {

      if (URL.contains(PROHIBITED_EXTENSION[i])) {
        Log.i("getFileExtension", "Found - " + PROHIBITED_EXTENSION[i]);
        return PROHIBITED_EXTENSION[i];
      }
    }

    String lastSubString = "";
    try {

      // fall back to the last dot and the three characters after it
      lastSubString = URL.substring(URL.lastIndexOf("."), URL.lastIndexOf(".") + 4);

    } catch (final StringIndexOutOfBoundsException e) {

    }
    return lastSubString;
  }

  /**
   * True only for MEDIA_MOUNTED, so read-only or removed storage gives false.
   */
  public static boolean isExternalStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A lookup failure means not installed and returns false.
   */
  public static boolean isPackageInstalled(final String packagename, final Context context) {
    final PackageManager pm = context.getPackageManager();
    try {
      pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
      return true;
    } catch (final PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Runs cat on /proc/cpuinfo. Each chunk is echoed to stdout and appended. An IOException returns
   * whatever was read so far, possibly "".
   */
  public static String ReadCPUinfo() {
    String info = "";
    ProcessBuilder cmd;

    try {

      String[] args = {
          "/system/bin/cat",
          "/proc/cpuinfo"
      };

      cmd = new ProcessBuilder(args);

      final Process process = cmd.start();

      final InputStream in = process.getInputStream();

      final byte[] re = new byte[1024];
      int read;
      while ((read = in.read(re)) != -1) {
        System.out.println(new String(re, 0, read));
        info = info + new String(re, 0, read);
      }
      in.close();
    } catch (final IOException ex) {
      ex.printStackTrace();
    }

    return info;
  }

  /**
   * Divides by 1,048,576 bytes. For example, 5242880 of 10485760 gives "5.00M/10.00M".
   */
  public static String getDownloadPerSize(final long downloaded, final long filesize) {

    final float mb = 0x100000;
    return DF.format(downloaded / mb) + "M/" + DF.format(filesize / mb) + "M";

  }

  /**
   * The filename must contain a dot; otherwise lastIndexOf returns -1 and substring throws. For
   * "archive.tar.gz" this returns "archive.tar".
   */
  public static final String getPrefix(final String filename) {
    return filename.substring(0, filename.lastIndexOf("."));
  }

  /**
   * For "archive.tar.gz" this returns "gz". With no dot, -1 + 1 is 0, so the whole name is
   * returned.
   */
  public static final String getSuffix(final String filename) {
    return filename.substring(filename.lastIndexOf(".") + 1);
  }
}
