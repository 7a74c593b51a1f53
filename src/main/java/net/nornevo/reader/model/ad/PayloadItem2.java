/*
 * One ad asset: id, type, size, remote file path and inch strings.
 */
package net.nornevo.reader.model.ad;

public class PayloadItem2 {
    public String id;
    
    public String type;
    
    public long size;
    
    public String file;
    
    public String[] inch;
}
