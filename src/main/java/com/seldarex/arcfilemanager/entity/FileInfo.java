/*
 * Mutable holder for one archive entry's name, modification time, size and directory flag, plus an
 * optional related file.
 */
package com.seldarex.arcfilemanager.entity;

import java.io.File;

public class FileInfo {
	public String fileName = "";
    public long lastModified = 0L;
    public long size = 0L;
    public boolean dir = false;
    
    /**
     * Not set by either constructor; stays null until setSubPackFile is called.
     */
    public File mSubPackFile;
    
    public FileInfo() {
    }
    public FileInfo(String name, int modified, boolean dir, long size) {
        this.fileName = name;
        // The int argument is widened into the long field.
        this.lastModified = modified;
        this.size = size;
        this.dir = dir;
    }
    
    public void setSubPackFile(File file) {
    	this.mSubPackFile = file;
    }
    
    public String toString() {
        // For example, name "a.jpg", size 1024 and time 0 give "a.jpg, 1024, 0".
        return fileName + ", " + size + ", " + lastModified;
    }
}
