/*
 * One parsed ad entry: its descriptive strings from JSON plus its control windows.
 */
package net.nornevo.reader.model.ad;

import java.util.List;

public class AdItem2 {
    public String id;

    public String name;

    public String desc;
    
    public String dt_created;

    public String policy;

    public List<Control2> controls;
}
