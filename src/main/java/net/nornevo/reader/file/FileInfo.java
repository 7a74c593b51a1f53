/*
 * Plain field holder for a file's name, counts, size, type and error number.
 */
package net.nornevo.reader.file;

public class FileInfo {
    public String fileName;	
    public int fileNum;
    public int picNum;
    public long fileSize;
    public int fileType;
    public int errNo = 0;
    public int folderNum;       //文件夹数目
}
