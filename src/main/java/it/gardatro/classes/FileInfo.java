/*
 * Plain holder for one download's id, display name and local file path. Setters fill it and
 * getters read it back, with no checks, so any field not set stays null.
 */
package it.gardatro.classes;

public class FileInfo {

    private String mFileId;
    private String mFileName;
    private String mFilePath;

    public String getFileId(){
        return this.mFileId;
    }

    public String getFileName(){
        return this.mFileName;
    }

    public String getFilePath(){
        return this.mFilePath;
    }

    /**
     * The id is kept as text: DownloadManagerFragment stores the numeric download id in decimal
     * form here.
     */
    public void setmFileId(String fileId){
        this.mFileId = fileId;
    }

    public void setmFileName(String fileName){
        this.mFileName = fileName;
    }

    public void setmFilePath(String filePath){
        this.mFilePath = filePath;
    }
}
