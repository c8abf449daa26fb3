/*
 * Takes a video link from the launching intent (its data URI or shared text), works out a
 * destination folder and file name from it and the saved preferences, and lets the user edit the
 * name before downloading. onCreate reads the link, gestisciFolder picks the folder and counts its
 * entries, and gestisciNomeFile shapes the name; the button then checks for an existing file and a
 * disclaimer before startDownload. startDownload hands the job to the system DownloadManager and,
 * if building or enqueueing the request throws, falls back to DownloadFileAsync, which streams the
 * file itself and reports progress through the notification set up in configuraNotificationBar.
 * The fields dataS, folderString, nomeFile and output are shared by these steps, so the folder and
 * name must be set before a download starts.
 */
package it.gardatro.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.IronSourceBannerLayout;

import it.gardatro.fvd.R;
import it.gardatro.utils.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class VideoDownloaderBrowserActivity extends AppCompatActivity {

    /**
     * Intent data URI; used only in onCreate, where it becomes dataS.
     */
    private Uri data = null;
    /**
     * Target file name: rebuilt from the link by gestisciFolder, and replaced by the edit field's
     * text when the user changes it.
     */
    private String nomeFile = "";

	/* Declare */
    private EditText editFileName;
    private Button startBtn;
    private TextView textSaveFolder,terms;

    /**
     * Created in controllaVisita and handed to both disclaimer dialogs so they can save their
     * "don't show again" flags.
     */
    private SharedPreferences.Editor editor;
    private SharedPreferences settings;
    /**
     * Entry count of the download folder; it supplies the number in the fallback name "File_<n>"
     * used for long names.
     */
    private int nFiles;
    /**
     * dataS is the video link, folderString the destination directory, fileExtension what
     * Utils.getFileExtension returns for the link.
     */
    private String dataS,folderString,fileExtension;
    private NotificationManager  notificationManager;
    private Notification notification;
    /**
     * pesoVideo is the content length in whole megabytes, progresso the highest percentage already
     * shown, notificationN the id of the progress notification.
     */
    private int pesoVideo,progresso,notificationN;
    /**
     * Full destination path; written by startDownload and doInBackground, read by onPostExecute
     * for the success toast.
     */
    private String output = "";
    /**
     * Compared with "it.gardatro.fvd" to decide whether ads and the start countdown are used.
     */
    private static String PACKAGE_NAME;
    Long downloadID;

    @Override
    protected void onResume() {
        super.onResume();
        // gestisciFolder runs again here so a folder changed in the settings is picked up; it also
        // rebuilds nomeFile from the link, but the edit field is not refreshed, so the button's
        // comparison then takes the field's text.
        PACKAGE_NAME = getPackageName();
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        gestisciFolder();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_download);
        PACKAGE_NAME = getPackageName();
        // Banner and interstitial ads load only under this package name; the interstitial loaded
        // here is shown by startDownload if it is ready by then.
        if(PACKAGE_NAME.equals("it.gardatro.fvd")){
            IronSource.init( this,"YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.BANNER);
            FrameLayout bannerContainer =  findViewById(R.id.bannerContainer);
            IronSourceBannerLayout banner = IronSource.createBanner(this, ISBannerSize.BANNER);
            bannerContainer.addView(banner, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            IronSource.loadBanner(banner,"DefaultBanner");
            IronSource.loadInterstitial();
        }
        settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Without read access a non-cancelable explanation appears and its Continue button
        // requests the permission with code 1; controllaVisita then runs from
        // onRequestPermissionsResult instead of here.
        if (ContextCompat.checkSelfPermission(VideoDownloaderBrowserActivity.this,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            showMessage("FVD requires Storage Permission, used for accessing shared external storage, including the reading and adding of any items.",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(VideoDownloaderBrowserActivity.this,
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    1);
                        }
                    });

        }else{
            controllaVisita();
        }

		/* Leggi Intents */
        Intent i = getIntent();
        this.data = i.getData();

		/* Trova layouts by ID */
        textSaveFolder = findViewById(R.id.textSaveFolder);
        editFileName = findViewById(R.id.editFileName);
        startBtn = findViewById(R.id.startBtn);
        terms =  findViewById(R.id.terms);
        terms.setText(Html.fromHtml("<a href=\"http://www.fvd-site.example/fvd/en/terms/\">Terms and Conditions</a>  | <a href=\"http://www.fvd-site.example/fvd/en/privacy-policy/\">Privacy Policy</a> "));
        terms.setMovementMethod(LinkMovementMethod.getInstance());
        // The link is the data URI when the intent has one, otherwise the EXTRA_TEXT of a share
        // intent.
        if (data != null) {dataS = data.toString();
        }
        else {

            try{
                dataS = i.getStringExtra(Intent.EXTRA_TEXT);
            }catch(NullPointerException e){
                Log.w("Error", "nullPointerException");
                alertboxGeneric("Error!",getString(R.string.noVideoLink),true);
                dataS = null;
            }
        }
        try{
            // A null link throws here and the catch ends the process; an empty or single-space
            // link shows the noVideoLink box, whose close finishes the screen, and clears dataS so
            // gestisciFolder skips naming.
            if (dataS.equals("") || dataS.equals(" ")) {
                alertboxGeneric("Error!",getString(R.string.noVideoLink),true);
                dataS = null;
            }
        }catch(NullPointerException e){
            System.exit(0);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

		/* Impedisci a Android Keyboard di visualizzare automaticamente */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		/* Imposta Notification Bar */
        configuraNotificationBar();
		/* Controlla e salva quanti files */
        gestisciFolder();
		/* Enable Controls */
        textSaveFolder.setText(folderString);
        editFileName.setText(nomeFile);
        startBtn.setEnabled(true);
        editFileName.setEnabled(true);
		/* Listener bottone Download **/
        startBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
				/* In Caso vogliano salvare con un altro nome */
                if (!nomeFile.equals(editFileName.getText().toString())) {
                    // The typed name goes through the same extension, length and character rules
                    // as the derived one.
                    nomeFile = editFileName.getText().toString();
                    gestisciNomeFile();
                }
				/* Controllo se il file esiste */
                File fichero = new File(folderString + "/" + nomeFile);
                Log.i("CheckFile",folderString + "/" + nomeFile);
                // An existing file at that path first asks for overwrite; its Yes goes straight to
                // startDownload, skipping the disclaimer and the countdown.
                if (fichero.exists()) {
                    confermaAlert();
                } else {
                    showDisclaimer();
                }
            }

        });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Code 1 is the storage request from onCreate: a grant runs controllaVisita, while a
        // denial or an empty result (cancelled request) shows a toast and exits; any other code
        // still runs controllaVisita.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    controllaVisita();
                } else {
                    // Permission denied, boo!
                    Toast toast = Toast.makeText(this, "Permission denied to read your External storage", Toast.LENGTH_SHORT);
                    toast.show();
                    System.exit(0);
                }
                return;
            }
            default:
                controllaVisita();
        }
    }
    protected void confermaAlert() {
        // The dialog is final so both button listeners can cancel it themselves.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle(getString(R.string.exist));
        alertDialog.setMessage(getString(R.string.sure));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,getString(R.string.yes),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                startBtn.setEnabled(false);
                alertDialog.cancel();
                startDownload();
            }
        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,getString(R.string.no),new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int which) {
                alertDialog.cancel();
            }
        });
        alertDialog.setIcon(R.mipmap.ic_launcher);
        alertDialog.show();
    }
    protected void showDisclaimer() {
        // editor is created in controllaVisita, which runs in onCreate or once storage access is
        // granted, before this button can be pressed. The disclaimer keeps showing until its
        // checkbox is ticked.
        boolean showDisclaimer = settings.getBoolean("disclaimerDownload",true);
        if (showDisclaimer) {
            alertboxDisclaimerDownload(VideoDownloaderBrowserActivity.this,editor);
        }else{
            // Under the ad package name the download waits four seconds, the button label showing
            // the whole seconds left on each one-second tick, so the interstitial has time to
            // load.
            if(PACKAGE_NAME.equals("it.gardatro.fvd")){
                CountDownTimer waitTimer;
                waitTimer = new CountDownTimer(4000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        startBtn.setText("Download will start in: " + millisUntilFinished / 1000);
                    }

                    public void onFinish() {
                        startDownload();
                    }
                }.start();
            }else{
                startDownload();
            }

        }
    }
    @SuppressWarnings("deprecation")
    private void alertboxDisclaimerDownload(Context vContext, final SharedPreferences.Editor editor) {
        final Dialog dialog = new Dialog(vContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disclaimer);
        dialog.setCancelable(false);
        final CheckBox checkRemind = dialog.findViewById(R.id.checkRemind);
        Button button01 = dialog.findViewById(R.id.Button01);
        Button button02 = dialog.findViewById(R.id.Button02);
        button01.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(checkRemind.isChecked()){
                    editor.putBoolean("disclaimerDownload",false);
                    // commit writes synchronously, so the flag is stored before the download
                    // starts and the activity finishes.
                    editor.commit();
                }
                startDownload();
                dialog.dismiss();
            }
        });
        button02.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }
    /**
     * Builds the progress notification once, with a custom layout whose bar has a maximum of 100
     * and starts at 10; it is posted only by DownloadFileAsync.onProgressUpdate, and tapping it
     * opens MainActivity and removes it.
     */
    private void configuraNotificationBar() {
	/* Notification Init */
        int icon = R.mipmap.ic_launcher;
        CharSequence tickerText = getString(R.string.notificationTitle);
        long when = System.currentTimeMillis();
        CharSequence contentText = "simulation in progress";
        Intent notificationIntent = new Intent(this,MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(VideoDownloaderBrowserActivity.this,0,notificationIntent,0);
        notification = new Notification(icon,tickerText,when);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.contentView = new RemoteViews(getPackageName(),R.layout.download_progress);
        notification.contentIntent = contentIntent;
        notification.contentView.setImageViewResource(R.id.status_icon,icon);
        notification.contentView.setTextViewText(R.id.status_text,contentText);
        notification.contentView.setProgressBar(R.id.status_progress,100,10,false);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }
    private void gestisciFolder() {
        // Without a saved choice the folder is "Xvideo" under the external storage root.
        folderString = settings.getString("downloadFolder",android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/Xvideo");
        nFiles = 0;
        // listFiles returns null when the path is not a readable directory, so .length throws; the
        // nested catches retry with a trailing slash, without it, and with "//" collapsed (which
        // also changes folderString), then settle on 0.
        try {
            nFiles = (new File(folderString + "/")).listFiles().length;
        } catch (NullPointerException e) {
            try {
                nFiles = (new File(folderString)).listFiles().length;
            } catch (NullPointerException e2) {

                try {
                    folderString = folderString.replace("//", "/");
                    nFiles = (new File(folderString + "/")).listFiles().length;
                } catch (NullPointerException e3) {
                    nFiles = 0;
                }

            }

        }
        Log.i("nFiles",nFiles + "");
        // No link: the noVideoLink box is already showing and its close finishes the screen.
        if (dataS == null) return;
		/* Nome File */
        try {
            nomeFile = dataS.substring(dataS.lastIndexOf("/"),dataS.length());
        } catch (StringIndexOutOfBoundsException e) {
            alertboxGeneric("Error!",getString(R.string.noVideoLink),true);
        }
        fileExtension = Utils.getFileExtension(dataS);
        gestisciNomeFile();
    }

    /**
     * Appends the extension unless the name already contains it anywhere, replaces names over 40
     * characters with "File_" plus the folder count and extension (seven entries give "File_7"
     * plus the extension), then normalizes the name through Utils and strips slashes. The length
     * test runs before normalizing.
     */
    private void gestisciNomeFile() {
        // estensione files
        if (!nomeFile.contains(fileExtension)) {
            nomeFile = nomeFile + fileExtension;
            Log.i("notContainsExt", nomeFile);
        }
        if (nomeFile.length() > 40){
            Log.w("gestisciNomeFile", "nomeFile " + nomeFile);
            nomeFile = "File_" + nFiles + fileExtension;
        }
        nomeFile = Utils.normalizzaStringaPerDownload(nomeFile);
        nomeFile = nomeFile.replace("/", "");
    }

    /**
     * Must run before any disclaimer, since it creates the shared editor; it shows the full
     * disclaimer while "show_disclaimer" is still true.
     */
    private void controllaVisita() {
        editor = settings.edit();
        boolean showDisclaimer = settings.getBoolean("show_disclaimer",true);
        if (showDisclaimer) {
            Utils.alertboxDisclaimerFull(VideoDownloaderBrowserActivity.this,editor);
        }
		/* Quanto visite */
        int numApertureDownloaderBrowser = settings.getInt("numApertureDownloaderBrowser",0);
        // Counts opens of this screen: a stored 3 becomes 4 and is committed at once.
        numApertureDownloaderBrowser++;
        SharedPreferences.Editor visitEditor = settings.edit();
        visitEditor.putInt("numApertureDownloaderBrowser",numApertureDownloaderBrowser);
        visitEditor.commit();

    }

    /**
     * Not cancelable and with only a Continue button, so the permission request can only come from
     * that button.
     */
    private void showMessage(String message,DialogInterface.OnClickListener okListener) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("Continue",okListener)
                .create()
                .show();
    }

    private void startDownload() {
        DownloadManager downloadManager = (DownloadManager)getSystemService(Context.DOWNLOAD_SERVICE);
        // Resetting to 0 lets onProgressUpdate accept the first positive percentage of a new
        // transfer.
        progresso = 0;
        startBtn.setEnabled(false);
        Uri Download_Uri = Uri.parse(dataS);

        try {
            output = folderString + "/" +  nomeFile;
            Log.i("Output",output);
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);
            request.setDestinationUri(Uri.parse("file://" + output));
            String type = Utils.getMimeType("file://" + output);
            request.setMimeType(type);
            downloadManager.enqueue(request);
        }catch(Exception e){
            e.printStackTrace();
            Log.i("getExternalPath", Environment.getExternalStorageDirectory().getAbsolutePath());
            // If building or enqueueing the request throws, the activity downloads the file itself
            // on a background task instead.
            new DownloadFileAsync().execute(dataS);
        }
        if (PACKAGE_NAME.equals("it.gardatro.fvd")  && IronSource.isInterstitialReady()) {
            IronSource.showInterstitial("DefaultInterstitial");
        }
        // The screen closes right after handing off; an enqueued download continues in
        // DownloadManager without it.
        finish();
        Toast.makeText(VideoDownloaderBrowserActivity.this,"Download started",Toast.LENGTH_LONG).show();
    }

    /**
     * With exit true the single close button also finishes the activity; it is not cancelable, so
     * that button is the only way out.
     */
    protected void alertboxGeneric(String title,String mymessage,final boolean exit) {

        new AlertDialog.Builder(this).setMessage(mymessage).setTitle(title).setCancelable(false)
                .setNeutralButton(getString(R.string.alertClose),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int whichButton) {
                        if (exit) {
                            finish();
                        }
                    }
                }).show();
    }

    public void onBackPressed() {

        super.onBackPressed();

    }

    /**
     * Takes the link, publishes progress as percentage strings, and returns the written path or
     * null on any exception.
     */
    class DownloadFileAsync extends AsyncTask<String,String,String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			/* Genera un nuovo id da associare alla notification */
            Random r = new Random();
            // Gives a notification id that is a multiple of ten between 0 and 9990.
            notificationN = r.nextInt(1000) * 10;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            // Only a percentage above the last one shown redraws and reposts the notification, so
            // a transfer reposts at most once per percent, for example at 42 after 41.
            if (Integer.parseInt(progress[0]) > progresso)
            {
                Log.d("ANDRO_ASYNC",progress[0]);
                progresso = Integer.parseInt(progress[0]);
                notification.contentView.setTextViewText(R.id.status_text,
                        getText(R.string.downloading) + " " + nomeFile + " - " + pesoVideo + " Mb - " + progress[0] + " %");
                notification.contentView.setProgressBar(R.id.status_progress,100,progresso,false);
                notificationManager.notify(notificationN,notification);
            }
        }

        @Override
        protected String doInBackground(String... Download_Uri) {
            int count;

            try {

                URL url = new URL(Download_Uri[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();
                // Integer division drops the fraction: 15,728,640 bytes show as 15 Mb, and
                // anything under one megabyte as 0.
                pesoVideo = lenghtOfFile / (1024 * 1024);
                Log.d("ANDRO_ASYNC","Lenght of file: " + pesoVideo);
                output = folderString + "/" + nomeFile;
                // The data comes from a second stream opened on the URL; the connection above is
                // used only to read the length.
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output2 = new FileOutputStream(output);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
					/* publishing the progress.... */
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output2.write(data,0,count);
                }

                output2.flush();
                output2.close();
                input.close();
                return output;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * After the background download, clears the notifications and shows the result.
         **/
        protected void onPostExecute(String file_url) {
            try {
                notificationManager.cancelAll();
                // A null result picks the downloadProblem text; on success the message shows the
                // output field rather than the returned path.
                CharSequence message = file_url == null ? getText(R.string.downloadProblem) : getText(R.string.downloadOk) + " " + output;
                Toast.makeText(VideoDownloaderBrowserActivity.this,message,Toast.LENGTH_SHORT).show();

            }
            catch (Exception e) {

                Toast.makeText(VideoDownloaderBrowserActivity.this,getText(R.string.downloadProblem),Toast.LENGTH_SHORT).show();

            }
        }
    }
}
