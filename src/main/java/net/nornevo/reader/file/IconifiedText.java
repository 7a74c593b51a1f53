/*
 * Holds one row of the file browser: display name, icon, a one-line info string, absolute path and
 * a type tag that separates directories from archives. Two static builders create the items the
 * scanner uses. buildIconItem handles archive files and adds a size string; buildDirIconItem
 * handles folders and adds counts of their direct children. Selectable and checked state are kept
 * per item.
 */
package net.nornevo.reader.file;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.text.DecimalFormat;

import net.nornevo.reader.R;
import net.nornevo.reader.utils.Log;

public class IconifiedText {
    /**
     * Type tags stored in mMiMeType. New items start as NONEMIMETYPE until a builder sets one.
     */
    public static final String ZIPMIMETYPE = "ZIPMIMETYPE";  
    public static final String DIRECTORYMIMETYPE = "DIRECTORYMIMETYPE";  
    public static final String NONEMIMETYPE = "NONEMIMETYPE";  
 
    private static final String TAG = IconifiedText.class.getName();
    
    private String mText = "";
    
    private boolean mIsChecked = false;
    private boolean mSelectable = true;
    
    /**
     * Info line shown under the name: a size string for archives, child counts for folders.
     */
    private String mFilePathInfo = "";
    
    private String mFilePath = "";
    
    /**
     * Neither builder sets this, so it stays 0 unless setSize is called.
     */
    private long mSize = 0;
    
    private Drawable mIcon;
    
    private String mMiMeType = NONEMIMETYPE;
    
    public IconifiedText(String text, Drawable bullet) {
        mIcon = bullet;
        mText = text;
        mMiMeType= NONEMIMETYPE;
    }
    public boolean isSelectable() {
        return mSelectable;
    }
    public void setSelectable(boolean selectable) {
        mSelectable = selectable;
    }    
    public String getText() {
        return mText;
    }
    public void setText(String text) {
        mText = text;
    }
        
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }
    public Drawable getIcon() {
        return mIcon;
    }
    
    public String getMiMeType(){
        return mMiMeType;
    }
    
    public boolean isChecked(){
        return mIsChecked;
    }

    public void setPathInfo(String filepathInfo) { 
        mFilePathInfo = filepathInfo;
    }
    
    public String getPathInfo() {
        return mFilePathInfo;
    }
    
    public void setPath(String filepath) { 
        mFilePath = filepath;
    }
    
    public String getPath() {
        return mFilePath;
    }
    
    public void setSize(long size) {
        mSize = size;
    }
    
    public long getSize() {
        return mSize;
    }
    
    public void setMiMeType(String mimeType) {
        mMiMeType = mimeType;
    }
    
    public static IconifiedText buildIconItem(Context context, File file){
        Drawable fileIcon = null;
        String mimeType = ZIPMIMETYPE;
        int resID = -1;
        
        // resID stays -1 and fileIcon stays null, so the generic archive icon is always used.
        if(fileIcon==null){
            if(resID != -1)
                fileIcon = context.getResources().getDrawable(resID);
            else
                fileIcon = context.getResources().getDrawable(R.drawable.ic_thb_mimetype_zip);
        }
        
        IconifiedText newIconifiedText = new IconifiedText(file.getName(), fileIcon);
        
        newIconifiedText.setMiMeType(mimeType);
        
        String fileInfo =  getInfoByLength(context, file.length());
        
        newIconifiedText.setPathInfo(fileInfo);
        
        newIconifiedText.setPath(file.getAbsolutePath());
        
        return newIconifiedText;
    }
    
    /**
     * Picks a unit: under 1024 bytes the raw count is shown; otherwise kilobytes, switching to
     * megabytes only above 1024 KB. For example, 3,145,728 bytes is 3072 KB and formats as "3.00 "
     * in the MB string, while exactly 1,048,576 bytes is 1024 KB and stays "1024.00 " in the KB
     * string. The pattern's trailing space stays in the formatted number.
     */
    private static String getInfoByLength(Context context, long len){
        String info = "0";
        if(len < 1024){
            info = context.getString(R.string.zip_info, len);
        }else{
            DecimalFormat df = new DecimalFormat("0.00 ");
            double kb = len/1024d;
            if(kb > 1024d){
                info = context.getString(R.string.zip_infom, df.format(kb/1024.0d));
            }else{
                info = context.getString(R.string.zip_infok, df.format(kb));
            }
        }

        return info;
    }

    public static IconifiedText buildDirIconItem(Context context,File file) {  
        Drawable fileIcon = null;    
        String mimeType = DIRECTORYMIMETYPE;
        int resID = -1;
        
        // As in buildIconItem, the generic folder icon is always chosen.
        if(fileIcon==null){
            if(resID != -1)
                fileIcon = context.getResources().getDrawable(resID);
            else
                fileIcon = context.getResources().getDrawable(R.drawable.ic_thb_generic_folder);
        }
        
        IconifiedText newIconifiedText = new IconifiedText(file.getName(), fileIcon);
        newIconifiedText.setMiMeType(mimeType);   
        
        //get sub dir count, and got sub file count
        newIconifiedText.setPathInfo(file.getName());
        // The name set above is replaced below by the counts text. Only direct children are
        // counted, not nested levels.
        int ndir = 0, nfile = 0;
        // A null listing, as for an unreadable folder, leaves both counts at 0 and shows the
        // empty-folder text.
        File[] files = file.listFiles();          
         if (files != null) {
             for (File currentFile : files) {      
                  try{
                     if (currentFile.isDirectory()) {   
                         ndir++;
                    } else {
                         nfile++;
                    }
                  }catch(Exception e){
                      Log.i(TAG, "parse folder failed!");
                  }
              }
          }
         
        String strInfo;
        if (ndir == 0 && nfile == 0) {
            strInfo = context.getString(R.string.empty_folder);
        } else {
            strInfo = context.getString(R.string.foler_info, ndir, nfile);
        }

        newIconifiedText.setPathInfo(strInfo);     
         
        newIconifiedText.setPath(file.getAbsolutePath());  
         
         return newIconifiedText;
    }

    public void setChecked(boolean ischecked) {
        this.mIsChecked = ischecked;
    }        


}
