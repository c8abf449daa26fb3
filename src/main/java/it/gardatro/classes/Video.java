package it.gardatro.classes;

import android.media.MediaMetadataRetriever;
import android.text.format.DateUtils;

import it.gardatro.adapters.CustomListAdapter;

import java.io.File;

/**
 * One file of the download folder. The path is the file's name, the thumbnail its absolute path,
 * and the duration stays empty when it can't be read.
 */
public class Video {

    private String mPath;
    private String mSize;
    private String mThumbnail;
    private String mDuration = "";

    public Video(File file) {
        this.mPath = file.getName();
        this.mSize = CustomListAdapter.readableFileSize(file.length());
        this.mThumbnail = file.getAbsolutePath();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mThumbnail);
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (millis != null) {
                this.mDuration = DateUtils.formatElapsedTime(Long.parseLong(millis) / 1000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Released also when the file could not be read as a video.
        try {
            retriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getPath(){
        return this.mPath;
    }

    public String getSize(){
        return this.mSize;
    }

    public String getThumbnail(){
        return this.mThumbnail;
    }

    public String getDuration(){
        return this.mDuration;
    }
}
