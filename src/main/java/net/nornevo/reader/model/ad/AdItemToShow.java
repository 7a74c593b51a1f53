/*
 * Flat pick of one ad, one of its controls and one payload, plus the local file path found for it.
 */
package net.nornevo.reader.model.ad;

public class AdItemToShow {
    public String id;

    public String name;

    public String desc;

    public String dt_created;

    public String policy;

    public String controlId;
    
    public String controlDtStart;

    public String controlDtEnd;

    public int controlEnaled;

    public PayloadItem2 controlPayloadItem;

    public String filePath;
}
