/*
 * Lists one directory on a background thread and posts the result to a Handler. It first sends a
 * loading-progress message, then a DirectoryContents holding folder items and supported archive
 * items in separate lists. requestStop sets a flag that is checked before the scan, before each
 * entry and before posting, so a cancelled scan posts no contents.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.utils.Consts;

public class DirectoryScanner extends Thread {
    private File currentDirectory;
    private Handler mHandler;
    private Context mContext;
    
    /**
     * Written by requestStop from another thread; volatile makes the scanning loop see the change.
     */
    volatile boolean cancel = false;
    
    DirectoryScanner(File directory, Context context, Handler handler) {
        super("Directory Scanner");
        this.currentDirectory = directory;
        mContext = context;
        mHandler = handler;
    }
    
    public synchronized void requestStop() {
        cancel = true;
    }
    
    /**
     * Drops the Context and Handler on every exit path so the finished thread holds neither.
     */
    private void clearData() {
        mContext = null;
        mHandler = null;
    }
    
    @Override
    public void run() {
        if(cancel) {
            clearData();
            return;
        }
        
        mHandler.obtainMessage(Consts.MESSAGE_SET_LOADING_PROGRESS).sendToTarget();
     
        // listFiles returns null for an unreadable or missing directory. Both lists then stay
        // empty and an empty listing is still posted.
        File[] files = currentDirectory.listFiles();
        
        List<IconifiedText> listDir = new ArrayList<IconifiedText>();
        List<IconifiedText> listFile = new ArrayList<IconifiedText>();
        
        if (files != null) {
            for (File currentFile : files) {
                if(cancel) {
                    clearData();
                    return;
                }
                
                try{
                    if (currentFile.isDirectory()) {
                        listDir.add(IconifiedText.buildDirIconItem(mContext, currentFile));
                    } else {
                        if(isWantedFiles(currentFile.getName())){
                            listFile.add(IconifiedText.buildIconItem(mContext, currentFile));
                        }
                    }
                } catch (Exception e) {
                    // A failure while building any item ends the scan without posting contents.
                    clearData();
                    return;
                }               
            }
        }
        
        if(!cancel) {
            try{
                FileManagerActivity.DirectoryContents dirContents = new FileManagerActivity.DirectoryContents();
                dirContents.listDir = listDir;
                dirContents.listFile = listFile;
                Message msg = mHandler.obtainMessage(Consts.MESSAGE_SHOW_DIRECTORY_CONTENTS);
                msg.obj = dirContents;
                msg.sendToTarget();
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        
        clearData();
    }
    
    
    /**
     * The suffix is the text after the last dot, compared case-insensitively with each entry of
     * Consts.SUPPORT_ZIP_FORMAT. For a.b.Zip it is Zip, and a name with no dot compares an empty
     * suffix.
     */
    private boolean isWantedFiles(String name){
        boolean bWantedFileFormat = false;

        for(String wantedSuffix:Consts.SUPPORT_ZIP_FORMAT){
            int dotIndex = name.lastIndexOf(".");
             String suffix = "";
             if(dotIndex !=-1){
                 suffix = name.substring(dotIndex+1, name.length());
             }
            if(suffix.equalsIgnoreCase(wantedSuffix)){
                bWantedFileFormat = true;
                break;
            }   
        }   
        return bWantedFileFormat;
    } 
    
}
