/*
 * An ad's display window: start and end strings, enable flag, payloads.
 */
package net.nornevo.reader.model.ad;

import java.util.List;

public class Control2 {
    public String id;
    
    public String start_dt;
    
    public String end_dt;
    
    public int is_enable;
    
    public List<PayloadItem2> payloads;
}
