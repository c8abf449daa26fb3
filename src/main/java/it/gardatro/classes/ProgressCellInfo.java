/*
 * Keeps the state of one download row apart from its views: position, an integer status, display
 * strings for speed, size and time, the linked FileInfo, the task doing the transfer, a progress
 * value and a start time. Every member is a plain get or set pair with no checks, so callers keep
 * the values consistent.
 */
package it.gardatro.classes;

import android.os.AsyncTask;

public class ProgressCellInfo {
    private int                                   mPos;
    private int mStatus;
    private String mSpeed;
    private String mSize;
    private String mTime;
    private FileInfo mFileInfo;

    /* thread handler */
    private AsyncTask<Object, String, Integer> mThread = null;
    /**
     * Starts at 0 and changes only through setValue.
     */
    private int mValue = 0;
    /**
     * Stays 0 until setStartTime is called, so a reader sees 0 before any start is recorded.
     */
    private long mStartTime = 0;

    public ProgressCellInfo(int pos) {
        this.mPos = pos;
    }

    /**
     * Only stores the task; nothing in this class starts or cancels it.
     */
    public void setThreadHandler(AsyncTask<Object, String, Integer> thread){
        this.mThread = thread;
    }

    public AsyncTask<Object, String, Integer> getThreadHandler(){
        return this.mThread;
    }

    public void setValue(int value){
        this.mValue = value;
    }

    public int getValue(){
        return this.mValue;
    }

    public void setStartTime(long time){
        this.mStartTime = time;
    }

    public long getStartTime(){
        return this.mStartTime;
    }

    public void setStatus(int status){
        this.mStatus = status;
    }

    public int getStatus(){
        return this.mStatus;
    }

    public void setSpeed(String speed){
        this.mSpeed = speed;
    }

    public String getSpeed(){
        return this.mSpeed;
    }

    public void setSize(String size){
        this.mSize = size;
    }

    public String getSize(){
        return this.mSize;
    }

    public void setTime(String time){
        this.mTime = time;
    }

    public String getTime(){
        return this.mTime;
    }

    public void setFileInfo(FileInfo fileInfo){
        this.mFileInfo = fileInfo;
    }

    public FileInfo getFileInfo(){
        return this.mFileInfo;
    }

}
